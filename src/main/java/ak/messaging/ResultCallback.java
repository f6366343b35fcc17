/*
 * Callback reporting success, or failure with an integer error number.
 */
package ak.messaging;

public interface ResultCallback {
    void success();
    void fail(int errno);
}
