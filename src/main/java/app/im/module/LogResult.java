package app.im.module;

/**
 * The app server's answer to a log collection report: code 0 means it was taken.
 */
public class LogResult {

    public int code;
}
