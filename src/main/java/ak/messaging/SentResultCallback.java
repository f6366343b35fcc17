/*
 * A callback that reports whether a message was sent successfully, passing the message's ID and an
 * aid string.
 */
package ak.messaging;

public interface SentResultCallback {
	
	/**
	 * @param messageId 相关消息的ID
	 */
	public void onSentResult(boolean ok, String messageId, String aid);
	
}
