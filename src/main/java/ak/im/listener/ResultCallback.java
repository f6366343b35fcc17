/*
 * Callback that reports a single integer result code to its caller.
 */
package ak.im.listener;

public interface ResultCallback {
    void onResult(int result);
}
