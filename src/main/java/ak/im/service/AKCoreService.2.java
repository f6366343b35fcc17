package ak.im.service;
import ak.event.ChatEventLoaded;
import ak.event.MessageEvent;
import ak.event.BurnAfterReadEvent;
import util.EmptyStrings;
import app.im.Constants;
import app.im.module.ChatMessage;
import app.im.module.CtrlMessage;
import app.im.module.User;
import app.im.module.MessageStateHolder;
import app.im.module.MessageMeta;
import app.im.module.SessionInfo;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.FileDownloadManager;
import app.utils.AKFileUtils;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.Executable;
import ak.messaging.MessageReliabilityWorker;
import ak.messaging.RecvFileMsgHandler;
import ak.messaging.SessionReadStatusHandler;
import ak.messaging.RemoteDestroyJidHandler;
import ak.messaging.RecvScreenShotMsgHandler;
import ak.messaging.BulkRemoteDestroyHandler;
import ak.messaging.DestroyReceiptHandler;
import ak.messaging.BulkDestroyReceiptHandler;
import ak.messaging.SendMsgDestroyReceiptHandler;
import ak.messaging.MessageRecvReceiptsHandler;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {

    public static final String imRightAction = "asimCoreService.imright.action_"+Constants.pid;
    private MessageReliabilityWorker messageStore = null;
    private Context context;
    private MessageStateHolder chatSessionStore = new MessageStateHolder();

    // 等待 30 秒，若临时会话仍未被接受则广播超时并挂断
    class AcceptTimeoutTask implements Runnable {

        private String fromUser;
        private String peerJid;
        private String chatId;

        private AcceptTimeoutTask(String fromUser, String peerJid, String chatId) {
            this.fromUser = fromUser;
            this.peerJid = peerJid;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                // Blocks the running thread for 30 seconds (30000 ms) before checking.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The timeout acts only if this same chat ID is still the active unstable chat, it is
            // still between these two users, and it has not been accepted. A newer chat that
            // replaced the active ID turns this task into a no-op. The active ID is cleared before
            // the broadcast and the hang-up.
            if (chatId.equalsIgnoreCase(UnStableChatManager.getIntance().getmActiveUnstableChatID()) && UnStableChatManager.getIntance().hasActiveUnstableChat(fromUser, peerJid) && !UnStableChatManager.getIntance().isAccpeted()) {
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
                hangUpUnstableChat(fromUser, peerJid, chatId);
            } else {
                Logger.i("AKCoreService", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }

    /**
     * Accepts Message and Presence stanzas; all other stanza types are dropped.
     */
    StanzaFilter messageOrPresenceFilter = stanza -> {
        if (stanza instanceof Message || stanza instanceof Presence) {
            return true;
        }
        return false;
    };

    StanzaFilter acceptAllFilter = stanza -> true;

    /**
     * Listens for incoming chat stanzas. Every stanza is cast to Message, so only Message stanzas
     * may reach it.
     */
    StanzaListener chatMessageListener = new StanzaListener() {

        @Override
        public void processStanza(Stanza packet) {
            Logger.i("AKCoreService", "chat message listener in");
            Logger.i("AKCoreService", "packet: " + packet + ", id: " + packet.getStanzaId());
            final String packetId = packet.getStanzaId();
            org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
            String jid = MessageManager.getJid(message, true);
            // Control messages also carry their payload in the body, so any message with an empty
            // body is dropped before its properties are read.
            if (TextUtils.isEmpty(message.getBody())) {
                Logger.i("AKCoreService", "chat message listener out");
                return;
            }
            String connectionJid= AppConfigManager.getInstance().getUsername();
            String type = MessageManager.getStringProperty(message, "message.prop.type");
            final String resource = MessageManager.getResource(message);
            final String ctrltype = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
            if (UserManager.getInstance().isUserMebyJID(jid)) {
                //消息是发给自己的，可能是自己多个resource发来的
                //同步content数据，只要msgtype 为chat或者ctrl.attachment
                if(connectionJid.equals(jid.split("@")[0]) && ("message.prop.type.chat".equals(type) || CtrlMessage.isAttachmentMsg(ctrltype))) {
                    Logger.i("AKCoreService", "receive message from me:" + resource);
                    MessageMeta messageMeta = new MessageMeta((Message)packet);
                    messageMeta.setMessageType("message");
                    String ts = MessageManager.getStringProperty(message, "message.prop.timestamp");
                    String who = MessageManager.getStringProperty(message, "message.prop.with");
                    String contentId = MessageManager.getStringProperty(message, "message.prop.id");
                    String strSeqNo = MessageManager.getStringProperty(message, "message.prop.seqNo");
                    // The ID joins the peer and the content ID, e.g. with "bob@h" and "42" it is
                    // "bob@h_42".
                    String messageId = who + "_" + contentId;
                    messageMeta.setMessageID(messageId);
                    messageMeta.setTimestamp(ts);
                    // A missing seqNo is stored as -1. A non-numeric one throws
                    // NumberFormatException out of the listener.
                    if (strSeqNo != null) {
                        messageMeta.setmSeqNO(Long.parseLong(strSeqNo));
                    } else {
                        messageMeta.setmSeqNO(Long.parseLong("-1"));
                    }
                    UserManager.getInstance().getUserMe();
                    Logger.i("AKCoreService", "receive message from me ,id:" + messageId + ",timestamp:" + ts);
                    AKCoreService.this.messageStore.addMessage(messageMeta);
                    MessageManager.handleAKCloudFavoriteEvent(contentId, strSeqNo);
                } else {
                    //如果是发给自己的，但是不是做messagemeta同步的，则还是要走通用体制。
                    Logger.i("AKCoreService", "receive message from  user " + jid);
                    // My own messages that are not synced continue only for these destroy and
                    // receipt control types; all others are dropped. The non-short-circuit |
                    // evaluates every comparison and gives the same result as || here.
                    if (!("remote_destroy".equals(ctrltype) |
                            "bulk_remote_destroy".equals(ctrltype) |
                            "jid_remote_destroy".equals(ctrltype) |
                            "destroy_receipts".equals(ctrltype) |
                            "remote_destroy_receipts".equals(ctrltype) |
                            "bulk_remote_destroy_receipts".equals(ctrltype) |
                            "room_remote_destroy_receipts".equals(ctrltype) |
                            "jid_destroy_all_receipts".equals(ctrltype) |
                            "read_receipts".equals(ctrltype) |
                            "recv_receipts".equals(ctrltype) |
                            "muc_confirm_receipts".equals(ctrltype))) {
                        Logger.w("AKCoreService", "other chat type ,ignore:" + ctrltype);
                        return;
                    }

                }

            }
                //消息不是发给自己不同resource的，或者同步消息中已经处理掉了的，转给消息处理队列
                    //对于发送、接收、已读回执这几类消息，不需要收到自己发过去的
            if(AppConfigManager.getInstance().getResource().equals(resource)){
                Logger.w("AKCoreService", "resource is me,ignore this message:" + resource);
                return;
            }
            // Branches that set task fall through and are queued at the end. Branches that queue
            // their own work return early.
            Executable task = null;

            // Card, articles and webpage control types take the same path as plain chat.
            if ("message.prop.type.chat".equals(type) || "card".equals(ctrltype) || "articles".equals(ctrltype) || "webpage".equals(ctrltype)) {
                //单聊
                task = createReceiveTask(message, jid);
            } else {
                //不是单聊类型，是控制消息
                Logger.i("AKCoreService", "message is control message::" + ctrltype);
                if ("remote_destroy".equals(ctrltype)) {
                    //接收端远程焚毁消息
                    /*
                     * 删除消息表的记录，
                     * 如果处于正在下载状态，还需要停止正在发生的下载任务。
                     *
                     * */
                    String uniqueID = message.getBody();
                    // The body is either a JSON object with "messageid" or the bare unique ID. A
                    // parse failure keeps the raw body as the ID.
                    JSONObject uniqeJson = null;
                    try {
                        uniqeJson = JSONObject.parseObject(uniqueID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (uniqeJson!=null) {
                        uniqueID = uniqeJson.getString("messageid");
                    }
                    final ChatMessage remoteDestroyMsg = new ChatMessage();

                    remoteDestroyMsg.setUniqueId(uniqueID);
                    remoteDestroyMsg.setWith(MessageManager.getJid(message, true));
                    remoteDestroyMsg.setFromHD(MessageManager.getResource(message));
                    Logger.i("AKCoreService", "receive remote destroy command for message unique id,single chat:" + uniqueID);
                    final String uniqueId = uniqueID;
                    MessageManager.addHandlerIntoRecver(() -> {
                        ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
                        Intent intent = new Intent(Constants.recvDestroyMsgDelMsgAction);
                        intent.putExtra("message.prop.type.chat", msg);
                        AKCoreService.this.sendBroadcast(intent);
                        if (msg != null) {
                            // For file messages, a download still running is stopped instead of
                            // deleting a partial file. A finished file is deleted from the user
                            // file path plus the attachment file name.
                            if ("file".equals(msg.getType())) {
                                if (FileDownloadManager.getInstance().isDownloading(uniqueId)) {
                                    Logger.i("AKCoreService", "stopDownloadingFile");
                                    FileDownloadManager.getInstance().stopDownloadingFile(uniqueId);
                                } else {
                                    //仅仅清除文件当完成后
                                    Logger.i("AKCoreService", "deleteFile");
                                    AKFileUtils.deleteFile(AKFileUtils.getUserFilePath() + msg.getAttachment().getFilename());
                                }
                            }
                        }
                        // The broadcast and the file cleanup happen before the row is deleted,
                        // because they look the message up by unique ID. A result of 1 means one
                        // row was removed, and that decides which receipt status goes back.
                        int ret = MessageManager.getInstance().delMessageByUniqueId(uniqueId.trim());
                        Logger.i("AKCoreService", "delMessageByUniqueId ret:" + ret);
                        if (ret == 1) {
                            MessageManager.addHandlerIntoSender(new SendMsgDestroyReceiptHandler(remoteDestroyMsg, 0, 1, packetId));
                            SessionManager.getInstance().updateSessionUnreadCountReduceByDefault(msg.getWith(), msg.getTimestamp(), uniqueId);
                            EventBusUtils.sendEvent(new MessageEvent(msg, true));
                        } else {
                            Logger.i("AKCoreService", "new version remote destroy::not really");
                            MessageManager.addHandlerIntoSender(new SendMsgDestroyReceiptHandler(remoteDestroyMsg, 1, 1, packetId));
                        }
                    });

                } else if ("bulk_remote_destroy".equals(ctrltype)) {

                    Logger.i("AKCoreService", "receive bulk remote destroy command in single chat.");
                    String myJid = UserManager.getStrJid(ConnectionManager.getInstance().getConnection().getUser());
                    JSONTokener tokener = new JSONTokener(message.getBody());
                    String toJid = MessageManager.getStringProperty(message, "message.prop.to");
                    // With no "message.prop.to", the sender is treated as an old version and the
                    // list is destroyed in mode 0. When it names me, mode 1 is used. When it names
                    // someone else, nothing is deleted here and only a bulk receipt is sent.
                    if (toJid == null) {
                        Logger.w("AKCoreService", "BULK REMOTE DESTROY old version");
                        try {
                            org.json.JSONObject myObject = (org.json.JSONObject) tokener.nextValue();
                            JSONArray destroyMsgsIDList = myObject.getJSONArray("destroy_msgs_id_list_key");
                            MessageManager.addHandlerIntoRecver(new BulkRemoteDestroyHandler(destroyMsgsIDList, jid, 0, packetId));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (toJid.equals(myJid)) {
                            try {
                                org.json.JSONObject myObject = (org.json.JSONObject) tokener.nextValue();
                                JSONArray destroyMsgsIDList = myObject.getJSONArray("destroy_msgs_id_list_key");
                                MessageManager.addHandlerIntoRecver(new BulkRemoteDestroyHandler(destroyMsgsIDList, jid, 1, packetId));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Logger.w("AKCoreService", "BULK REMOTE DESTROY new version not me");
                            try {
                                org.json.JSONObject myObject = (org.json.JSONObject) tokener.nextValue();
                                // The receipt list starts with the peer jid, followed by the
                                // message IDs. For example, jid "a@h" with ids ["x","y"] gives
                                // ["a@h","x","y"].
                                ArrayList<String> uniqueIDs = new ArrayList<>();
                                uniqueIDs.add(jid);
                                JSONArray destroyMsgsIDList = myObject.getJSONArray("destroy_msgs_id_list_key");
                                for (int i = 0; i < destroyMsgsIDList.length(); i++) {
                                    uniqueIDs.add(destroyMsgsIDList.getString(i));
                                }
                                // A size above 1 means at least one message ID followed the jid,
                                // so an empty ID list sends no receipt. uniqueIDs.get(1) is the
                                // first message ID.
                                if (uniqueIDs.size() > 1) {
                                    MessageManager.addHandlerIntoSender(new BulkDestroyReceiptHandler(uniqueIDs, "bulk_destroy_type_session", 1, 1, "", uniqueIDs.get(1), packetId));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return;

                } else if ("jid_remote_destroy".equals(ctrltype)) {
                    // jid 的所有聊天内容删除
                    String destroyjid = message.getBody();
                    String fromHD = MessageManager.getResource(message);
                    String ts = MessageManager.getStringProperty(message, "message.prop.timestamp");
                    // Senders that give only a "yyyy-MM-dd HH:mm:ss" time string have it converted
                    // with DateUtils.str2Long. The result is turned back into a string so ts has
                    // one form downstream.
                    if (ts == null) {
                        String time = MessageManager.getStringProperty(message, "message.prop.time");
                        ts = DateUtils.str2Long(time, "yyyy-MM-dd HH:mm:ss") + "";
                    }

                    // Notifications for this jid are cleared right away on this thread. Deleting
                    // the history is queued after.
                    User user = UserManager.getInstance().getUserIncontacters(destroyjid);
                    if (user != null) {
                        NoticeManager.getInstance().clearIMMessageNotify(user);
                    }
                    NoticeManager.getInstance().delNoticeByWith(destroyjid);
                    Logger.i("AKCoreService", "receive jid remote destroy command  ,jid:" + destroyjid);
                    MessageManager.addHandlerIntoRecver(new RemoteDestroyJidHandler(destroyjid, fromHD, ts));
                    return;

                } else if ("screenshot".equals(ctrltype)) {
                    MessageManager.addHandlerIntoRecver(new RecvScreenShotMsgHandler(message, context,
                            chatMessage -> {
                                // The screenshot notice is saved and dispatched only when no
                                // message with the same unique ID exists, so a repeated stanza is
                                // not stored twice. Unstable chats use the separate unstable
                                // store.
                                long active_msg_num = MessageManager.getInstance().getMessageNumberByUniqueId(chatMessage.getUniqueId());
                                if (active_msg_num == 0) {
                                    long repeat = "unstable".equals(chatMessage.getChatType()) ?
                                            UnStableChatManager.getIntance().saveUnstableMessage(chatMessage) : MessageManager.getInstance().saveIMMessage(chatMessage);
                                    chatMessage.setId(repeat + EmptyStrings.getEmptyString());
                                    AKeyChatUtils.dispatchSingleMsg(jid, "unstable".equals(chatMessage.getChatType()), false);
                                    de.greenrobot.event.EventBus.getDefault().post(new MessageEvent(chatMessage, true, false));
                                }
                            }));
                } else if ("destroy_receipts".equals(ctrltype)) {
                    /*
                     * 发送端对发送端的焚毁消息回执。
                     *
                     * */
                    final String uniqueID = MessageManager.getStringProperty(message, "message.prop.id");
                    String chatType = MessageManager.getStringProperty(message, "message.prop.type.chat");
                    // Receipts that carry a non-empty "message.prop.type.chat" property are not
                    // handled by this listener.
                    if (chatType != null && !"".equals(chatType)) {
                        return;
                    }
                    Logger.i("AKCoreService", "receive message burn receipts command for message unique id:" + uniqueID);
                    MessageManager.addHandlerIntoRecver(() -> {
                        // The status is set to peer_destroyed and the message is read back before
                        // deletion, so the posted event carries the updated message. Deleting
                        // first would leave nothing to look up.
                        MessageManager.getInstance().updateReadStatusByUniqueId(uniqueID, "peer_destroyed");
                        ChatMessage msgBean = MessageManager.getInstance().getOneMessageByUniqueId(uniqueID);
                        de.greenrobot.event.EventBus.getDefault().post(new MessageEvent(msgBean, false, false));
                        MessageManager.getInstance().delMessageByUniqueId(uniqueID.trim());
                        SessionManager.getInstance().changeSessionWhenDelete(msgBean.getWith(), uniqueID);
                        EventBusUtils.sendEvent(new BurnAfterReadEvent(msgBean));
                    });
                    return;

                } else if ("remote_destroy_receipts".equals(ctrltype)) {
                    //接收端单个远程焚毁回执
                    final String uniqueID = message.getBody().trim();
                    Logger.i("AKCoreService", "receive message remote destroy receipts command for message unique id:" + uniqueID);
                    MessageManager.addHandlerIntoRecver(() -> {
                        ChatMessage msgBean = MessageManager.getInstance().getOneMessageByUniqueId(uniqueID);
                        MessageManager.getInstance().delMessageByUniqueId(uniqueID.trim());
                        SessionManager.getInstance().changeSessionWhenDelete(msgBean.getWith(), uniqueID);
                        EventBusUtils.sendEvent(new BurnAfterReadEvent(msgBean));
                    });
                    return;
                } else if ("bulk_remote_destroy_receipts".equals(ctrltype)) {
                    //批量焚毁多个消息的回执
                    Logger.i("AKCoreService", "receive bulk remote destroy receipt in single chat.");
                    JSONTokener tokener = new JSONTokener(message.getBody());
                    try {
                        org.json.JSONObject myObject = (org.json.JSONObject) tokener.nextValue();
                        JSONArray destroyMsgsIDList = myObject.getJSONArray("destroy_msgs_id_list_key");
                        MessageManager.addHandlerIntoSender(new DestroyReceiptHandler(destroyMsgsIDList, jid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;

                } else if ("room_remote_destroy_receipts".equals(ctrltype)) {
                    //群聊模式下的批量焚毁回执
                    Logger.i("AKCoreService", "receive room remote destroy receipt");
                    JSONTokener tokener = new JSONTokener(message.getBody());
                    try {
                        org.json.JSONObject myObject = (org.json.JSONObject) tokener.nextValue();
                        // The room comes from the "mucroom" field of the body.
                        String roomJid = myObject.getString("mucroom");
                        String ts = MessageManager.getStringProperty(message, "message.prop.timestamp");
                        if (ts == null) {
                            // Same fallback to the formatted time string as in jid remote destroy.
                            String time = MessageManager.getStringProperty(message, "message.prop.time");
                            ts = DateUtils.str2Long(time, "yyyy-MM-dd HH:mm:ss") + "";
                        }
                        MessageManager.addHandlerIntoSender(new SessionReadStatusHandler(roomJid, ts));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                } else if ("jid_destroy_all_receipts".equals(ctrltype)) {
                    Logger.i("AKCoreService", "receive jid all destroy");
                    // This runs on the sender queue, not the receive queue like the other
                    // receipts.
                    MessageManager.addHandlerIntoSender(() -> {
                        try {
                            String with = message.getBody().trim();
                            String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                            if (timestamp == null) {
                                String time = MessageManager.getStringProperty(message, "message.prop.time");
                                timestamp = DateUtils.str2Long(time, "yyyy-MM-dd HH:mm:ss") + "";
                            }
                            // ts stays -1 when the timestamp is not numeric, and the
                            // ChatEventLoaded event is still sent with -1.
                            long ts;
                            ts = -1;
                            try {
                                ts = Long.parseLong(timestamp);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String me = UserManager.getInstance().getUserMe().getJID();
                            SessionInfo session = SessionManager.getInstance().getAKSession(with);
                            if (session != null) {
                                //最后一条消息
                                ChatMessage lastMsg = MessageManager.getInstance().getLatestMessageInSession(with, true);
                                // The read status is updated in both branches before the session
                                // decides whether to pull.
                                MessageManager.getInstance().updateReadStatusByUser(with, me, "remote_destory_status", timestamp);//更新当用户是来源发送者的未读状态信息
                                // If the newest local message has the session's last seq number,
                                // or is a call, nothing is missing and the unread count is reduced
                                // locally. Otherwise the session is pulled from the server.
                                if (lastMsg != null && (lastMsg.getmSeqNO() == session.getLastMessageSeqNo() || "call".equals(lastMsg.getType()))) {
                                    //如果最后一条消息的seq与session的最后一条消息相同，或者是通话消息，那么不需要拉取消息了.
                                    SessionManager.getInstance().updateSessionUnreadCountReduce(with, 0, true, true);
                                } else {
                                    Logger.i("AKCoreService", "last seq:" + (lastMsg != null ? String.valueOf(lastMsg.getmSeqNO()) : "null") + " session seq:" + session.getLastMessageSeqNo());
                                    SessionManager.getInstance().pullOneSessionFromServerByWith(with);
                                }
                            } else {
                                Logger.i("AKCoreService", "session is not exit");
                                MessageManager.getInstance().updateReadStatusByUser(with, me, "remote_destory_status", timestamp);//更新当用户是来源发送者的未读状态信息
                            }
                            EventBusUtils.sendEvent(new ChatEventLoaded(AppConfigManager.getInstance().getUsername(), ts));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    });
                    return;

                } else if ("read_receipts".equals(ctrltype)) {

                    final String destroyUniqueID = message.getBody();
                    String chatType = MessageManager.getStringProperty(message, "message.prop.type.chat");
                    // Same chat type filter as destroy receipts.
                    if (chatType != null && !"".equals(chatType)) {
                        return;
                    }

                    Logger.i("AKCoreService", "receive message read receipts command for message unique id:" + destroyUniqueID);
                    MessageManager.addHandlerIntoRecver(() -> {
                        ChatMessage recvMsg = MessageManager.getInstance().getOneMessageByUniqueId(destroyUniqueID);

                        if (recvMsg != null) { //normal message
                            String myJid = StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
                            // Messages whose with and from are both my own jid are my own cloud
                            // messages. They keep their read status and send no event.
                            if (myJid.equals(recvMsg.getWith()) && myJid.equals(recvMsg.getFrom())) {
                                Logger.w("AKCoreService","akey cloud msg do not need update read status");
                                return;
                            }
                            MessageManager.getInstance().updateReadStatusByUniqueId(destroyUniqueID, "peer_read");
                            recvMsg.setReadStatus("peer_read");
                            recvMsg.setStatus("success");
                        } else {
                            // A message missing from the regular store is looked up in the
                            // unstable store. If neither has it, no event is sent.
                            recvMsg = UnStableChatManager.getIntance().updateReadStatusByUniqueID(destroyUniqueID, "peer_read");
                            if (recvMsg == null) {
                                return;
                            }
                        }
                        EventBusUtils.sendEvent(new MessageEvent(recvMsg, false, false));
                    });
                    return;
                } else if ("recv_receipts".equals(ctrltype)) {
                    final String destroyUniqueID = message.getBody();
                    // fromHD stays empty for customer service jids and for jids without "/".
                    // Otherwise it holds the full jid, resource included.
                    String fromHD="";
                    if(MessageManager.getJid(message, true).contains("customerservice")){
                        fromHD="";
                    }else if(MessageManager.getJid(message, true).contains("/")){
                        fromHD=MessageManager.getJid(message, true);
                    }

                    Logger.d("AKCoreService", "receive message receive receipts command for message unique id:" + destroyUniqueID+"&&:"+fromHD);

                    String finalFromHD = fromHD;
                    MessageManager.addHandlerIntoRecver(() -> {
                        ChatMessage recvMsg = MessageManager.getInstance().getOneMessageByUniqueId(destroyUniqueID);

                        if (recvMsg != null) {
                            String myJid = StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
                            if (myJid.equals(recvMsg.getWith()) && myJid.equals(recvMsg.getFrom())) {
                                Logger.w("AKCoreService","akey cloud msg do not need update read status");
                                return;
                            }
                            MessageManager.getInstance().updateReadStatusAndFromHDByUniqueId(destroyUniqueID, "success","peer_received", finalFromHD);
                            recvMsg.setReadStatus("peer_received");
                            recvMsg.setStatus("success");
                        } else {
                            // Same fallback as read receipts. For unstable messages it also
                            // records the receive time, keyed by unique ID.
                            recvMsg = UnStableChatManager.getIntance().updateReadStatusByUniqueID(destroyUniqueID, "peer_received");
                            if (recvMsg == null) {
                                return;
                            }
                            String attr = MessageManager.getStringProperty(message, "message.prop.chattype");
                            if ("unstable".equals(attr)) {
                                recvMsg.setpPrivacy(true);
                            }
                            UnStableChatManager.getIntance().getRecvTimes().put(destroyUniqueID, DateUtils.getCurDateLong());
                        }
                        EventBusUtils.sendEvent(new MessageEvent(recvMsg, false, false));
                    });
                    return;
                } else if (CtrlMessage.isAttachmentMsg(ctrltype)) {
                    task = new RecvFileMsgHandler(context, message, msg -> {
                        long repeat = -1;
                        if ("single".equals(msg.getChatType()) || "channel".equals(msg.getChatType())) {
                            // While an unstable chat with this peer is active and a message has
                            // already passed in it (last active time not 0), a regular single or
                            // channel message is dropped. Before that point it is still saved,
                            // without touching the session.
                            if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), jid)) {
                                if (UnStableChatManager.getIntance().getmLastActiveMsgTime() != 0) {
                                    Logger.e("AKCoreService", "a single message coming to a unstable chat with same from and to::" + message.getStanzaId() + "time::" + UnStableChatManager.getIntance().getmLastActiveMsgTime());
                                    return;
                                }
                                repeat = MessageManager.getInstance().saveIMMessageWithoutSession(msg);
                                Logger.i("AKCoreService", "message is single RECEIVE when unstable have not been accepted::" + msg.getId());
                            } else {
                                repeat = MessageManager.getInstance().saveIMMessageWithoutSession(msg);
                                Logger.i("AKCoreService", "message is single RECEIVE::" + msg.getId());
                            }

                        } else if ("unstable".equals(msg.getChatType())) {

                            String seesionID = MessageManager.getStringProperty(message, "message.prop.unstable.sessionid");
                            String currenSessionID = UnStableChatManager.getIntance().getmActiveUnstableChatID();
                            // An unstable message whose session ID is missing or differs from the
                            // active one is dropped when it names some other session. With no
                            // session ID it is kept only while an unstable chat with this peer is
                            // active. That first message resets the heart count and stamps the
                            // last active time. When both IDs match, it is simply saved.
                            if (currenSessionID == null || seesionID == null || !currenSessionID.equals(seesionID)) {
                                if (seesionID != null || !UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), jid)) {
                                    Logger.e("AKCoreService", "coming message is not for current session::" + message.getStanzaId());
                                    return;
                                }
                                repeat = UnStableChatManager.getIntance().saveUnstableMessage(msg);
                                UnStableChatManager.getIntance().setRecvHeartCount(0);
                                UnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                            } else {
                                repeat = UnStableChatManager.getIntance().saveUnstableMessage(msg);
                            }
                        }
                        // repeat stays -1 for chat types other than single, channel and unstable.
                        msg.setId(EmptyStrings.getEmptyString() + repeat);
                        if ("channel".equals(msg.getChatType())) {
                            AKeyChatUtils.dispatchChannelMsg(jid, true);
                        } else {
                            AKeyChatUtils.dispatchSingleMsg(jid, "unstable".equals(msg.getChatType()), true);
                        }

                        EventBusUtils.sendEvent(new MessageEvent(msg, true, false));
                        // A receive receipt goes back only for customer service peers, when the
                        // privacy receive and read switch is on, or in unstable chats.
                        if (msg.getWith().contains("customerservice") || AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch() || "unstable".equals(msg.getChatType())) {
                            MessageManager.addHandlerIntoRecver(new MessageRecvReceiptsHandler(msg));
                        }
                    });
                } else if ("card".equals(ctrltype)) {
                    task = createReceiveTask(message, jid);
                } else if ("muc_confirm_receipts".equals(ctrltype)) {
                    task = MessageManager.generateMucConfirmHandler(message,jid);
                } else {
                    // Unknown control types are logged and dropped without queuing anything.
                    Logger.i("AKCoreService", "recv single unknown ctrl message: " + ctrltype);
                    return;
                }

            }
            // A null task is skipped.
            if(task!=null) {
                MessageManager.addHandlerIntoRecver(task);
            }

            Logger.i("AKCoreService", "chat message listener out");
        }
    };


}
