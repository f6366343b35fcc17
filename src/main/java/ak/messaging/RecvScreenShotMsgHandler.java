package ak.messaging;

import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.utils.Logger;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

public class RecvScreenShotMsgHandler implements Executable {

	private final Message message;
	private final Context context;
	private final ReceiveResultListener callback;
	
	public RecvScreenShotMsgHandler(Message packet, Context context, ReceiveResultListener listener) {
		this.message = packet;
		this.context = context;
		this.callback = listener;
	}
	
	@Override
	public void execute() {
		Logger.d("RecvScreenShotMsgHandler", "Handler execute");
		ChatMessage msg = MessageManager.parseSingleScreenShotMessage(message);
		// A parse failure is logged, and the listener is not called.
		if (msg == null) {
			Logger.w("RecvScreenShotMsgHandler", "message is null");
		} else {
			// Screenshot notices are pulled as "single" and skip the unread-count update that the
			// text handler does before the callback.
			MessageManager.pullChatMessageIfNecessary(msg, "single");
			callback.onRecvResult(msg);
		}
	}

}
