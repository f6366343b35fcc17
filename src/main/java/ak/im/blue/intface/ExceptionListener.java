/*
 * Callback with no arguments, invoked to report an exception condition.
 */
package ak.im.blue.intface;

public interface ExceptionListener {
    void onException();
}
