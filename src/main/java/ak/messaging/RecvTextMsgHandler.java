package ak.messaging;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.utils.Logger;

import org.jivesoftware.smack.packet.Message;

public class RecvTextMsgHandler implements Executable {
	
	private final Message message;
	private final ReceiveResultListener callback;
	
	public RecvTextMsgHandler(Message packet, ReceiveResultListener listener) {
		message = packet;
		callback = listener;
	}

	@Override
	public void execute() {
		Logger.d("RecvTextMsgHandler", "Handler execute");
		// A parse failure is logged at info level and nothing else happens.
		ChatMessage msg = MessageManager.parseSingleChatMessage(message, true);
		if(msg == null){
			Logger.i("RecvTextMsgHandler", "recv a message but some err happened");
		}else{
			String chatType = msg.getChatType();
			// Unstable chats still reach the listener but skip the unread count update and the
			// pull.
			if (!"unstable".equals(chatType)) {
				SessionManager.getInstance().updateSessionUnreadCountByDefault(msg);
				MessageManager.pullChatMessageIfNecessary(msg, chatType);
			}
			callback.onRecvResult(msg);
		}
	}

}
