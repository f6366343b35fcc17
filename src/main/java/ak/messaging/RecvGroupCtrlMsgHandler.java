package ak.messaging;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.utils.Logger;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

public class RecvGroupCtrlMsgHandler implements Executable {

	private final Message message;
	private final ReceiveResultListener callback;
	private final Context context;
	
	public RecvGroupCtrlMsgHandler(Message packet, Context context, ReceiveResultListener listener) {
		this.message = packet;
		this.callback = listener;
		this.context = context;
	}
	
	@Override
	public void execute() {
		Logger.d("RecvGroupCtrlMsgHandler", "Handler execute");
		ChatMessage msg = MessageManager
				.parseGroupScreenShotMessage(message);
		// A parse failure only logs, and the listener is not called.
		if (msg == null) {
			Logger.w("RecvGroupCtrlMsgHandler", "parse group screen shot messag failed");
		} else {
			// Unlike the group text and file handlers, the session unread count is not updated
			// here; only the pull and callback run.
			MessageManager.pullChatMessageIfNecessary(msg,
					"group");
			callback.onRecvResult(msg);
		}
	}
}
