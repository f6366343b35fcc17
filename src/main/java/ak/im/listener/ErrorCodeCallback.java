/*
 * Callback interface through which an integer error code is passed on.
 */
package ak.im.listener;

public interface ErrorCodeCallback {
	   void setErrorCode(int ec);
}
