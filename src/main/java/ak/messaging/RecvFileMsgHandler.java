package ak.messaging;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.utils.Logger;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

public class RecvFileMsgHandler implements Executable {

	private final Message message;
	private final ReceiveResultListener callback;
	
	public RecvFileMsgHandler(Context context, Message packet, ReceiveResultListener listener) {
		this.message = packet;
		this.callback = listener;
	}
	
	@Override
	public void execute() {
		ChatMessage msg = MessageManager.parseSingleChatMessage(message, true);
		// A message that fails to parse is dropped with a warning, and the listener is not called.
		if (msg == null) {
			Logger.w("RecvFileMsgHandler", "parse message failed");
		} else {
			String chatType = msg.getChatType();
			// Unstable chats skip the unread count and pull, but the listener still receives the
			// message.
			if (!"unstable".equals(chatType)) {
				SessionManager.getInstance().updateSessionUnreadCountByDefault(msg);
				MessageManager.pullChatMessageIfNecessary(msg, chatType);
			}
			callback.onRecvResult(msg);
		}
	}

}
