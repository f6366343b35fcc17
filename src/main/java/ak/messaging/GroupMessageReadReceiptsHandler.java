/*
 * Sends one control message to the server's group read-receipt service saying that a batch of
 * group messages was read. The room name, sender and device come from the first listed message,
 * which is looked up through MessageManager; the whole id list goes into a JSON body together with
 * the room. If no connection was captured, or the send throws, the stanza is switched to chat type
 * and handed to MessageReliabilityWorker's offline queue. Any other exception while building the
 * stanza is logged and dropped.
 */
package ak.messaging;

import app.im.module.ChatMessage;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.utils.DateUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * 发送群消息阅读回执;
 */
public class GroupMessageReadReceiptsHandler implements Executable {
	/**
	 * All ids are taken to belong to one group room, because only the first id is used to find the
	 * room and the sender.
	 */
	private ArrayList<String> messageIds;
	private XMPPConnection connection;

	public GroupMessageReadReceiptsHandler(ArrayList<String> list) {
		messageIds = list;
		// The connection is captured at construction, not in execute, so a null connection here
		// sends the receipt to the offline queue even if a connection exists by the time execute
		// runs.
		connection = ConnectionManager.getInstance().getConnection();
	}

	@Override
	public void execute() {
		Logger.d("GroupMessageReadReceiptsHandler", "Handler execute");
		// The timestamp is taken before the list is validated, so it marks when execute started.
		final String messageTime = DateUtils.getCurDateStr();
		if (null == messageIds) {
			Logger.w("GroupMessageReadReceiptsHandler", "messages is invalid,");
			return;
		} else if (messageIds.size() <= 0) {
			Logger.w("GroupMessageReadReceiptsHandler", "messages is invalid,");
			return;
		} else {
			ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(messageIds.get(0));
			String mucRoom = msg.getWith().split("@")[0];

			JSONObject body = new JSONObject();
			body.put("mucroom", mucRoom);
			JSONArray messageidlist = StringUtils2.arrayListToJsonArray(messageIds);
			// The converted array is checked again, and a null or empty result stops without
			// sending anything.
			if (null != messageidlist && messageidlist.size() > 0) {
				body.put("messageidlist", messageidlist);
			} else {
				Logger.w("GroupMessageReadReceiptsHandler", "invalid messages");
				return;
			}
			try {
				ServerConfig sc = AppConfigManager.getInstance().getServer();
				// The stanza is addressed to a service JID built from the configured domain; for
				// example domain "example.com" gives "mucmessagestatus.example.com".
				Message message = new Message("mucmessagestatus." + sc.getXmppDomain(), null);
				// One id, derived from the first message, serves as both the stanza id and the id
				// property.
				String uniqueId = StringUtils2.genMessageUniqueId(msg);
				MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
				message.setStanzaId(uniqueId);
				MessageManager.addProperty(message, "message.prop.time", messageTime);
				MessageManager.addProperty(message, "message.prop.id", uniqueId);
				// The with property carries the sender of the first message (getFrom), not the
				// room.
				MessageManager.addProperty(message, "message.prop.with", msg.getFrom());
				MessageManager.addProperty(message, "message.prop.type.chat", "group");
				MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "muc_read_receipts");
				if (null != msg && null != msg.getFromHD()) {
					MessageManager.addProperty(message, "message.prop.with_divice", msg.getFromHD());
				}
				message.setBody(body.toString());
				if (connection != null) {
					try {
						connection.sendStanza(message);
					} catch (Exception sendError) {
						sendError.printStackTrace();
						// The type is set to chat only on this fallback path, just before the
						// stanza is queued for later sending.
						message.setType(Message.Type.chat);
						MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
					}
				} else {
					Logger.w("GroupMessageReadReceiptsHandler","connection is null,msg:"+
				messageIds.toString()+"'s read receipt send failed.");
					message.setType(Message.Type.chat);
					MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
				}
			} catch (Exception e) {
				Logger.w("GroupMessageReadReceiptsHandler", "send group chat message read receipt excp, at unique id:"
						+ messageIds.toString());
				e.printStackTrace();
				return;
			}
		}
	}
}
