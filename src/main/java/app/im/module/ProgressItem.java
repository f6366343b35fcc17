/*
 * Mutable progress record: an int progress starting at 0, a type string and an untyped value that
 * callers must cast when reading.
 */
package app.im.module;

/**
 *
 * 进度bean
 */
public class ProgressItem {

    private int progress = 0;

    private String type;

    private Object value;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
