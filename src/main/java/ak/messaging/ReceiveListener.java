/*
 * Callbacks for receive progress in bytes and for the final receive outcome.
 */
package ak.messaging;

public interface ReceiveListener {
	boolean onRecvProgress(long totalFileSize, long recvBytes);
	void onRecvResult(boolean success);
}
