/*
 * Sends one-to-one read receipts. Each unique id in the list gets its own chat-type control stanza
 * of type "read_receipts", with the id as the body, addressed to the peer. For the assistant
 * account, the receipts go to a customerservice domain JID instead. If there is no connection or
 * the send throws, that stanza is queued offline; any other exception is printed and the loop
 * moves on to the next id.
 */
package ak.messaging;

import app.im.module.ChatMessage;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.Logger;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;

public class MessageReadReceiptsHandler implements Executable {
	private ArrayList<String> uniqueIds;
	private String with;
	/**
	 * The target is resolved once per execute and shared by every stanza in the loop.
	 */
	private BareJid toJid;

	public MessageReadReceiptsHandler(String fromJid, ArrayList<String> list) {
		this.uniqueIds = list;
		this.with = fromJid;
	}

	@Override
	public void execute() {
		Logger.d("MessageReadReceiptsHandler", "Handler execute");

		final XMPPConnection connection = ConnectionManager.getInstance().getConnection();
		if (AKeyChatUtils.isAKeyAssistant(with)) {
			String customerservice = "customerservice." + with.split("@")[1];
			toJid = UserManager.getDomainJid(customerservice);
		} else {
			toJid = UserManager.getEntityJid(with);
		}

		// One date string is shared by all the receipts, while the timestamp property is taken
		// anew for each stanza.
		String date = DateUtils.getCurDateStr();

		for (String uniqueId : uniqueIds) {
			try {
				Message message = new Message();
				message.setType(Message.Type.chat);
				MessageManager.addProperty(message, "message.prop.id", uniqueId);
				MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
				MessageManager.addProperty(message, "message.prop.time", date);
				MessageManager.addProperty(message, "message.prop.with", with);
				MessageManager.addProperty(message, "message.prop.timestamp", DateUtils.getRightTime());

				MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "read_receipts");

				// The device property comes from the stored original message: a null device
				// becomes an empty string, and a message that cannot be found gets
				// "unknow-device".
				ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
				if (null != msg) {
					String fromHD = msg.getFromHD();
					if (null == fromHD) {
						fromHD = "";
					}
					MessageManager.addProperty(message, "message.prop.with_divice", fromHD);
				} else {
					MessageManager.addProperty(message, "message.prop.with_divice", "unknow-device");
				}
				message.setBody(uniqueId);
				message.setTo(toJid);
				if (connection == null) {
					message.setType(Message.Type.chat);
					MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
				} else {
					try {
						connection.sendStanza(message);
					} catch (Exception sendError) {
						sendError.printStackTrace();
						MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
