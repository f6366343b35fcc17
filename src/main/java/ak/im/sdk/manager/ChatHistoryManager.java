package ak.im.sdk.manager;

import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AKeyManager;
import ak.codec.Base64Codec;
import ak.db.DataBaseHelper;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.MessageQueryResult;
import app.im.module.User;
import app.utils.DateUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.smack.DeleteSingleMsgStanza;
import app.smack.MsgManagementStanza;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.asim.protobuf.Akeychat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class ChatHistoryManager {

    private DataBaseHelper database = null;

    private Map<String, String> collectMsg;


    private static final String TAG = "MessageManager";

    /**
     * Meesage转化成ChatMessage
     */
    private static ChatMessage parseChatMessage(org.jivesoftware.smack.packet.Message message) {
        // Builds a ChatMessage from a received stanza's properties, decrypting when the security
        // property contains "encryption". Returns null when the message is dropped.
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String fromJid = getJid(message, true);
        String jid = fromJid.split("@")[0];
        String timestamp = (String) properties.get("message.prop.time");
        String extraWith = (String) properties.get("message.prop.with");
        String ctrlType = (String) properties.get("message.prop.ctrl.msgtype"); // 消息的类型
        String destroy = (String) properties.get("message.prop.destroy");  // 阅后即焚
        String isAttention = (String) properties.get("message.prop.attention"); // 是否是提及
        String isAt = (String) properties.get("message.prop.at"); // 是否是提及
        String securityType = (String) properties.get("message.prop.security"); // 是否加密
        String chatType = (String) properties.get("message.prop.chattype");
        String messageID = (String) properties.get("message.prop.id");
        String timestampServer = (String) properties.get("message.prop.timestamp");
        String hdKey = (String) properties.get("message.prop.source_device");
        String replyUid = (String) properties.get("message.prop.ref_uid");
        String replySrc = (String) properties.get("message.prop.ref_src");
        String replyBody = (String) properties.get("message.prop.ref_body");
        String refOriginalMsgHead = (String) properties.get("message.prop.ref_original_msg_head");
        String replyEncrypType = (String) properties.get("message.prop.ref_original_msg_type");
        String seqNoStr = (String) properties.get("message.prop.seqNo");
        String replyExtra = null;
        Object encryptVerObj = properties.get("message.prop.encryptVer");
        // encryptVer stays -1 unless the property is a Long or a numeric String. A non-numeric
        // String throws NumberFormatException out of this method, because it is parsed outside any
        // try.
        long encryptVer = -1;
        if (encryptVerObj instanceof Long) {
            encryptVer = (Long) encryptVerObj;
        } else if (encryptVerObj instanceof String) {
            encryptVer = Long.parseLong((String) encryptVerObj);
        }
        ChatMessage msg = new ChatMessage();
        Logger.i(TAG, "ctrl type:" + ctrlType + "," + properties.get("message.prop.im.msgtype"));
        String msgContent;
        msg.setUniqueId(messageID);
        // seqNo stays -1 when message.prop.seqNo is missing or not a number. Both directions parse
        // it the same way.
        long seqNo = -1;
        // 是否是本人发出的消息
        boolean isSendByMe = false;
        // Direction comes from comparing the sender's part before '@' with the own username.
        // Messages sent by me are marked read at once.
        if (AppConfigManager.getInstance().getUsername().equals(jid)) {
            msg.setDir("send_message");
            msg.setReadStatus("read");
            isSendByMe = true;
            try {
                seqNo = Long.parseLong(seqNoStr);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w(TAG, "this message is:" + message.toXML());
            }

        } else {
            msg.setDir("recv_message");
            try {
                seqNo = Long.parseLong(seqNoStr);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w(TAG, "this message is:" + message.toXML());
            }
        }
        msg.setmSeqNO(seqNo);
        msg.setFrom(fromJid);
        msg.setWith(extraWith);
        msg.setDestroy(destroy);
        msg.setmAttention(isAttention);
        msg.setFromHD(hdKey); // 消息来源
        // A mention from someone else overrides message.prop.at, so the at-list holds only the own
        // username.
        if ("attention".equals(isAttention) && !isSendByMe) { // 如果是提及的消息本人应该被被at
            isAt = "[\"" + AppConfigManager.getInstance().getUsername() + "\"]";
        }
        try {
            JSONArray atArray = null;
            atArray = (JSONArray) JSONArray.parse(isAt);
            msg.setmBeAtJidsList(atArray);
        } catch (JSONException e) {
            Logger.w(TAG, "recv one at_message,parse be at jids failed");
        }
        msg.setChatType(chatType);

        boolean isReceivedRawData = false;//收到原始数据标记
        boolean isEncrypted = securityType.contains("encryption");
        if (isEncrypted) {
            // Encrypted messages are dropped entirely when the local user has no binding ID.
            if (TextUtils.isEmpty(UserManager.getInstance().getUserMe().getBindingID())) {// 如果没有绑定跳过接受消息
                Logger.i(TAG, "recv encryption message but no binding, ignore it.");
                return null;
            }
            try {
                String key = null;
                // Every encrypted message, whatever its chat type, needs a group resolved from
                // extraWith. Otherwise it is dropped with null.
                Group group = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(extraWith));
                if (group == null) {
                    Logger.w(TAG, "group is null maybe lost message:" + extraWith);
                    return null;
                }
                User userInfo;
                if (isSendByMe) {
                    userInfo = UserManager.getInstance().getUserMe();
                } else {
                    userInfo = UserManager.getInstance().getUserInfoByName(jid, encryptVer == 1, encryptVer != 1);
                }
                key = (String) properties.get("message.prop.akey");
                // A missing key, or key text containing "null", is treated as coming from an older
                // app. The body is kept as sent under its original security type, and the reply
                // body is kept undecrypted.
                if (key == null || key.contains("null")) {
                    Logger.i(TAG, "recv encr file message from old app ver " + userInfo.getAppVer() + " user");
                    msgContent = message.getBody();
                    msg.setSecurity(securityType);
                    if (!TextUtils.isEmpty(replyBody)) {
                        replyExtra = null;
                    } else {
                        replyBody = replyExtra = null;
                    }
                } else {
                    // Without a working key the raw body is stored as raw_encryption.
                    // isReceivedRawData later sets the status to hide.
                    if (AKeyManager.getInstance().getWorkingAKey() == null) {
                        Logger.i(TAG, "recv encryption file message and akey offline, save the raw data.");
                        isReceivedRawData = true;
                        msgContent = message.getBody();
                        msg.setSecurity("raw_encryption");
                        if (!TextUtils.isEmpty(replyBody)) {
                            replyExtra = null;
                        } else {
                            replyBody = replyExtra = null;
                        }
                    } else {
                        Logger.i(TAG, "recv encryption  message and akey online, decrypt it.");
                        // Any encryptVer other than 1, including the default -1 when the property
                        // is absent, takes the per-user decryptData path. Only version 1 goes
                        // through the group E2E protobuf.
                        if (encryptVer!= 1){
                            //旧版本加密
                            msgContent = AKeyManager.getInstance().decryptData(userInfo, message.getBody(), key)
                                    .trim();
                            msg.setSecurity(securityType);
                            if (!TextUtils.isEmpty(replyBody)) {
                                replyBody = AKeyManager.getInstance().decryptData(userInfo, replyBody, key)
                                        .trim();
                                replyExtra = null;
                            } else {
                                replyBody = replyExtra = null;
                            }
                        }else {
                            //新版本加密
                            msg.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(message.getBody())));
                            msg.setEncryptVer(encryptVer);
                            // decryptGroup returns content at index 0, the reply body at index 1
                            // and the reply extra at index 2. Missing trailing entries become
                            // null, and a null array drops the whole message.
                            String[] decryptResultList = AKeyManager.getInstance().decryptGroup(group, msg, replyBody, refOriginalMsgHead);
                            if (decryptResultList != null) {
                                msgContent = decryptResultList[0];
                                if (decryptResultList.length > 1) {
                                    replyBody = decryptResultList[1];
                                }else {
                                    replyBody = null;
                                }
                                replyExtra = decryptResultList.length > 2 ? decryptResultList[2] : null;
                            }else {
                                Logger.w(TAG,"decrypt group text failed");
                                return null;
                            }
                        }
                    }

                }
            } catch (AKeyManager.NoWorkingAKey e) { // if no working akey, then we must save raw encryption data
                replyBody = null;
                e.printStackTrace();
                isReceivedRawData = true; // 一旦找不到正在工作的key就存原始数据，不去走下面了
                msgContent = message.getBody();
                msg.setSecurity("raw_encryption");

            } catch (AKeyManager.NoUser e) {
                replyBody = null;
                e.printStackTrace();
                isReceivedRawData = true;
                msgContent = message.getBody();
                msg.setSecurity("raw_encryption");

            } catch (Exception e) {
                Logger.e(TAG, "decrypt the received file message error:" + message.toXML());
                e.printStackTrace();
                return null;
            }
        } else {
            msgContent = message.getBody();
            msg.setSecurity(securityType);
            if (!TextUtils.isEmpty(replyBody)) {
                replyExtra = null;
            } else {
                replyBody = replyExtra = null;
            }
        }

        // After decryption, if the own username appears anywhere in the at-list's text, the list
        // is narrowed to just the own username. This is a substring test, so a username contained
        // in a longer one also matches.
        String beAtStr = msg.getmBeAtJidsList() != null ? msg.getmBeAtJidsList().toString() : "";
        if (beAtStr.contains(AppConfigManager.getInstance().getUsername())) {// 如果消息中被被AT的人有本人应该被被at
            String atMsg = "[\"" + AppConfigManager.getInstance().getUsername() + "\"]";
            try {
                JSONArray atArray = null;
                atArray = (JSONArray) JSONArray.parse(atMsg);
                msg.setmBeAtJidsList(atArray);
            } catch (JSONException e) {
                Logger.w(TAG, "recv one at_message,parse be at jids failed");
            }
        }
        msg.setContent(msgContent);
        // ctrl types card, articles and webpage are kept, and card and webpage also parse their
        // content. Any other ctrl type, including null, becomes text.
        if ("card".equals(ctrlType)) {
            msg.setType("card");
            msg.loadsCardInfo(msgContent);
        } else if ("articles".equals(ctrlType)) {
            msg.setType("articles");
        } else if ("webpage".equals(ctrlType)) {
            msg.loadShareInfoFromContent(msg.getContent());
            msg.setType(ctrlType);
        } else {
            msg.setType("text");
        }
        String akey = (String) properties.get("message.prop.akey");
        setSecurity(msg, isEncrypted);
        // A reply reference is attached only when uid, source and body are all non-empty. Paths
        // that null replyBody, such as raw or undecrypted-key cases, therefore drop the reply.
        if (!TextUtils.isEmpty(replyUid) && !TextUtils.isEmpty(replySrc) && !TextUtils.isEmpty(replyBody)) {
            Logger.i(TAG, "recv reply-message and package local message.");
            // replyMe is set when the quoted source's part before '@' equals the own username.
            if (AppConfigManager.getInstance().getUsername().equals(replySrc.split("@")[0])) {
                msg.setReplyInfo("replyMe");
            }
            attachReplyReference(msg, replyUid, replySrc, replyBody, replyEncrypType, replyExtra);
        }
        // Raw, undecrypted messages are hidden; every other message returned from here is marked
        // success.
        if (isReceivedRawData) {
            msg.setStatus("hide");
        } else {
            msg.setStatus("success");
        }
        // A missing client time falls back to the current local time. A missing server timestamp
        // is then derived from that time, so both are always set.
        if (timestamp == null || timestamp.length() == 0) {
            timestamp = DateUtils.getCurDateStr();
            Logger.e(TAG, "time is error!  local time:" + timestamp);
        }
        if (timestampServer == null || timestampServer.isEmpty()) {
            timestampServer = DateUtils.dateToStr(timestamp);
        }
        msg.setTime(timestamp);
        msg.setTimestamp(timestampServer);
        // Topic handling runs on the final content, which is the decrypted text or the raw body
        // for hidden messages.
        getInstance().handleTopicInText(msg.getContent(), msg.getWith(), msg.getChatType());
        return msg;
    }

    /**
     * 根据with和seqNo获取本地消息
     */
    public ChatMessage getOneMsgByWithAndSeqNo(String with, long i) {
        // A null with, or any query exception, yields null. The seqNo is bound as its decimal
        // string.
        ChatMessage msg = null;
        if (with != null) {
            try {
                msg = queryForObject(createRowMapper(),
                        "select * from im_msg_his where with =? and seq_no =? ",
                        new String[]{with, i + ""});
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }
        return msg;
    }


    /**
     * Maps a server message status to the local status string. A null status gives an empty
     * string, and any unlisted status falls back to unread.
     */
    public static String transformMessageStatus(Akeychat.MessageStatus pSermsgStatus, boolean pIsCurrentMsgRead) {
        String messageStatus;
        if (pSermsgStatus == null) {
            messageStatus = "";
            Logger.w(TAG, "server status is empty");
        } else if (Akeychat.MessageStatus.Deleted == pSermsgStatus) {
            messageStatus = "hide";
        } else if (Akeychat.MessageStatus.Received == pSermsgStatus) {
            messageStatus = "peer_received";
        } else if (Akeychat.MessageStatus.Readed == pSermsgStatus) {
            messageStatus = "peer_read";
        } else if (Akeychat.MessageStatus.Destroyed == pSermsgStatus) {
            messageStatus = "peer_destroyed";
        } else if (Akeychat.MessageStatus.Sended == pSermsgStatus) {
            // Only Sended depends on the local read flag.
            if (pIsCurrentMsgRead) {
                messageStatus = "read";
            } else {
                messageStatus = "unread";
            }
        } else if (Akeychat.MessageStatus.SomeReaded == pSermsgStatus) {
            messageStatus = "someone_read";
        } else if (Akeychat.MessageStatus.AllReaded == pSermsgStatus) {
            messageStatus = "all_read";
        } else if (Akeychat.MessageStatus.SomeDestroyed == pSermsgStatus) {
            messageStatus = "someone_destroyed";
        } else if (Akeychat.MessageStatus.AllDestroyed == pSermsgStatus) {
            messageStatus = "all_destroyed";
        } else {
            messageStatus = "unread";
            Logger.w(TAG, "other status:" + pSermsgStatus);
        }
        return messageStatus;
    }

    /**
     * Returns "success" only on return code 0 and the stanza error text on an XMPP error. It
     * returns null for null input, no connection, a send failure, no reply within the default
     * timeout, or a non-zero code. An empty list is still sent.
     */
    public String delSingleChatMsgToServer(String sessionID, List<Long> msgSeqNoList) {
        String delSingleChatMsgResult = null;
        if (sessionID == null) {
            Logger.w(TAG, "delete-singleChatMsg, sessionId is null");
            return null;
        }
        if (msgSeqNoList == null) {
            Logger.w(TAG, "delete-singleChatMsg, seqNos is null");
            return null;
        }
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w(TAG, "connection is null, delete-singleChatMsg failed");
            return null;
        }
        DeleteSingleMsgStanza roam = new DeleteSingleMsgStanza(sessionID, msgSeqNoList);
        // The collector is created before sending, so a reply arriving immediately is not missed.
        // The stanza id ties the reply to this request.
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(roam.getStanzaId()));
        try {
            conn.sendStanza(roam);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "encounter excp(fail) when delete-singleChatMsg to server.");
            return null;
        }

        // Collect the received packet
        DeleteSingleMsgStanza result = null;
        try {
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "encounter excp(fail) when parse delete-singleChatMsg result.");
            return null;
        }
        if (result == null) {
            Logger.w(TAG, "encounter excp (no resp) when send delete-singleChatMsg info.");
        } else if (result.getError() != null) {
            Logger.w(TAG, "encounter excp (err code) when send delete-singleChatMsg info." + result.getError().toString());
            delSingleChatMsgResult = result.getError().toString();
        } else {// parsing successful
            Akeychat.ChatMessageDeleteResponse resp = result.getmDelSingleMsgResult();
            if (resp != null && resp.getResult().getReturnCode() == 0) {
                Logger.i(TAG, "delete-singleChatMsg successful");
                delSingleChatMsgResult = "success";

            } else {
                Logger.i(TAG, "delete-singleChatMsg failed");
            }
        }
        return delSingleChatMsgResult;
    }

    /**
     * Returns null on null session, no connection, a send or receive failure, no reply, an XMPP
     * error or a non-zero return code. Otherwise it returns the server's total count with the
     * parsed messages.
     */
    public MessageQueryResult queryMessageManagementToServer(String msgType,
                                                             String sessionID,
                                                             int msgStartIndex, int msgMaxCount, int msgSortType, String msgIDList) {
        MessageQueryResult chatMsgQueryResult = null;
        // t1 times the whole round trip, and t2 marks the start of parsing for the log lines
        // below.
        long t1 = System.currentTimeMillis();
        if (sessionID == null) {
            Logger.w(TAG, "query-msgManagement, sessionId is null");
            return null;
        }
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Logger.w(TAG, "connection is null, query-msgManagement failed");
            return null;
        }
        MsgManagementStanza roam = new MsgManagementStanza(sessionID, msgStartIndex, msgMaxCount, msgSortType, msgIDList);
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(roam.getStanzaId()));
        try {
            conn.sendStanza(roam);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "encounter excp(fail) when query-msgManagement to server.");
            return null;
        }

        // Collect the received packet
        MsgManagementStanza result = null;
        try {
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "encounter excp(fail) when parse query-msgManagement result.");
            return null;
        }
        if (result == null) {
            Logger.w(TAG, "encounter excp (no resp) when send query-msgManagement info.");
        } else if (result.getError() != null) {
            Logger.w(TAG, "encounter excp (err code) when send query-msgManagement info." + result.getError().toString());
        } else {// parsing successful
            Akeychat.MessageManagementGetResponse resp = result.getmMsgMgmtResponse();
            if (resp != null && resp.getResult().getReturnCode() == 0) {
                long t2 = System.currentTimeMillis();
                Logger.w(TAG, "query attach file time:" + (t2 - t1));
                long totalCount = resp.getTotalCount();
                List<String> chatMessageList = resp.getMsgContentList();
                Logger.i(TAG, "query-msgManagement successful.total count:" + totalCount
                        + ",list size:" + chatMessageList.size());
                List<ChatMessage> chatMsgs = new ArrayList<ChatMessage>();
                long time;
                for (String chatMsgsXmlStr : chatMessageList) {
                    // Empty entries in the server list are skipped, so the result can hold fewer
                    // messages than the list size.
                    if (TextUtils.isEmpty(chatMsgsXmlStr)) {
                        continue;
                    }
                    Stanza packet = parsePacket(chatMsgsXmlStr);
                    time = System.currentTimeMillis();
                    ChatMessage chatMsg = toChatMessage(packet);
                    // A message without a timestamp gets "0" so later handling always has a value.
                    if (TextUtils.isEmpty(chatMsg.getTimestamp())) {
                        Logger.w(TAG, "illegal chat msg,timestamp is null" + packet.toXML());
                        chatMsg.setTimestamp("0");
                    }
                    Logger.w(TAG, "parseMsg time:" + (System.currentTimeMillis() - time));
                    // An undownloaded file whose name already exists in the user file directory is
                    // marked downloaded and pointed at that local path. No download is needed for
                    // it.
                    if ("file".equals(chatMsg.getType())
                            && "undownload".equals(chatMsg.getAttachment().getFileStatus())) {
                        String filepath = FileUtils.getUserFilePath() + chatMsg.getAttachment().getFilename();
                        if (FileUtils.checkPathValid(filepath)) {
                            Logger.i(TAG, "file exists in phone files."
                                    + "fileName:" + chatMsg.getAttachment().getFilename());
                            chatMsg.getAttachment().setFileStatus("download");
                            chatMsg.getAttachment().setSrcUri(filepath);
                        }
                    }
                    chatMsgs.add(chatMsg);
                }
                Logger.w(TAG, "parse attach file time:" + (System.currentTimeMillis() - t2));
                chatMsgQueryResult = new MessageQueryResult();
                chatMsgQueryResult.setTotalCount(totalCount);
                chatMsgQueryResult.setmChatMsgs(chatMsgs);
            } else {
                Logger.w(TAG, "query-msgManagement failed");
            }
        }

        return chatMsgQueryResult;

    }
}
