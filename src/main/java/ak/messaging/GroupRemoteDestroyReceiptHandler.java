/*
 * Sends a receipt for a remote-destroy of one group message to the gremotedestroy service of the
 * configured domain. The body is JSON with the room and message id, and receiptType chooses
 * between two control message types. On any exception, whether raised while building or while
 * sending, the packet built so far is logged as XML and queued offline through
 * MessageReliabilityWorker.
 */
package ak.messaging;

import app.im.module.ChatMessage;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.utils.DateUtils;
import app.utils.Logger;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class GroupRemoteDestroyReceiptHandler implements Executable {
	private final ChatMessage message;

	/**
	 * This connection is captured at construction and is the one used for sending, while the from
	 * address is read from a fresh connection lookup in execute.
	 */
	private XMPPConnection connection;
	/**
	 * A value of 0 selects "muc_remote_destroy_receipts"; any other value selects
	 * "muc_not_really_remote_destroy_receipts".
	 */
	private int receiptType;

	public GroupRemoteDestroyReceiptHandler(ChatMessage message, int receiptType) {
		this.message = message;
		connection = ConnectionManager.getInstance().getConnection();
		this.receiptType = receiptType;
	}

	@Override
	public void execute() {
		// The packet is created outside the try block so that the catch block can log it and queue
		// it.
		Message packet = new Message();
		try {
			String date = DateUtils.getCurDateStr();
			String remoteDestroyJid = null;
			ServerConfig sc = AppConfigManager.getInstance().getServer();
			if (null != sc) {
				remoteDestroyJid = "gremotedestroy." + sc.getXmppDomain();
			} else {
				remoteDestroyJid = "gremotedestroy.";
			}
			packet.setTo(remoteDestroyJid);
			XMPPConnection current = ConnectionManager.getInstance().getConnection();
			// With no current connection, the from address is left unset.
			if (null != current) {
				packet.setFrom(current.getUser());
			}
			packet.setType(Message.Type.chat);

			String mucRoom = message.getWith().split("@")[0];
			JSONObject body = new JSONObject();
			body.put("mucroom", mucRoom);
			body.put("messageid", message.getUniqueId());
			packet.setBody(body.toString());
			MessageManager.addProperty(packet, "message.prop.id", message.getUniqueId());
			MessageManager.addProperty(packet, "message.prop.type", "message.prop.type.ctrl");
			MessageManager.addProperty(packet, "message.prop.time", date);
			MessageManager.addProperty(packet, "message.prop.with", message.getWith());
			if (receiptType == 0) {
				MessageManager.addProperty(packet, "message.prop.ctrl.msgtype", "muc_remote_destroy_receipts");
			} else {
				MessageManager.addProperty(packet, "message.prop.ctrl.msgtype",
						"muc_not_really_remote_destroy_receipts");
			}
			connection.sendStanza(packet);
			Logger.i("GroupRemoteDestroyReceiptHandler", "destroy receipts send");
		} catch (Exception e) {
			Logger.w("GroupRemoteDestroyReceiptHandler", "send group remote destroy receipt excp at unique id:"
					+ packet.toXML());
			e.printStackTrace();
			MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
		}
	}

}
