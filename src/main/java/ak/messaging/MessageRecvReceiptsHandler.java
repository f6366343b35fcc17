/*
 * Sends one delivery receipt of type "recv_receipts" for a received chat message. It is addressed
 * back to the peer or, for the assistant account, to the customerservice domain JID. The stanza is
 * marked unstable when the message's chat type is "unstable" and the privacy switch is off. If
 * there is no connection, or the send fails as not connected or interrupted, the stanza is queued
 * offline; other exceptions are printed.
 */
package ak.messaging;

import app.im.module.ChatMessage;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;

public class MessageRecvReceiptsHandler implements Executable {
	/**
	 * The connection is read again on each execute, not at construction.
	 */
	XMPPConnection connection;
	private final ChatMessage message;
	BareJid toJid;

	public MessageRecvReceiptsHandler(ChatMessage message) {
		this.message = message;
	}

	@Override
	public void execute() {
		Logger.d("MessageRecvReceiptsHandler", "Handler execute");
		String date = DateUtils.getCurDateStr();
		connection = ConnectionManager.getInstance().getConnection();
		try {
			Message packet = new Message();
			packet.setType(Message.Type.chat);
			MessageManager.addProperty(packet, "message.prop.id", message.getUniqueId());
			MessageManager.addProperty(packet, "message.prop.type", "message.prop.type.ctrl");
			MessageManager.addProperty(packet, "message.prop.time", date);
			MessageManager.addProperty(packet, "message.prop.timestamp", DateUtils.getRightTime());
			String with = message.getWith();
			if (AKeyChatUtils.isAKeyAssistant(with)) {
				String customerservice = "customerservice." + with.split("@")[1];
				// Unlike the read receipts, the with property here also carries the
				// customerservice name instead of the original peer.
				MessageManager.addProperty(packet, "message.prop.with", customerservice);
				toJid = UserManager.getDomainJid(customerservice);
			} else {
				MessageManager.addProperty(packet, "message.prop.with", message.getWith());
				toJid = UserManager.getEntityJid(message.getWith());
			}

			MessageManager.addProperty(packet, "message.prop.ctrl.msgtype", "recv_receipts");
			String fromHD = message.getFromHD();
			if (null == fromHD) {
				fromHD = "";
			}
			MessageManager.addProperty(packet, "message.prop.with_divice", fromHD);

			// Both conditions must hold: the message is unstable and the privacy receive-and-read
			// switch is off.
			if ("unstable".equals(message.getChatType())
					&& !AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
				// 不稳定状态的消息
				MessageManager.addProperty(packet, "message.prop.chattype", "unstable");
			}

			packet.setBody(message.getUniqueId());
			packet.setTo(toJid);
			if (connection == null) {
				MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
			} else {
				try {
					connection.sendStanza(packet);
				} catch (SmackException.NotConnectedException e) {
					MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
				} catch (InterruptedException e) {
					// The interrupt flag is restored so that code further up the thread can still
					// see it, and the packet is queued anyway.
					Thread.currentThread().interrupt();
					MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
