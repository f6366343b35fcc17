/*
 * Sends a group-chat control stanza of type "muc_destroy_receipts" to the "mucmessagestatus." host
 * of the server's XMPP domain. Its JSON body names the room and holds a list with this message's
 * unique id. On any exception, a stanza that was already built is switched to chat type and queued
 * with MessageReliabilityWorker for later delivery.
 */
package ak.messaging;

import app.im.module.ChatMessage;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.utils.DateUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class GroupBurnReceiptHandler implements Executable {
	private ChatMessage message;
	/**
	 * Captured at construction and not read again in execute.
	 */
	private XMPPConnection connection;

	public GroupBurnReceiptHandler(ChatMessage message) {
		this.message = message;
		this.connection = ConnectionManager.getInstance().getConnection();

	}

	@Override
	public void execute() {
		Logger.d("GroupMessageBurnReceiptsHandler", "Handler execute");
		String time = DateUtils.getCurDateStr();
		Message receipt = null;
		try {
			receipt = new Message("mucmessagestatus."+ AppConfigManager.getInstance().getServer().getXmppDomain(), null);
			// One generated id serves as both the stanza id and the "message.prop.id" property.
			String stanzaId = StringUtils2.genMessageUniqueId(message);
			receipt.setStanzaId(stanzaId);
			MessageManager.addProperty(receipt, "message.prop.id", stanzaId);
			MessageManager.addProperty(receipt, "message.prop.type", "message.prop.type.ctrl");
			MessageManager.addProperty(receipt, "message.prop.time", time);
			MessageManager.addProperty(receipt, "message.prop.with", message.getFrom());
			MessageManager.addProperty(receipt, "message.prop.type.chat", "group");
			MessageManager.addProperty(receipt, "message.prop.ctrl.msgtype", "muc_destroy_receipts");
			// The stored copy of the message is looked up by unique id, and the device property is
			// added only when that copy has a non-null getFromHD value.
			if (MessageManager.getInstance().getOneMessageByUniqueId(message.getUniqueId()).getFromHD()!=null) {
				MessageManager.addProperty(receipt,"message.prop.with_divice",MessageManager.getInstance().getOneMessageByUniqueId(message.getUniqueId()).getFromHD());
			}
			JSONObject jsonObject = new JSONObject();
			// The room is the part of getWith before '@', e.g. "room1@host" gives a body like
			// {"mucroom":"room1","messageidlist":[uniqueId]}.
			jsonObject.put("mucroom",message.getWith().split("@")[0]);
			JSONArray messageList = new JSONArray();
			messageList.add(message.getUniqueId());
			jsonObject.put("messageidlist",messageList);
			receipt.setBody(jsonObject.toString());
			connection.sendStanza(receipt);

        } catch (Exception e) {
            Logger.w("GroupMessageBurnReceiptsHandler", "send group chat message read receipt excp, at unique id:"+message.getUniqueId());
            e.printStackTrace();
            // receipt stays null when Message construction itself throws, and then nothing is
            // queued.
            if (receipt != null) {
                receipt.setType(Message.Type.chat);
                MessageReliabilityWorker.getInstance().addOFFLineMessage(receipt);
            }
        }
	}
}
