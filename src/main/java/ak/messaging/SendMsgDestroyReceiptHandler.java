package ak.messaging;

import app.im.module.ChatMessage;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.utils.DateUtils;
import app.utils.Logger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Answers a single-chat remote destroy: a receipt whose body is the unique id of the destroyed
 * message. Status 0 means the message was deleted here ("remote_destroy_receipts"), any other
 * value that there was nothing to delete ("not_really_remote_destroy_receipts"). Version 0 sends
 * the receipt straight to the peer; a later version sends it through the peer's remotedestroy
 * service with the id of the destroy stanza in "message.prop.received", as the bulk receipts do.
 */
public class SendMsgDestroyReceiptHandler implements Executable {

	private final ChatMessage message;

	private final int status;

	private final int version;

	private final String packetId;

	public SendMsgDestroyReceiptHandler(ChatMessage message, int status, int version, String packetId) {
		this.message = message;
		this.status = status;
		this.version = version;
		this.packetId = packetId;
	}

	@Override
	public void execute() {
		Logger.d("SendMsgDestroyReceiptHandler", "Handler execute,status:" + status + ",version:" + version);
		XMPPConnection connection = ConnectionManager.getInstance().getConnection();
		Message packet = new Message();
		try {
			String with = message.getWith();
			packet.setType(Message.Type.chat);
			MessageManager.addProperty(packet, "message.prop.id", message.getUniqueId());
			MessageManager.addProperty(packet, "message.prop.type", "message.prop.type.ctrl");
			MessageManager.addProperty(packet, "message.prop.time", DateUtils.getCurDateStr());
			MessageManager.addProperty(packet, "message.prop.timestamp", DateUtils.getRightTime());
			MessageManager.addProperty(packet, "message.prop.with", with);
			MessageManager.addProperty(packet, "message.prop.ctrl.msgtype",
					status == 0 ? "remote_destroy_receipts" : "not_really_remote_destroy_receipts");
			String fromHD = message.getFromHD();
			MessageManager.addProperty(packet, "message.prop.with_divice", fromHD == null ? "" : fromHD);
			if (version == 0) {
				packet.setTo(UserManager.getEntityJid(with));
			} else {
				MessageManager.addProperty(packet, "message.prop.received", packetId == null ? "" : packetId);
				packet.setTo(with.split("@")[0] + "@remotedestroy." + AppConfigManager.getInstance().getServer().getXmppDomain());
			}
			packet.setBody(message.getUniqueId());
			if (connection == null) {
				MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
			} else {
				connection.sendStanza(packet);
			}
		} catch (Exception e) {
			Logger.w("SendMsgDestroyReceiptHandler", "send destroy receipt excp at unique id:" + message.getUniqueId());
			e.printStackTrace();
			MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
		}
	}
}
