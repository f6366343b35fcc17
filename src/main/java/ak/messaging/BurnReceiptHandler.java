package ak.messaging;

import app.im.module.ChatMessage;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.utils.DateUtils;
import app.utils.Logger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Tells the sender of a burn-after-read message (single, unstable or channel chat) that it was
 * read and burnt: a "destroy_receipts" control stanza whose id property and body are the message's
 * unique id. The stanza carries no "message.prop.type.chat": the receiving side handles only
 * receipts without it.
 */
public class BurnReceiptHandler implements Executable {

	private final ChatMessage message;

	public BurnReceiptHandler(ChatMessage message) {
		this.message = message;
	}

	@Override
	public void execute() {
		Logger.d("BurnReceiptHandler", "Handler execute");
		XMPPConnection connection = ConnectionManager.getInstance().getConnection();
		Message packet = new Message();
		try {
			packet.setType(Message.Type.chat);
			MessageManager.addProperty(packet, "message.prop.id", message.getUniqueId());
			MessageManager.addProperty(packet, "message.prop.type", "message.prop.type.ctrl");
			MessageManager.addProperty(packet, "message.prop.time", DateUtils.getCurDateStr());
			MessageManager.addProperty(packet, "message.prop.timestamp", DateUtils.getRightTime());
			MessageManager.addProperty(packet, "message.prop.with", message.getWith());
			MessageManager.addProperty(packet, "message.prop.ctrl.msgtype", "destroy_receipts");
			String fromHD = message.getFromHD();
			MessageManager.addProperty(packet, "message.prop.with_divice", fromHD == null ? "" : fromHD);
			packet.setBody(message.getUniqueId());
			packet.setTo(UserManager.getEntityJid(message.getWith()));
			// Without a connection the receipt waits in the offline queue.
			if (connection == null) {
				MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
			} else {
				connection.sendStanza(packet);
			}
		} catch (Exception e) {
			Logger.w("BurnReceiptHandler", "send burn receipt excp, at unique id:" + message.getUniqueId());
			e.printStackTrace();
			MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
		}
	}
}
