/*
 * Builds one control stanza from the ChatMessage's unique id, with and chat type, addresses it by
 * the user name part of with, and sends it on the shared connection from ConnectionManager.
 * Everything from reading the connection to sending sits in one try, so any exception routes the
 * packet, as far as it was built, to MessageReliabilityWorker.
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

/**
 * Sends one remote_destroy control stanza for a message of a single, unstable or channel chat to
 * the peer's remotedestroy service, e.g. "bob@host" gives "bob@remotedestroy.<domain>". The body
 * is {"messageid":"<unique id>"}.
 */
public class RemoteDestroyMessageHandler implements Executable {

	private final ChatMessage message;

	public RemoteDestroyMessageHandler(ChatMessage message) {
		this.message = message;
	}

	@Override
	public void execute() {
		Logger.d("RemoteDestroyMessageHandler", "Handler execute");
		Logger.d("RemoteDestroyMessageHandler", "send remote destroy ,destoried msg id:" + message.getUniqueId());
		Message packet = new Message();
		try {
			XMPPConnection connection = ConnectionManager.getInstance().getConnection();
			MessageManager.addProperty(packet, "message.prop.id", message.getUniqueId());
			MessageManager.addProperty(packet, "message.prop.type", "message.prop.type.ctrl");
			MessageManager.addProperty(packet, "message.prop.time", DateUtils.getCurDateStr());
			MessageManager.addProperty(packet, "message.prop.timestamp", DateUtils.getRightTime());
			MessageManager.addProperty(packet, "message.prop.with", message.getWith());
			// Unlike the burn receipt, this stanza carries the chat type.
			MessageManager.addProperty(packet, "message.prop.type.chat", message.getChatType());
			MessageManager.addProperty(packet, "message.prop.ctrl.msgtype", "remote_destroy");
			packet.setType(Message.Type.chat);
			ServerConfig sc = AppConfigManager.getInstance().getServer();
			// Without a server config the domain is empty, so the address ends in
			// "@remotedestroy.".
			String domain = sc == null ? "" : sc.getXmppDomain();
			packet.setTo(message.getWith().split("@")[0] + "@remotedestroy." + domain);
			JSONObject body = new JSONObject();
			body.put("messageid", message.getUniqueId());
			packet.setBody(body.toString());
			// The connection is first dereferenced here, so a null connection throws only after
			// every property, the address and the body are set, and the complete packet reaches
			// the catch.
			packet.setFrom(connection.getUser());
			connection.sendStanza(packet);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed send, including a missing connection, waits in the offline queue.
			MessageReliabilityWorker.getInstance().addOFFLineMessage(packet);
		}
	}
}
