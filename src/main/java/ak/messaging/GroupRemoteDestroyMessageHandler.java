/*
 * Asks the server to destroy one group message remotely. It builds a chat-type control stanza of
 * type "remote_destroy", addresses it to the gremotedestroy service of the configured domain, and
 * puts the room name and message id into a JSON body. The stanza is sent on the current
 * connection. Unlike the receipt handlers, a failure here is only printed and is not queued for
 * offline sending.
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

public class GroupRemoteDestroyMessageHandler implements Executable {

	/**
	 * The message's unique id goes into both the id property and the JSON body, and its with JID
	 * gives the room.
	 */
	private final ChatMessage message;

	public GroupRemoteDestroyMessageHandler(ChatMessage message) {
		this.message = message;
	}

	@Override
	public void execute() {
		Logger.d("GroupRemoteDestroyMessageHandler", "Handler execute");
		Logger.d("GroupRemoteDestroyMessageHandler", "send remote destroy ,destoried msg id:" + message.getUniqueId());
		String date = DateUtils.getCurDateStr();
		try {
			Message packet = new Message();
			XMPPConnection connection = ConnectionManager.getInstance().getConnection();

			MessageManager.addProperty(packet, "message.prop.id", message.getUniqueId());
			MessageManager.addProperty(packet, "message.prop.type", "message.prop.type.ctrl");

			MessageManager.addProperty(packet, "message.prop.time", date);
			MessageManager.addProperty(packet, "message.prop.with", message.getWith());
			MessageManager.addProperty(packet, "message.prop.ctrl.msgtype", "remote_destroy");
			packet.setType(Message.Type.chat);
			String remoteDestroyJid = null;
			ServerConfig sc = AppConfigManager.getInstance().getServer();
			if (null != sc) {
				remoteDestroyJid = "gremotedestroy." + sc.getXmppDomain();
			} else {
				// Without a server config, the JID has an empty domain part and is just
				// "gremotedestroy.".
				remoteDestroyJid = "gremotedestroy.";
			}
			packet.setTo(remoteDestroyJid);
			// The sender is the logged-in user of a connection read again from ConnectionManager.
			packet.setFrom(ConnectionManager.getInstance().getConnection().getUser());

			// The room is the part of the with JID before '@'.
			String mucRoom = message.getWith().split("@")[0];
			JSONObject body = new JSONObject();
			body.put("mucroom", mucRoom);
			body.put("messageid", message.getUniqueId());
			packet.setBody(body.toString());
			connection.sendStanza(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
