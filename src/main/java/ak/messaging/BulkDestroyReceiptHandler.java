/*
 * Builds and sends one XMPP chat control message that acknowledges a bulk remote destroy of
 * messages. The constructor takes the peer jid from the head of the id list and picks the
 * recipient jid from the mode. execute then drops that head entry and puts the remaining ids, or a
 * caller-supplied body, into the message. The mode, flag and toJid fields together choose the ctrl
 * msgtype and the extra properties. When ids remain, a missing connection ends the call without
 * sending; when none remain, the message goes to MessageReliabilityWorker's offline queue instead.
 */
package ak.messaging;

import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.MessageManager;
import app.utils.DateUtils;
import app.utils.Logger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;

public class BulkDestroyReceiptHandler implements Executable{

    private final String logTag = getClass().getName();

    /**
     * This is the caller's own list: index 0 holds the peer jid and later entries hold message
     * ids, and execute removes index 0 from this same list object.
     */
    private ArrayList<String> msgIdList;

    private final String sessionId;

    private String toJid = "";

    private String receiptBody = "";

    /**
     * Sent as the message.prop.received property only when mode is nonzero and toJid is empty.
     */
    private final String receivedId;

    private int receiptFlag;

    private int receiptMode;

    private final String withJid;

    EntityBareJid receiptJid;

    public BulkDestroyReceiptHandler(ArrayList<String> msgIdList, String sessionId, int flag, int mode, String toJid,
                                     String body, String receivedId) {
        this.msgIdList = msgIdList;
        this.sessionId = sessionId;
        this.receiptMode = mode;
        this.toJid = toJid;
        this.receiptFlag = flag;
        this.receiptBody = body;
        this.receivedId = receivedId;
        // the first entry of the list is the peer jid
        if (msgIdList != null) {
            withJid = msgIdList.get(0);
        } else {
        	withJid = "";
		}
        if (receiptMode == 0) {
            receiptJid = UserManager.getEntityJid(withJid);
        }
        else if (msgIdList != null) {
            String[] jidParts = withJid.split("@");
            receiptJid = UserManager.getEntityJid(jidParts[0] + "@remotedestroy." + jidParts[1]);
        }
    }

    @Override
    public void execute() {
        Logger.d(logTag, "Handler execute");
        if (msgIdList == null) {
            Logger.i(logTag, "be destroied id list is null so return directly.list is null");
            return;
        }
        // Drops the peer jid so only message ids remain; the caller's list loses that entry too.
        msgIdList.remove(0);

        String timeStr = DateUtils.getCurDateStr();
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        Message mWriteMsg;
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        // A non-empty remainder is sent with chat type set at construction. An empty one takes the
        // else branch, where the message is built without a type and setTo supplies the recipient.
        if (msgIdList.size() != 0) {
            try {
                mWriteMsg = new Message(receiptJid, Message.Type.chat);
                MessageManager.addProperty(mWriteMsg, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(mWriteMsg, "message.prop.time", timeStr);
                MessageManager.addProperty(mWriteMsg, "message.prop.with", this.withJid);
                // Mode 0 always sends the ids as {"destroy_msgs_id_list_key":[ids...]}, with no
                // received or to property.
                if (receiptMode == 0) {
                    MessageManager.addProperty(mWriteMsg, "message.prop.ctrl.msgtype",
                            "bulk_remote_destroy_receipts");
                    jsonArray.clear();
                    jsonObject.clear();
                    jsonArray.addAll(msgIdList);
                    jsonObject.put("destroy_msgs_id_list_key", jsonArray);
                    mWriteMsg.setBody(jsonObject.toString());
                } else {
                    // With no explicit toJid, the receipt flag decides. Flag 0 sends the id list
                    // as a destroy receipt; any other flag sends receiptBody unchanged under the
                    // not_really_bulk_destroy_receipts type. Both carry receivedId.
                    if (toJid.equals("")) {
                        if (this.receiptFlag == 0) {
                            MessageManager.addProperty(mWriteMsg, "message.prop.ctrl.msgtype",
                                    "bulk_remote_destroy_receipts");
                            MessageManager.addProperty(mWriteMsg, "message.prop.received", this.receivedId);
                            Logger.i(logTag, "##destroy");
                            jsonArray.clear();
                            jsonObject.clear();
                            jsonArray.addAll(msgIdList);
                            jsonObject.put("destroy_msgs_id_list_key", jsonArray);
                            mWriteMsg.setBody(jsonObject.toString());
                        }
                        else {
                            MessageManager.addProperty(mWriteMsg, "message.prop.ctrl.msgtype",
                                "not_really_bulk_destroy_receipts");
                            MessageManager.addProperty(mWriteMsg, "message.prop.received", this.receivedId);
                            mWriteMsg.setBody(this.receiptBody);
                            Logger.i(logTag, "##not destroy");
                        }
                    }
                    else {
                        // A non-empty toJid is forwarded in message.prop.to alongside the id list.
                        MessageManager.addProperty(mWriteMsg, "message.prop.ctrl.msgtype",
                                "bulk_remote_destroy_receipts");
                        MessageManager.addProperty(mWriteMsg, "message.prop.to", this.toJid);
                        jsonArray.clear();
                        jsonObject.clear();
                        jsonArray.addAll(msgIdList);
                        jsonObject.put("destroy_msgs_id_list_key", jsonArray);
                        Logger.i(logTag, "bulk destroy single session receipt with:" + this.withJid + ",message list:" + jsonObject
                            .toJSONString());
                        mWriteMsg.setBody(jsonObject.toString());
                    }
                }
                // Unlike the empty-list branch, a null connection here discards the built message
                // rather than queuing it.
                if (connection == null) {
                    Logger.d(logTag, "message read recepits mchat is null so return directly.");
                    return;
                }
                connection.sendStanza(mWriteMsg);
                Logger.i(logTag, "send bulk destroy receipt message::");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                mWriteMsg = new Message();

                mWriteMsg.setTo(receiptJid);
                MessageManager.addProperty(mWriteMsg, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(mWriteMsg, "message.prop.time", timeStr);
                MessageManager.addProperty(mWriteMsg, "message.prop.with", this.withJid);
                // With no ids left, mode 0 and a non-empty toJid still send a destroy receipt
                // whose array is empty: {"destroy_msgs_id_list_key":[]}.
                if (receiptMode == 0) {
                    MessageManager.addProperty(mWriteMsg, "message.prop.ctrl.msgtype",
                            "bulk_remote_destroy_receipts");
                    jsonArray.clear();
                    jsonObject.clear();
                    jsonArray.addAll(msgIdList);
                    jsonObject.put("destroy_msgs_id_list_key", jsonArray);
                    Logger.i(logTag, "bulk destroy single session receipt with:" + this.withJid + ",message list:" + jsonObject
                        .toJSONString());
                    mWriteMsg.setBody(jsonObject.toString());
                } else {
                    // Here the receipt flag is not consulted: an empty toJid always sends
                    // receiptBody as a not_really_bulk_destroy_receipts message.
                    if (toJid.equals("")) {
                        MessageManager.addProperty(mWriteMsg, "message.prop.ctrl.msgtype",
                                "not_really_bulk_destroy_receipts");
                        MessageManager.addProperty(mWriteMsg, "message.prop.received", this.receivedId);
                        mWriteMsg.setBody(this.receiptBody);
                        Logger.i(logTag, "##not destroy");
                    }
                    else {
                        MessageManager.addProperty(mWriteMsg, "message.prop.to", this.toJid);
                        MessageManager.addProperty(mWriteMsg, "message.prop.ctrl.msgtype",
                                "bulk_remote_destroy_receipts");
                        jsonArray.clear();
                        jsonObject.clear();
                        jsonArray.addAll(msgIdList);
                        jsonObject.put("destroy_msgs_id_list_key", jsonArray);
                        Logger.i(logTag, "jid bulk destroy single session receipt with:" + this.withJid + ",message list:" + jsonObject
                            .toJSONString());
                        mWriteMsg.setBody(jsonObject.toString());
                    }
                }
                // The built stanza is handed to MessageReliabilityWorker's offline queue instead
                // of being sent.
                if (connection == null) {
                    Logger.d(logTag, "message read recepits mchat is null so return directly.");
                    MessageReliabilityWorker.getInstance().addOFFLineMessage(mWriteMsg);
                    return;
                }
                connection.sendStanza(mWriteMsg);
                Logger.i(logTag, "send bulk destroy receipt message::" + mWriteMsg.getStanzaId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
