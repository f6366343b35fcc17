/*
 * Sends one bulk_remote_destroy control message listing message ids for a group or single chat.
 * execute checks its inputs and stamps the common properties, then destroyType picks the
 * recipient, the sender and the shape of the JSON body. The connection is captured when the
 * handler is built. Any exception queues the message with MessageReliabilityWorker for offline
 * delivery.
 */
package ak.messaging;

import app.im.module.Group;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.utils.DateUtils;
import app.utils.Logger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class BulkRemoteDestroyHandler2 implements Executable {

	private List<String> msgIdList;
	private String destroyType;
	private String withJid;
	/**
	 * Read once in the constructor; execute sends on this reference.
	 */
	private XMPPConnection connection;

	public BulkRemoteDestroyHandler2(String destroyType, String with,
									 List<String> msgList) {
		this.destroyType = destroyType;
		this.withJid = with;
		this.msgIdList = msgList;
		this.connection = ConnectionManager.getInstance().getConnection();
	}

	@Override
	public void execute() {
		Logger.i("SendBuckRemoteDestroyHandler", "Handler execute with is:" + withJid + " destroy type:" + destroyType);
		if (destroyType == null || this.withJid == null || this.msgIdList == null) {
			Logger.e("SendBuckRemoteDestroyHandler", "value is null");
			return;
		}
		String timeStr = DateUtils.getCurDateStr();
		Message mWriteMsg = new Message();
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			String toJid = "";
			// The first id in the list also serves as this control message's own id property.
			MessageManager.addProperty(mWriteMsg, "message.prop.id", msgIdList.get(0));
			MessageManager.addProperty(mWriteMsg, "message.prop.type", "message.prop.type.ctrl");
			MessageManager.addProperty(mWriteMsg, "message.prop.time", timeStr);
			MessageManager.addProperty(mWriteMsg, "message.prop.with", withJid);
			MessageManager.addProperty(mWriteMsg, "message.prop.ctrl.msgtype",
					"bulk_remote_destroy");

			MessageManager.addProperty(mWriteMsg, "message.prop.timestamp",
					DateUtils.getRightTime());

			mWriteMsg.setType(Message.Type.chat);
			// Group destroys go to "gremotedestroy.<domain>" and are sent from the owner's full
			// jid, owner@domain/resource. A group that cannot be resolved ends the call without
			// sending or queuing.
			if ("session_groupchat".equals(destroyType)) {
				toJid = "gremotedestroy.";
				Group group = GroupManager.getInstance().getGroupbySimplename(
						GroupManager.getInstance().getSimpleNameByGroupname(
								withJid));
				if (group == null){
					Logger.e("SendBuckRemoteDestroyHandler", "group is null");
					return;
				}
				String fromJid =group.getOwner()
						+ "@"
						+ AppConfigManager.getInstance().getServer().getXmppDomain() + "/"
						+ AppConfigManager.getInstance().getResource();
				mWriteMsg.setFrom(fromJid);
			} else if ("session_singlechat".equals(destroyType)) {
				toJid = this.withJid.split("@")[0] + "@remotedestroy.";
				mWriteMsg.setFrom(ConnectionManager.getInstance().getConnection()
						.getUser());
			}
			String toDomain = AppConfigManager.getInstance().getServer().getXmppDomain();
			toJid = toJid + toDomain;
			mWriteMsg.setTo(toJid);

			jsonArray.clear();
			jsonObject.clear();
			jsonArray.addAll(msgIdList);

			// Group bodies look like {"mucroom":"room","messageidlist":[ids]}, where room is
			// withJid's local part. Single chat uses {"destroy_msgs_id_list_key":[ids]}.
			if ("session_groupchat".equals(destroyType)) {
				jsonObject.put("mucroom", withJid.split("@")[0]);
				jsonObject.put("messageidlist", jsonArray);
			} else if ("session_singlechat".equals(destroyType)) {
				jsonObject.put("destroy_msgs_id_list_key", jsonArray);
			}

			mWriteMsg.setBody(jsonObject.toString());

			connection.sendStanza(mWriteMsg);
		} catch (Exception e) {
			MessageReliabilityWorker.getInstance().addOFFLineMessage(mWriteMsg);
			e.printStackTrace();
		}
	}
}
