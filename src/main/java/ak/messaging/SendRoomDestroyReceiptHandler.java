/*
 * execute checks its inputs, turns the src user name into a JID with StringUtils2.getJidByName,
 * and builds a chat control stanza to that JID. Unlike the single-chat receipts it sets no
 * message.prop.id. When there is no connection, or building or sending throws, the packet goes to
 * MessageReliabilityWorker's offline queue for a later send, so the receipt is kept rather than
 * dropped.
 */
package ak.messaging;

import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.utils.DateUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Tells the member who destroyed its own messages in a group (src, a user name) that this device
 * has applied it: a "room_remote_destroy_receipts" stanza with the body {"mucroom":"<room>"} and
 * the id of the destroy stanza in "message.prop.received".
 */
public class SendRoomDestroyReceiptHandler implements Executable {

	/**
	 * Room the destroy happened in; it becomes the only field of the JSON body.
	 */
	private final String mucRoom;

	private final String src;

	/**
	 * Id of the destroy stanza being answered; null is sent as an empty string.
	 */
	private final String destroyId;

	public SendRoomDestroyReceiptHandler(String mucRoom, String src, String destroyId) {
		this.mucRoom = mucRoom;
		this.src = src;
		this.destroyId = destroyId;
	}

	@Override
	public void execute() {
		Logger.d("SendRoomDestroyReceiptHandler", "Handler execute,room:" + mucRoom + ",src:" + src);
		// Without a room or a member there is no one to address and nothing to report, so nothing
		// is queued either.
		if (mucRoom == null || src == null) {
			Logger.w("SendRoomDestroyReceiptHandler", "room or src is null, no receipt");
			return;
		}
		XMPPConnection connection = ConnectionManager.getInstance().getConnection();
		// Created outside the try so that the catch can queue the packet as far as it was built.
		Message packet = new Message();
		try {
			String srcJid = StringUtils2.getJidByName(src);
			packet.setType(Message.Type.chat);
			MessageManager.addProperty(packet, "message.prop.type", "message.prop.type.ctrl");
			MessageManager.addProperty(packet, "message.prop.time", DateUtils.getCurDateStr());
			MessageManager.addProperty(packet, "message.prop.timestamp", DateUtils.getRightTime());
			MessageManager.addProperty(packet, "message.prop.with", srcJid);
			MessageManager.addProperty(packet, "message.prop.ctrl.msgtype", "room_remote_destroy_receipts");
			MessageManager.addProperty(packet, "message.prop.received", destroyId == null ? "" : destroyId);
			JSONObject body = new JSONObject();
			body.put("mucroom", mucRoom);
			packet.setBody(body.toString());
			// with and to both use the member's JID, the latter passed through
			// UserManager.getEntityJid.
			packet.setTo(UserManager.getEntityJid(srcJid));
			if (connection == null) {
				MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
			} else {
				connection.sendStanza(packet);
			}
		} catch (Exception e) {
			Logger.w("SendRoomDestroyReceiptHandler", "send room destroy receipt excp,room:" + mucRoom);
			e.printStackTrace();
			MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
		}
	}
}
