/*
 * Callbacks for receive progress in bytes and the final receive outcome.
 */
package ak.messaging;

public interface ReceiveProgressListener {
	void onRecvProgress(long totalFileSize, long recvedBytes);
	void onRecvResult(boolean success);
}
