package ak.im.service;

import ak.event.BurnAfterReadEvent;
import ak.event.GlobalRefreshEvent;
import ak.event.GroupOwnerReplyEvent;
import ak.event.MessageEvent;
import ak.event.NoticeCountEvent;
import app.im.AppContext;
import app.im.R;
import app.im.Constants;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupRequest;
import app.im.module.MessageMeta;
import app.im.module.MessageStateHolder;
import app.im.module.Notice;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;
import app.utils.BitmapUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.MessageReliabilityWorker;
import ak.messaging.SendRecvRecpHandler;
import app.smack.ReceivedReceiptExtension;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import de.greenrobot.event.EventBus;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jxmpp.jid.Jid;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {
    public static long lastActiveTime2 = 0L;
    public static final String imRightAction = "asimCoreService.imright.action_" + Constants.pid;
    public static final String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.pid;
    long lastActiveTime = 0;

    private Context context;
    private Handler handler = null;

    private boolean connected = false;
    private boolean cancelUnstable = false;

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    //MessageStore
    private MessageReliabilityWorker messageStore = null;
    private MessageStateHolder chatSessionStore = new MessageStateHolder();

    StanzaFilter notReceiptFilter = (stanza) -> {
        // Out receipts and no extension request and heart beat message.
        boolean accept;
        if (stanza instanceof Message || stanza instanceof Presence) {
            // Accept the message or presence
            String type = (String) JivePropertiesManager.getProperty(stanza, "message.prop.sys.msgtype");
            if (!(stanza instanceof Message)) {
                accept = true;
            } else {
                accept = ((stanza.getExtension("request", "http://messenger.example/protocol/xmpp/extend/server-receipts") == null)
                        && !("unstablechat_heart".equals(type)));
            }
        } else {
            accept = false;
        }
        return accept;
    };
    StanzaFilter messageOrPresenceFilter = (stanza) -> stanza instanceof Message
            || stanza instanceof Presence;
    StanzaFilter normalMessageFilter = (stanza) -> {
        boolean accept = false;
        if (stanza != null && stanza instanceof Message) {
            Message.Type type = ((Message) stanza).getType();
            accept = (type == null || type == Message.Type.normal);
        }
        return accept;
    };

    StanzaFilter mucStatusFilter = (stanza) -> {
        boolean accept = false;
        if (stanza instanceof Message) {
            Jid from = ((Message) stanza).getFrom();
            if (from != null) {
                String strJid = UserManager.getStrJid(from);
                accept = strJid.startsWith("mucmessagestatus") ||
                        strJid.startsWith("gremotedestroy");
            }
        }
        return accept;
    };

    StanzaListener burnReceiptListener = (stanza) -> {
        Message message = (Message) stanza;
        String type = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
        if (type != null) {
            String body = message.getBody();
            JSONObject json = JSONObject.parseObject(body);
            String mucRoom = json.getString("mucroom");

            if (!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(mucRoom)) {
                Logger.w("AKCoreService", "group is not exit,ignore this msg");
                return;
            }
            JSONArray ids = null;
            try {
                ids = json.getJSONArray("messageid");
            } catch (Exception e) {
                Logger.w("AKCoreService", "parse json failed");
                ids = new JSONArray();
                ids.add(json.getString("messageid"));
            }
            if (ids != null && ids.size() > 0) {
                String status = null;
                if (type.equals("muc_someone_read_receipts")) {
                    status = "someone_read";
                } else if (type.equals("muc_someone_destroy_receipts")) {
                    status = "someone_destroyed";
                } else if (type.equals("muc_someone_destroyed_receipts")) {
                    status = "someone_remote_destroyed";
                } else if (type.equals("muc_all_read_receipts")) {
                    status = "all_read";
                } else if (type.equals("muc_all_destroy_receipts")) {
                    status = "all_destroyed";
                } else if (type.equals("muc_all_destroyed_receipts")) {
                    status = "all_remote_destroyed";
                } else {
                    Logger.w("AKCoreService", "invalide receipt ignore,type:" + type);
                    return;
                }
                Logger.i("AKCoreService", "recv group message someone burn receipts command for message body:" + body + ",type:" + type);
                final String finalStatus = status;
                final JSONArray finalIds = ids;
                MessageManager.addHandlerIntoRecver(() -> {
                    //for avoid fresh the UI too many times.
                    boolean needRefreshChatActivity = (finalIds.size() >= 20) ? true : false;
                    String sessionId = null;
                    for (int i = 0; i < finalIds.size(); i++) {
                        String messageId = finalIds.getString(i);
                        MessageManager.getInstance().updateReadStatusByUniqueId(messageId, finalStatus, "group");
                        ChatMessage chatMessage = null;
                        if (!needRefreshChatActivity) {
                            chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(messageId);
                            if (chatMessage != null) {
                                sessionId = chatMessage.getWith();
                                if ("all_destroyed".equals(finalStatus) || "muc_all_destroyed_receipts".equals(finalStatus)) {
                                    MessageManager.getInstance().hideMessageByUniqueId(messageId);
                                    SessionManager.getInstance().changeSessionWhenDelete(chatMessage.getWith(), messageId);
                                    EventBus.getDefault().post(new BurnAfterReadEvent(chatMessage));
                                } else {
                                    EventBus.getDefault().post(new MessageEvent(chatMessage, false, false));
                                }
                            } else {
                                Logger.w("AKCoreService", "message is null need not to refresh ui: " + messageId);
                            }
                        }
                    }
                    if (needRefreshChatActivity) {
                        EventBus.getDefault().post(new GlobalRefreshEvent(sessionId, "group"));
                    }
                });
            } else {
                Logger.w("AKCoreService", "empty ids,ignore");
            }
        }
    };
    //<editor-fold desc="handle group message with in band cmd">
    StanzaFilter mucRoomControlFilter = (stanza) -> {
        boolean accept = false;
        if (stanza instanceof Message) {
            String type = MessageManager.getStringProperty(((Message) stanza), "message.prop.ctrl.msgtype");
            if (type != null) {
                type = type.trim();
                accept = (("mucroom_request".equals(type)) ? true
                        : ("mucroom_reply".equals(type)) ? true
                        : ("mucroomowner_reply".equals(type)));
            }
        }
        return accept;
    };
    StanzaFilter acceptAllFilter = (stanza) -> true;

    StanzaListener delayPingListener = (stanza) -> {
        AppConfigManager.getInstance().setDelayPing(30L);
    };
    // End for handle group message with in band cmd</editor-fold>

    StanzaListener groupEventListener = (stanza) -> {
        Message message = (Message) stanza;
        String type = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
        if (type != null) {
            type = type.trim();
            JSONObject json = JSONObject.parseObject(message.getBody());
            String simpleName = json.getString("mucroomname");
            String msgtime = MessageManager.getStringProperty(message, "message.prop.timestamp");
            long ts = -1;
            if (msgtime != null && msgtime.length() > 4) {
                ts = Long.parseLong(msgtime);
            }
            if ("mucroom_request".equals(type)) {
                if (!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(simpleName)) {
                    Logger.w("AKCoreService", "group is not exit,ignore this group-event-msg，+" + simpleName);
                    return;
                }
                String requester = json.getString("requester");
                String reason = json.getString("reason");
                final String direction = json.getString("direction");
                final String mucRoom = simpleName;
                MessageManager.addHandlerIntoRecver(() -> {
                    User u = UserManager.getInstance().getUserInfoByName(requester, false, false);
                    if (u == null) {
                        u = UserManager.getInstance().getOneStrangerFormServer(requester);
                        UserManager.getInstance().addOneStrangerIntoRam(u);
                    }
                    Logger.i("AKCoreService", "receive one request from:" + requester + ",reason:" + reason);
                    GroupRequest requestEvent = new GroupRequest(mucRoom, requester, reason, direction);
                    Group g = GroupManager.getInstance().getGroupbySimplename(requestEvent.getmSimpleName());
                    NoticeManager.getInstance().newGroupRequestNotice2(g, requestEvent.getmRequester(), requestEvent.getmReason());
                    NoticeManager.getInstance().dispatchNewGroupRequest2(g, u.getDisplayName());
                    EventBusUtils.sendEvent(new NoticeCountEvent());
                });

            } else if ("mucroom_reply".equals(type)) {
                String reply = json.getString("reply");
                String requester = json.getString("requester");
                final long innerTs = ts;
                MessageManager.addHandlerIntoRecver(() -> {
                    Logger.i("AKCoreService", "recv one reply from:" + simpleName + ",reason:" + reply);
                    if ("ignore".equals(reply)) {
                        Logger.w("AKCoreService", "server must be kidding app");
                        return;
                    }
                    Group g = GroupManager.getInstance().getGroupbySimplename(simpleName);
                    String groupName = StringUtils2.generateGroupNameBySimpleName(simpleName);
                    if (g != null) {
                        if (g.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                            //i am owner or mgr not need to genen notice
                            List<Notice> notices =
                                    NoticeManager.getInstance().getNoticesByWithSrcAndStatus(g.getName(),
                                            requester,
                                            "wait_handle");
                            for (Notice n : notices) {
                                if (g.isMemberInGroup(requester)) {
                                    if ("allow".equals(reply)) {
                                        NoticeManager.getInstance().updateStatusById(n.getId(), "allow_join_group_2");
                                    }
                                } else {
                                    if ("reject".equals(reply)) {
                                        NoticeManager.getInstance().updateStatusById(n.getId(), "reject_join_group_2");
                                    }
                                }
                            }
                            AppContext.sendRefreshNoticeBroadcast();
                            Logger.w("AKCoreService", "group owner/mgr is me do not generate this tips");
                        } else {
                            Logger.w("AKCoreService", "had join this group");
                            String tips = String.format(getString(R.string.you_had_join_group),
                                    StringUtils2.generateGroupMemberNicknameExceptForMe(groupName));
                            long rightTime = DateUtils.getRightTime();
                            NoticeManager.getInstance().updateStatusByWithAndSrc(groupName, requester,
                                    "group_request_notify_1", "allow_join_group_1",
                                    "wait_reply");
                            MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(g.getOwner()), groupName,
                                    "group", "recv_message", rightTime, tips, false);
                            NoticeManager.getInstance().dispatchNewGroupRequest1(g, g.getUserByName(g.getOwner()).getDisplayName(),
                                    reply);
                        }
                    } else {
                        if ("reject".equals(reply)) {
                            NoticeManager.getInstance().updateStatusByWithAndSrc(groupName,
                                    requester, "group_request_notify_1",
                                    "reject_join_group_1");
                            AppContext.sendRefreshNoticeBroadcast();
                            String groupOwnerNickname = json.getString("ownernickname");
                            String groupOwnerUsername = json.getString("ownerjid");
                            User inner = UserManager.getInstance().getContacterByUserName(groupOwnerUsername.split("@")[0]);
                            if (inner != null) {
                                groupOwnerNickname = inner.getDisplayName();
                            }
                            String nickName = json.getString("subject");
                            String desc = json.getString("description");
                            JSONObject descObject = JSONObject.parseObject(desc);
                            String avatarUrl = descObject.getString("avatarUrl");
                            Group dummy = new Group();
                            Logger.i("AKCoreService", "avatar url:" + avatarUrl);
                            if (avatarUrl != null && avatarUrl.length() > 4) {
                                dummy.setHeadImg(BitmapUtils.getBitmapFromUrl(avatarUrl, 5000));
                            }
                            dummy.setNickName(nickName);
                            NoticeManager.getInstance().dispatchNewGroupRequest1(dummy, groupOwnerNickname, reply);
                            Logger.w("AKCoreService", "reject you join group");
                            return;
                        }
                        int ret = GroupManager.getInstance().startSyncGroupList();
                        if (ret != 0) {
                            Logger.w("AKCoreService", "some guy invite me into a group but some error happened");
                            return;
                        }
                        //add group
                        String name = StringUtils2.generateGroupNameBySimpleName(simpleName);
                        g = GroupManager.getInstance().getGroupbySimplename(name.split("@")[0]);
                        if (g == null) {
                            Logger.w("AKCoreService", "group:" + name + " not in groups");
                            return;
                        }
                        NoticeManager.getInstance().dispatchNewGroupRequest1(g, g.getUserByName(g.getOwner()).getDisplayName(),
                                reply);
                        AppContext.sendRefreshGroupListBrocast();
                        MultiUserChat muc = GroupManager.getInstance().getMUC(groupName);
                        try {
                            if (innerTs != -1) {
                                GroupManager.getInstance().joinWithSince(muc, new Date(innerTs));
                            } else {
                                GroupManager.getInstance().joinWithoutHistory(muc);
                            }
                        } catch (XMPPException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        g.setJoined(true);
                        String tips = String.format(getString(R.string.you_had_join_group),
                                StringUtils2.generateGroupMemberNicknameExceptForMe(groupName));
                        long rightTime = DateUtils.getRightTime();
                        MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(g.getOwner()), groupName,
                                "group", "recv_message", rightTime, tips, false);
                        Logger.i("AKCoreService", "group name:" + groupName + ",requester:" + requester);
                        NoticeManager.getInstance().updateStatusByWithAndSrc(groupName, requester,
                                "group_request_notify_1", "allow_join_group_1",
                                "wait_reply");
                        AppContext.sendRefreshNoticeBroadcast();
                    }
                });
            } else if ("mucroomowner_reply".equals(type)) {
                String requesterUsername = null;
                String reply = json.getString("reply");
                String simpleGroupName = json.getString("mucroomname");
                requesterUsername = json.getString("requester_username");
                if (TextUtils.isEmpty(simpleGroupName)) {
                    Logger.w("AKCoreService", "simpleGroupName is null.");
                    return;
                }
                Group g = GroupManager.getInstance().getGroupbySimplename(simpleGroupName);
                if (g == null) {
                    Logger.w("AKCoreService", "group is null.");
                    return;
                }
                final String name = g.getName();
                if (TextUtils.isEmpty(requesterUsername)) {
                    Logger.w("AKCoreService", "requester's name is null.");
                    return;
                }
                final String innerRequesterUsername = requesterUsername;
                final String finalSimpleName = simpleGroupName;
                final String finalReply = reply;
                MessageManager.addHandlerIntoRecver(() -> {
                    List<Notice> notices =
                            NoticeManager.getInstance().getNoticesByWithSrcAndStatus(name,
                                    innerRequesterUsername,
                                    "wait_handle");
                    if (notices == null || notices.size() == 0) {
                        Logger.w("AKCoreService", "do not find such notices.");
                        return;
                    }
                    int size = notices.size();
                    Notice notice;
                    for (int i = 0; i < size; i++) {
                        notice = notices.get(i);
                        if ("allow".equals(finalReply)) {
                            NoticeManager.getInstance().updateStatusById(notice.getId(), "allow_join_group_2");
                        } else if ("reject".equals(finalReply)) {
                            NoticeManager.getInstance().updateStatusById(notice.getId(), "reject_join_group_2");
                        }
                    }
                    EventBus.getDefault().post(new GroupOwnerReplyEvent(finalSimpleName, innerRequesterUsername, finalReply));
                });
            }
        }
    };

    //receiver region
    StanzaListener receiptListener = (stanza) -> {

        ReceivedReceiptExtension missDreceipt = (ReceivedReceiptExtension) stanza
                .getExtension("received", "http://messenger.example/protocol/xmpp/extend/server-receipts");
        //receive the retry message receipt.
        if (missDreceipt != null) {
            MessageMeta messageMeta = new MessageMeta(stanza);
            messageMeta.setMessageID(missDreceipt.getId());
            messageMeta.setMessageType(missDreceipt.getType());
            messageMeta.setTimestamp(missDreceipt.getTimestamp());
            messageStore.addMessage(messageMeta);
        } else {
            DeliveryReceipt received =
                    (DeliveryReceipt) stanza.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
            if (received == null && ConnectionManager.getInstance().isEffective()) {//do message Reliability
                MessageManager.addHandlerIntoSender(new SendRecvRecpHandler(stanza.getStanzaId()));
            }
        }
    };


    private boolean reconnecting = false;
}
