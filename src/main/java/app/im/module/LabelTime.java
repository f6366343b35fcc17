/*
 * Public pair of a label string and a long time value, with no methods.
 */
package app.im.module;

/**
 *
 * label 时间bean
 */
public class LabelTime {
    public String label;
    public long time;
}
