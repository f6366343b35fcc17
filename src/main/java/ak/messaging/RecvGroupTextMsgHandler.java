package ak.messaging;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import app.utils.Logger;

import org.jivesoftware.smack.packet.Message;

public class RecvGroupTextMsgHandler implements Executable {
	
	private final Message message;
	private final ReceiveResultListener callback;
	
	public RecvGroupTextMsgHandler(Message packet, ReceiveResultListener listener) {	
		message = packet;
		callback = listener;
	}

	@Override
	public void execute() {
		Logger.d("RecvGroupTextMsgHandler", "Handler execute");
		ChatMessage msg = MessageManager.parseGroupChatMessage(message, true);
		// A null parse result is dropped after a warning.
		if(msg == null){
			Logger.w("RecvGroupTextMsgHandler", " get null message ,ignore you may lose this msg");
		}else{
			// The unread count is updated before the pull and the callback; unlike single chats
			// there is no unstable check.
			SessionManager.getInstance().updateSessionUnreadCountByDefault(msg);
			MessageManager.pullChatMessageIfNecessary(msg,
					"group");
			callback.onRecvResult(msg);
		}
		
	}

}
