/*
 * Adds progress reporting in sent and total sizes to SentResultListener.
 */
package ak.messaging;

public interface SentProgressListener extends SentResultListener {
	public void onSentProgress(long sentSize, long totalSize);
}
