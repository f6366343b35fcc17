package ak.messaging;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.utils.Logger;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

public class RecvGroupFileMsgHandler implements Executable {

	private final Message message;
	private final ReceiveResultListener callback;
	public RecvGroupFileMsgHandler(Context context, Message packet, ReceiveResultListener listener) {
		this.message = packet;
		this.callback = listener;
	}
	
	@Override
	public void execute() {
		Logger.d("RecvGroupFileMsgHandler", "Handler execute");
		ChatMessage msg = MessageManager.parseGroupChatMessage(message, true);
		// Unparseable packets are logged and dropped without reaching the listener.
		if (msg == null) {
			Logger.w("RecvGroupFileMsgHandler", "parse message failed");
		} else {
			// The unread count is updated before the pull and the callback, so listeners run after
			// the session has counted it.
			SessionManager.getInstance().updateSessionUnreadCountByDefault(msg);
			MessageManager.pullChatMessageIfNecessary(msg, "group");
			callback.onRecvResult(msg);
		}
	}

}
