/*
 * Runs the client side of an XMPP messaging session as an Android service. It registers Smack
 * stanza filters and listeners on the ConnectionManager connection, decodes each incoming chat,
 * group, receipt, destroy, presence and sync stanza, and turns most of them into Executable work
 * passed to MessageManager's receive or send side. A BroadcastReceiver and the EventBus handlers
 * turn app requests such as sending, destroying, receipts, login and stopping into the same kind
 * of work. Login runs on one ConfigHolder worker guarded by ConnectionManager's isDoLogin flag,
 * and goes login, then loginToServer, then checkLoginPreconditions, then startLoginProgress. Chat
 * listeners are added once per service, on "xmpp.connected" or "start_online", while the presence
 * listeners are added when local data has loaded. Unstable-chat state lives in UnStableChatManager
 * and is driven from the system-message branch of stanzaListener, the bound binder stub and two 30
 * s timeout threads.
 */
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
import app.im.sdk.manager.VipModelManager;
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
import ak.event.ChatEventLoaded;
import util.EmptyStrings;
import app.im.module.CtrlMessage;
import app.im.module.SessionInfo;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.FileDownloadManager;
import app.utils.AKeyChatUtils;
import ak.messaging.Executable;
import ak.messaging.RecvFileMsgHandler;
import ak.messaging.SessionReadStatusHandler;
import ak.messaging.RemoteDestroyJidHandler;
import ak.messaging.RecvScreenShotMsgHandler;
import ak.messaging.BulkRemoteDestroyHandler;
import ak.messaging.DestroyReceiptHandler;
import ak.messaging.BulkDestroyReceiptHandler;
import ak.messaging.SendMsgDestroyReceiptHandler;
import ak.messaging.MessageRecvReceiptsHandler;
import android.content.Intent;
import java.util.ArrayList;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;
import org.json.JSONTokener;
import ak.event.ChildChangedEvent;
import ak.event.GroupOwnerTransferredEvent;
import app.im.module.GroupMemberAliasExtension;
import ak.messaging.RecvCipherTextDestroyHandler;
import ak.messaging.SendUnStableChatCtrlMsgHandler;
import ak.messaging.GroupDestroyedHandler;
import ak.codec.Base64Codec;
import app.smack.MucRoomUpdateExtension;
import app.smack.MucUserItem;
import com.asim.protobuf.Akeychat;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.jiveproperties.packet.JivePropertiesExtension;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.pjsip.pjsua2.app.VoIpManager;
import ak.application.AKApplication;
import ak.event.ChatMessageEvent;
import ak.event.ContacterEvent;
import ak.event.FriendEvent;
import ak.messaging.RecvGroupFileMsgHandler;
import ak.messaging.GroupRemoteDestroyReceiptHandler;
import ak.messaging.JoinGroupHandler;
import ak.messaging.RecvSessionDestroyHandler;
import ak.messaging.RecvGroupCtrlMsgHandler;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.SyncManager;
import app.utils.FileUtils;
import app.smack.ChannelSubscribePresenceExtension;
import app.smack.SubscribedMessageExtension;
import app.smack.UnfollowChannelExtension;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import ak.event.GroupMemberLeftEvent;
import ak.event.GroupsChangedEvent;
import ak.event.OptionChangedEvent;
import ak.event.PublicInfoUpdatedEvent;
import ak.event.SessionChangedEvent;
import ak.event.UserChangedEvent;
import ak.messaging.GroupKickedHandler;
import app.im.module.GroupUser;
import com.google.protobuf.InvalidProtocolBufferException;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import ak.aidl.IUnStableCallService;
import ak.event.RefreshEvent2;
import ak.event.ToastEvents;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import ak.im.ui.activity.settings.ABKeySettingActivity;
import ak.messaging.BulkRemoteDestroyHandler2;
import ak.messaging.BurnReceiptHandler;
import ak.messaging.CipherDestroyReceiptHandler;
import ak.messaging.ConfigHolder;
import ak.messaging.DeleteSessionHandler;
import ak.messaging.GroupAvatarUploadHandler;
import ak.messaging.GroupBurnReceiptHandler;
import ak.messaging.GroupMessageReadReceiptsHandler;
import ak.messaging.GroupRemoteDestroyMessageHandler;
import ak.messaging.JidRemoteDestroyHandler;
import ak.messaging.MessageReadReceiptsHandler;
import ak.messaging.RawEncryptedMessageHandler;
import ak.messaging.RemoteDestroyMessageHandler;
import ak.messaging.SendRoomDestroyReceiptHandler;
import ak.messaging.UnstableMessageReadReceiptsHandler;
import android.content.BroadcastReceiver;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.widget.Toast;
import java.util.concurrent.atomic.AtomicReference;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import ak.event.DeleteChatMessageEvent;
import ak.event.DeleteSessionEvent;
import app.net.LogResultApi;
import app.net.RetryInterceptor;
import ak.rx.BaseObserver;
import app.im.module.LogResult;
import app.im.module.SessionDeleteExtension;
import app.im.module.SingleChatDeleteExtension;
import app.im.module.UnStableCallInfo;
import app.utils.HttpUrlTools;
import ak.messaging.SendLogFileHandler;
import app.smack.CleanUnreadExtension;
import app.smack.ClearAllMessageExtension;
import io.reactivex.schedulers.Schedulers;
import java.util.HashMap;
import java.util.Map;
import okhttp3.OkHttpClient;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import app.im.module.AKStrException;
import app.im.module.DiscoverException;
import app.im.module.ServerConfig;
import app.smack.LoginResult;
import com.alipay.android.phone.mrpc.core.HttpException;
import io.reactivex.Observable;
import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import javax.net.ssl.SSLHandshakeException;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import ak.db.DbFiles;
import ak.im.listener.ConnectedListener;
import ak.im.receiver.KeepLiveReceiver;
import app.im.sdk.manager.BadgeManager;
import app.utils.HeartbeatTimer;
import app.smack.AKLoginException;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import com.umeng.analytics.MobclickAgent;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;
import javax.security.auth.login.LoginException;
import org.jivesoftware.smack.SmackException;
import ak.event.ChatMessageSavedEvent;
import ak.event.EventMessage;
import ak.event.LocalDataLoadedEvent;
import ak.event.SendCardEvent;
import ak.event.ReportMessageEvent;
import ak.event.CleanUnreadEvent;
import ak.event.TypedEvent;
import ak.messaging.RecvGroupTextMsgHandler;
import ak.messaging.RecvTextMsgHandler;
import ak.messaging.RejoinAllGroupHandler;
import ak.messaging.SendFileMsgHandler;
import ak.messaging.SendGroupFileMsgHandler;
import ak.messaging.SendGroupTextMsgHandler;
import ak.messaging.SendPresenceHandler;
import ak.messaging.SendReportMessageHandler;
import ak.messaging.SendTextMsgHandler;
import ak.messaging.SentProgressListener;
import ak.event.BackgroundSwitchEvent;
import ak.event.EventFactory;
import ak.event.LoginRequestEvent;
import ak.event.SwitchOptionEvent;
import ak.event.UserAliasChangedEvent;
import android.util.SparseArray;
import com.alibaba.fastjson.JSON;
import ak.event.SendResult;

/**
 * Background service that holds the XMPP stanza listeners for group messages, room invites,
 * channel follow and unfollow, and friend subscription presences. Most work is pushed onto the
 * MessageManager receive and send queues instead of running in the listener callback.
 * It also turns XMPP stanzas into friend-request notices, channel unfollows and
 * timeouts for unstable chats. It reports results by broadcasts and EventBus events.
 * Sticky background service that drives XMPP login and reconnects, sends the unstable-chat control
 * messages and runs their 30 s timeouts, and on teardown either restarts itself or clears stored
 * account data.
 */
@SuppressWarnings("AlibabaAvoidCommentBehindStatement")
@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {
    /**
     * Set to the wall-clock time each time startLoginProgress passes its password and login-code
     * checks and is about to reconnect. It is static, so every instance of the service shares the
     * one value.
     */
    public static long lastActiveTime2 = 0L;
    /**
     * Broadcast on a connectivity change while the app has never logged in. The Constants.pid
     * suffix makes the action string depend on that value, and the receiver registered in onCreate
     * does not listen for it.
     */
    public static final String imRightAction = "asimCoreService.imright.action_" + Constants.pid;
    /**
     * Broadcast 3000 ms after a disconnect interrupts a login; coreServiceReceiver turns it into
     * an automatic login of type 3. Unlike imRightAction, the pid is appended with no underscore
     * between.
     */
    public static final String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.pid;
    long lastActiveTime = 0;

    /**
     * Set to this service in onCreate. The listeners, broadcast helpers and toast code read it, so
     * none of them may run before onCreate.
     */
    private Context context;
    /**
     * Created in onCreate, which for a service runs on the main thread, so posted work runs there.
     * asimCoreServicePostRunner uses it, and startUnstableChatCall starts its two timeout threads
     * only when it is non-null.
     */
    private Handler handler = null;

    private boolean connected = false;
    /**
     * Set when a delayed launch_unstablechat_cancle arrives. A LaunchUnstableChatThread checks it
     * after its 2 s sleep, drops its invite if it is set and clears it either way.
     */
    private boolean cancelUnstable = false;

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    //MessageStore
    private MessageReliabilityWorker messageStore = null;
    /**
     * Added as a packet interceptor in registerChatListeners, with notReceiptFilter choosing which
     * outgoing stanzas it sees.
     */
    private MessageStateHolder reliabilityInterceptor = new MessageStateHolder();

    /**
     * Used for reliabilityInterceptor on outgoing stanzas. Every presence is accepted; a message
     * is accepted only when it carries no server-receipt request extension and its system type is
     * not unstablechat_heart; any other stanza kind is rejected. Example: a message with sys
     * msgtype unstablechat_heart gives false, so heartbeats are left out.
     */
    StanzaFilter notReceiptFilter = (stanza) -> {
        // Out receipts and no extension request and heart beat message.
        boolean accept;
        if (stanza instanceof Message || stanza instanceof Presence) {
            // Accept the message or presence
            String type = (String) JivePropertiesManager.getProperty(stanza, "message.prop.sys.msgtype");
            if (!(stanza instanceof Message)) {
                accept = true;
            } else {
                accept = ((stanza.getExtension("request", "http://akey.im/protocol/xmpp/extend/server-receipts") == null)
                        && !("unstablechat_heart".equals(type)));
            }
        } else {
            accept = false;
        }
        return accept;
    };
    /**
     * Filter for receiptListener, so every message and presence, single or group, passes through
     * that listener.
     */
    StanzaFilter messageOrPresenceFilter = (stanza) -> stanza instanceof Message
            || stanza instanceof Presence;
    /**
     * Accepts messages whose type is normal or unset. stanzaListener depends on it for the system
     * and control stanzas that are neither chat nor groupchat; a null stanza gives false.
     */
    StanzaFilter normalMessageFilter = (stanza) -> {
        boolean accept = false;
        if (stanza != null && stanza instanceof Message) {
            Message.Type type = ((Message) stanza).getType();
            accept = (type == null || type == Message.Type.normal);
        }
        return accept;
    };

    /**
     * Chooses group status messages by the sender's JID text, not by a property: the string from
     * UserManager.getStrJid must start with mucmessagestatus or gremotedestroy. A message with no
     * from is rejected.
     */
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

    /**
     * Handles group read and destroy receipts. The body is JSON holding mucroom and messageid, and
     * the ctrl msgtype property picks one of six status strings. Messages without that property
     * are ignored entirely, and a group that GroupManager does not hold is dropped before parsing
     * ids.
     */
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
                // getJSONArray fails when messageid is a single string, as for a receipt about one
                // message; the catch then wraps that string in a one-element array so both forms
                // go down the same path.
                ids = json.getJSONArray("messageid");
            } catch (Exception e) {
                Logger.w("AKCoreService", "parse json failed");
                ids = new JSONArray();
                ids.add(json.getString("messageid"));
            }
            if (ids != null && ids.size() > 0) {
                String status = null;
                // Each of the six receipt types maps to the status written into the message rows;
                // an unknown type returns before anything is queued.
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
                // The per-message work runs later through addHandlerIntoRecver, so the listener
                // callback returns after parsing.
                MessageManager.addHandlerIntoRecver(() -> {
                    //for avoid fresh the UI too many times.
                    boolean needRefreshChatActivity = (finalIds.size() >= 20) ? true : false;
                    // Assigned only in the per-message mode, so the GlobalRefreshEvent of batch
                    // mode carries a null session id together with the "group" type.
                    String sessionId = null;
                    for (int i = 0; i < finalIds.size(); i++) {
                        String messageId = finalIds.getString(i);
                        // The status is written before the message is loaded, so the event below
                        // carries the new status.
                        MessageManager.getInstance().updateReadStatusByUniqueId(messageId, finalStatus, "group");
                        ChatMessage chatMessage = null;
                        if (!needRefreshChatActivity) {
                            chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(messageId);
                            if (chatMessage != null) {
                                sessionId = chatMessage.getWith();
                                // For the two all-destroyed statuses the message is hidden, the
                                // session's last-message view is adjusted and a BurnAfterReadEvent
                                // is posted; every other status only posts a MessageEvent for a
                                // redraw.
                                if ("all_destroyed".equals(finalStatus) || "all_remote_destroyed".equals(finalStatus)) {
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
    /**
     * Accepts every stanza; used only for delayPingListener.
     */
    StanzaFilter acceptAllFilter = (stanza) -> true;

    /**
     * Because of acceptAllFilter, every incoming stanza of any kind sets the delay ping to 30
     * again.
     */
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
            // The timestamp property is used as the join-history start only when it is longer than
            // four characters; otherwise ts stays -1 and the room is joined without history.
            // Long.parseLong throws on any non-digit text.
            String msgtime = MessageManager.getStringProperty(message, "message.prop.timestamp");
            long ts = -1;
            if (msgtime != null && msgtime.length() > 4) {
                ts = Long.parseLong(msgtime);
            }
            if ("mucroom_request".equals(type)) {
                // A request for a group not in GroupManager is dropped before anything is queued.
                if (!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(simpleName)) {
                    Logger.w("AKCoreService", "group is not exit,ignore this group-event-msg，+" + simpleName);
                    return;
                }
                String requester = json.getString("requester");
                String reason = json.getString("reason");
                final String direction = json.getString("direction");
                final String mucRoom = simpleName;
                MessageManager.addHandlerIntoRecver(() -> {
                    // A requester unknown locally is fetched from the server and kept in memory as
                    // a stranger, because its display name is needed for the notice below.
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
                    // A reply of "ignore" is logged and dropped inside the queued work.
                    if ("ignore".equals(reply)) {
                        Logger.w("AKCoreService", "server must be kidding app");
                        return;
                    }
                    Group g = GroupManager.getInstance().getGroupbySimplename(simpleName);
                    // Full group name built from the simple name; it keys the notices and the tip
                    // message below.
                    String groupName = StringUtils2.generateGroupNameBySimpleName(simpleName);
                    if (g != null) {
                        if (g.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                            //i am owner or mgr not need to genen notice
                            List<Notice> notices =
                                    NoticeManager.getInstance().getNoticesByWithSrcAndStatus(g.getName(),
                                            requester,
                                            "wait_handle");
                            // Membership is checked again for each notice, though it does not
                            // change within the loop.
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
                            // Updates my group_request_notify_1 notice for this requester with
                            // allow_join_group_1 and wait_reply as the status arguments.
                            NoticeManager.getInstance().updateStatusByWithAndSrc(groupName, requester,
                                    "group_request_notify_1", "allow_join_group_1",
                                    "wait_reply");
                            MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(g.getOwner()), groupName,
                                    "group", "recv_message", rightTime, tips, false);
                            NoticeManager.getInstance().dispatchNewGroupRequest1(g, g.getUserByName(g.getOwner()).getDisplayName(),
                                    reply);
                        }
                    } else {
                        // The group is not known locally. A reject reply needs no join: the notice
                        // is marked reject_join_group_1 and a notification is shown using only
                        // fields from the reply JSON.
                        if ("reject".equals(reply)) {
                            NoticeManager.getInstance().updateStatusByWithAndSrc(groupName,
                                    requester, "group_request_notify_1",
                                    "reject_join_group_1");
                            AppContext.sendRefreshNoticeBroadcast();
                            String groupOwnerNickname = json.getString("ownernickname");
                            String groupOwnerUsername = json.getString("ownerjid");
                            // The owner nickname sent in the reply is replaced with the local
                            // contact's display name when the owner, looked up by the local part
                            // of ownerjid, is a contact.
                            User inner = UserManager.getInstance().getContacterByUserName(groupOwnerUsername.split("@")[0]);
                            if (inner != null) {
                                groupOwnerNickname = inner.getDisplayName();
                            }
                            String nickName = json.getString("subject");
                            String desc = json.getString("description");
                            // description is itself a JSON string; the avatar URL is read from
                            // inside it.
                            JSONObject descObject = JSONObject.parseObject(desc);
                            String avatarUrl = descObject.getString("avatarUrl");
                            // A Group object filled only with the avatar and nickname, because
                            // dispatchNewGroupRequest1 takes a Group and this group is not stored.
                            Group dummy = new Group();
                            Logger.i("AKCoreService", "avatar url:" + avatarUrl);
                            // A URL longer than four characters is fetched with 5000 as the second
                            // argument; a shorter or null one leaves the head image unset.
                            if (avatarUrl != null && avatarUrl.length() > 4) {
                                dummy.setHeadImg(BitmapUtils.getBitmapFromUrl(avatarUrl, 5000));
                            }
                            dummy.setNickName(nickName);
                            NoticeManager.getInstance().dispatchNewGroupRequest1(dummy, groupOwnerNickname, reply);
                            Logger.w("AKCoreService", "reject you join group");
                            return;
                        }
                        // An accept for a group not held locally: the group list is synced first.
                        // Any non-zero return ends the work, so neither a join nor a tip happens.
                        int ret = GroupManager.getInstance().startSyncGroupList();
                        if (ret != 0) {
                            Logger.w("AKCoreService", "some guy invite me into a group but some error happened");
                            return;
                        }
                        //add group
                        String name = StringUtils2.generateGroupNameBySimpleName(simpleName);
                        // The full name is split back to its local part to look the freshly synced
                        // group up.
                        g = GroupManager.getInstance().getGroupbySimplename(name.split("@")[0]);
                        if (g == null) {
                            Logger.w("AKCoreService", "group:" + name + " not in groups");
                            return;
                        }
                        NoticeManager.getInstance().dispatchNewGroupRequest1(g, g.getUserByName(g.getOwner()).getDisplayName(),
                                reply);
                        AppContext.sendRefreshGroupListBrocast();
                        // The room is joined with history from the reply's timestamp when one was
                        // parsed, or with no history when ts is -1.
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
                        // The group is marked joined even when the join call threw, because both
                        // catches only print the stack trace.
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
                // mucroomowner_reply is checked on the listener thread: an empty room name, an
                // unknown group or an empty requester ends here with only a log line.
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
                // The full group name, which is what the notices are stored under.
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
                    // With no waiting notice for this requester nothing is changed and no
                    // GroupOwnerReplyEvent is posted.
                    if (notices == null || notices.size() == 0) {
                        Logger.w("AKCoreService", "do not find such notices.");
                        return;
                    }
                    int size = notices.size();
                    Notice notice;
                    for (int i = 0; i < size; i++) {
                        notice = notices.get(i);
                        // Allow and reject map to allow_join_group_2 and reject_join_group_2; any
                        // other reply leaves the notices unchanged but still posts the event
                        // below.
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

        // A server-receipt "received" extension means the server has stored one of our stanzas.
        // Its id, type and timestamp become a MessageMeta handed to the reliability worker through
        // addMessage.
        ReceivedReceiptExtension missDreceipt = (ReceivedReceiptExtension) stanza
                .getExtension("received", "http://akey.im/protocol/xmpp/extend/server-receipts");
        //receive the retry message receipt.
        if (missDreceipt != null) {
            MessageMeta messageMeta = new MessageMeta(stanza);
            messageMeta.setMessageID(missDreceipt.getId());
            messageMeta.setMessageType(missDreceipt.getType());
            messageMeta.setTimestamp(missDreceipt.getTimestamp());
            messageStore.addMessage(messageMeta);
        } else {
            // No server receipt: a stanza without an XEP-0184 delivery receipt gets a receive
            // receipt sent back by id, but only while ConnectionManager reports the connection
            // effective.
            DeliveryReceipt received =
                    (DeliveryReceipt) stanza.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
            if (received == null && ConnectionManager.getInstance().isEffective()) {//do message Reliability
                MessageManager.addHandlerIntoSender(new SendRecvRecpHandler(stanza.getStanzaId()));
            }
        }
    };

    /**
     * Handles chat-type messages: copies of my own messages from my other devices, single-chat
     * content, and single-chat control messages for destroys, receipts, screenshots and
     * attachments. Each recognised kind ends as an Executable on the receive or send side; an
     * unknown control type is logged and dropped.
     */
    StanzaListener chatMessageListener = new StanzaListener() {

        @Override
        public void processStanza(Stanza packet) {
            Logger.i("AKCoreService", "chat message listener in");
            Logger.i("AKCoreService", "packet: " + packet + ", id: " + packet.getStanzaId());
            // Kept for the destroy receipts below, which echo the id of the stanza that asked for
            // the destroy.
            final String packetId = packet.getStanzaId();
            org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
            // The peer JID as MessageManager.getJid derives it from the message; all later
            // branches use this value as the chat partner.
            String jid = MessageManager.getJid(message, true);
            // A message with no body is ignored whatever its properties.
            if (TextUtils.isEmpty(message.getBody())) {
                Logger.i("AKCoreService", "chat message listener out");
                return;
            }
            String connectionJid= AppConfigManager.getInstance().getUsername();
            String type = MessageManager.getStringProperty(message, "message.prop.type");
            final String resource = MessageManager.getResource(message);
            final String ctrltype = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
            // The derived JID is mine. Only chat content or attachments from my own account are
            // recorded for multi-device sync; the listed destroy and receipt control types carry
            // on to the common handling; every other control type from myself is dropped.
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
                    // The reliability id is the chat partner and the content id joined with an
                    // underscore; for example with "bob@host" and "42" it becomes "bob@host_42".
                    String messageId = who + "_" + contentId;
                    messageMeta.setMessageID(messageId);
                    messageMeta.setTimestamp(ts);
                    // A missing seqNo property is stored as -1; Long.parseLong throws on any other
                    // non-numeric value.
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
                    // Uses the non-short-circuit | on booleans, which evaluates every equals but
                    // gives the same result as ||.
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
            Executable task = null;

            // Plain chat plus card, articles and webpage content all go through the normal
            // single-chat receive path.
            if ("message.prop.type.chat".equals(type) || "card".equals(ctrltype) || "articles".equals(ctrltype) || "webpage".equals(ctrltype)) {
                //单聊
                task = createReceiveTask(message, jid);
            } else {
                //不是单聊类型，是控制消息
                Logger.i("AKCoreService", "message is control message::" + ctrltype);
                // The body is either JSON with a messageid field or the bare unique id; a parse
                // failure is only printed and the raw body is used as the id.
                if ("remote_destroy".equals(ctrltype)) {
                    //接收端远程焚毁消息
                    /*
                     * 删除消息表的记录，
                     * 如果处于正在下载状态，还需要停止正在发生的下载任务。
                     *
                     * */
                    String uniqueID = message.getBody();
                    JSONObject uniqeJson = null;
                    try {
                        uniqeJson = JSONObject.parseObject(uniqueID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (uniqeJson!=null) {
                        uniqueID = uniqeJson.getString("messageid");
                    }
                    // A ChatMessage holding only the id, peer and sending device, used to build
                    // the destroy receipt whether or not the message exists here.
                    final ChatMessage remoteDestroyMsg = new ChatMessage();

                    remoteDestroyMsg.setUniqueId(uniqueID);
                    remoteDestroyMsg.setWith(MessageManager.getJid(message, true));
                    remoteDestroyMsg.setFromHD(MessageManager.getResource(message));
                    Logger.i("AKCoreService", "receive remote destroy command for message unique id,single chat:" + uniqueID);
                    final String uniqueId = uniqueID;
                    // The broadcast is sent even when the message is not found, in which case the
                    // extra holds null.
                    MessageManager.addHandlerIntoRecver(() -> {
                        ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
                        Intent intent = new Intent(Constants.recvDestroyMsgDelMsgAction);
                        intent.putExtra("message.prop.type.chat", msg);
                        AKCoreService.this.sendBroadcast(intent);
                        if (msg != null) {
                            // For a file message a running download is stopped; a finished one has
                            // its file deleted from the user file folder.
                            if ("file".equals(msg.getType())) {
                                if (FileDownloadManager.getInstance().isDownloading(uniqueId)) {
                                    Logger.i("AKCoreService", "stopDownloadingFile");
                                    FileDownloadManager.getInstance().stopDownloadingFile(uniqueId);
                                } else {
                                    //仅仅清除文件当完成后
                                    Logger.i("AKCoreService", "deleteFile");
                                    FileUtils.deleteFile(FileUtils.getUserFilePath() + msg.getAttachment().getFilename());
                                }
                            }
                        }
                        // The id is trimmed before the delete, so surrounding whitespace in the
                        // body does not prevent a match.
                        int ret = MessageManager.getInstance().delMessageByUniqueId(uniqueId.trim());
                        Logger.i("AKCoreService", "delMessageByUniqueId ret:" + ret);
                        // Exactly one deleted row sends the receipt with 0 as its second argument
                        // and lowers the session's unread count; any other result sends it with 1
                        // and changes nothing locally.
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
                    // My own JID from the connection, to tell whether the bulk destroy names me as
                    // its target.
                    String myJid = UserManager.getStrJid(ConnectionManager.getInstance().getConnection().getUser());
                    JSONTokener tokener = new JSONTokener(message.getBody());
                    String toJid = MessageManager.getStringProperty(message, "message.prop.to");
                    // Without a message.prop.to property the command is handled as the older form
                    // and the handler gets 0 as its third argument; a command addressed to me gets
                    // 1.
                    if (toJid == null) {
                        Logger.w("AKCoreService", "BULK REMOTE DESTROY old version");
                        try {
                            org.json.JSONObject myObject = (org.json.JSONObject) tokener.nextValue();
                            org.json.JSONArray destroyMsgsIDList = myObject.getJSONArray("destroy_msgs_id_list_key");
                            MessageManager.addHandlerIntoRecver(new BulkRemoteDestroyHandler(destroyMsgsIDList, jid, 0, packetId));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (toJid.equals(myJid)) {
                            try {
                                org.json.JSONObject myObject = (org.json.JSONObject) tokener.nextValue();
                                org.json.JSONArray destroyMsgsIDList = myObject.getJSONArray("destroy_msgs_id_list_key");
                                MessageManager.addHandlerIntoRecver(new BulkRemoteDestroyHandler(destroyMsgsIDList, jid, 1, packetId));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Logger.w("AKCoreService", "BULK REMOTE DESTROY new version not me");
                            try {
                                org.json.JSONObject myObject = (org.json.JSONObject) tokener.nextValue();
                                // The receipt list starts with the peer JID and then the ids, so
                                // index 1 is the first destroyed id. Example: ids [a, b] give
                                // [jid, a, b] with a passed as the first id; an empty id list
                                // leaves size 1 and sends nothing.
                                ArrayList<String> uniqueIDs = new ArrayList<>();
                                uniqueIDs.add(jid);
                                org.json.JSONArray destroyMsgsIDList = myObject.getJSONArray("destroy_msgs_id_list_key");
                                for (int i = 0; i < destroyMsgsIDList.length(); i++) {
                                    uniqueIDs.add(destroyMsgsIDList.getString(i));
                                }
                                if (uniqueIDs.size() > 1) {
                                    MessageManager.addHandlerIntoSender(new BulkDestroyReceiptHandler(uniqueIDs, "bulk_destroy_type_session", 1, 1, "", uniqueIDs.get(1), packetId));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // All bulk branches return here, so no task is queued by the common code
                    // below.
                    return;

                } else if ("jid_remote_destroy".equals(ctrltype)) {
                    // jid 的所有聊天内容删除
                    String destroyjid = message.getBody();
                    String fromHD = MessageManager.getResource(message);
                    String ts = MessageManager.getStringProperty(message, "message.prop.timestamp");
                    // Without a numeric timestamp property the text time is parsed with the
                    // pattern yyyy-MM-dd HH:mm:ss and the number turned back into a string.
                    if (ts == null) {
                        String time = MessageManager.getStringProperty(message, "message.prop.time");
                        ts = DateUtils.str2Long(time, "yyyy-MM-dd HH:mm:ss") + "";
                    }

                    // The notification for that contact and its notices are cleared on the
                    // listener thread, before the wipe itself is queued.
                    User user = UserManager.getInstance().getUserIncontacters(destroyjid);
                    if (user != null) {
                        NoticeManager.getInstance().clearIMMessageNotify(user);
                    }
                    NoticeManager.getInstance().delNoticeByWith(destroyjid);
                    Logger.i("AKCoreService", "receive jid remote destroy command  ,jid:" + destroyjid);
                    MessageManager.addHandlerIntoRecver(new RemoteDestroyJidHandler(destroyjid, fromHD, ts));
                    return;

                } else if ("screenshot".equals(ctrltype)) {
                    // The saved screenshot notice is stored only when no message with its unique
                    // id exists yet, so a repeated stanza does not add a second one.
                    MessageManager.addHandlerIntoRecver(new RecvScreenShotMsgHandler(message, context,
                            chatMessage -> {
                                long active_msg_num = MessageManager.getInstance().getMessageNumberByUniqueId(chatMessage.getUniqueId());
                                if (active_msg_num == 0) {
                                    // An unstable-chat notice goes to the unstable store, any
                                    // other to the normal message table; the returned row id
                                    // becomes the message id.
                                    long savedId = "unstable".equals(chatMessage.getChatType()) ?
                                            UnStableChatManager.getIntance().saveUnstableMessage(chatMessage) : MessageManager.getInstance().saveIMMessage(chatMessage);
                                    chatMessage.setId(savedId + EmptyStrings.getEmptyString());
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
                    // A non-empty chat-type property makes this listener leave the receipt alone.
                    if (chatType != null && !"".equals(chatType)) {
                        return;
                    }
                    Logger.i("AKCoreService", "receive message burn receipts command for message unique id:" + uniqueID);
                    // The MessageEvent is posted while the row still exists with status
                    // peer_destroyed; the row is deleted and the session updated after it.
                    MessageManager.addHandlerIntoRecver(() -> {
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
                        org.json.JSONArray destroyMsgsIDList = myObject.getJSONArray("destroy_msgs_id_list_key");
                        // The receipt for a bulk destroy goes to the send side with the id list
                        // parsed from destroy_msgs_id_list_key and the peer JID.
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
                        // The room comes from the mucroom field of the JSON body; the timestamp
                        // falls back to the text time as in the other destroy branches.
                        String roomJid = myObject.getString("mucroom");
                        String ts = MessageManager.getStringProperty(message, "message.prop.timestamp");
                        if (ts == null) {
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
                    // Queued on the send side; the body is the partner whose messages the peer
                    // wiped.
                    MessageManager.addHandlerIntoSender(() -> {
                        try {
                            String with = message.getBody().trim();
                            String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                            if (timestamp == null) {
                                String time = MessageManager.getStringProperty(message, "message.prop.time");
                                timestamp = DateUtils.str2Long(time, "yyyy-MM-dd HH:mm:ss") + "";
                            }
                            long ts;
                            // Stays -1 when the timestamp text is not a number; the exception is
                            // only printed.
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
                                // Messages in this chat sent by me are marked with
                                // remote_destory_status up to the given timestamp, whether or not
                                // a session exists.
                                MessageManager.getInstance().updateReadStatusByUser(with, me, "remote_destory_status", timestamp);//更新当用户是来源发送者的未读状态信息
                                // When the newest local message has the session's last sequence
                                // number, or is a call record, the local data is complete and only
                                // the unread count is reset; otherwise the session is fetched
                                // again from the server. Example: local seq 120 and session seq
                                // 125 lead to a pull.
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
                            // Posted with my username and the parsed timestamp, which is -1 when
                            // parsing failed.
                            EventBusUtils.sendEvent(new ChatEventLoaded(AppConfigManager.getInstance().getUsername(), ts));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    });
                    return;

                } else if ("read_receipts".equals(ctrltype)) {

                    // The body is the unique id of my message that the peer has read.
                    final String uniqueID = message.getBody();
                    // As for destroy_receipts, a non-empty chat-type property makes this listener
                    // leave the receipt alone.
                    String chatType = MessageManager.getStringProperty(message, "message.prop.type.chat");
                    if (chatType != null && !"".equals(chatType)) {
                        return;
                    }

                    Logger.i("AKCoreService", "receive message read receipts command for message unique id:" + uniqueID);
                    MessageManager.addHandlerIntoRecver(() -> {
                        ChatMessage recvMsg = MessageManager.getInstance().getOneMessageByUniqueId(uniqueID);

                        // A message found in the normal table is marked peer_read and success;
                        // when not found the unstable store is tried, and when absent there as
                        // well nothing is posted.
                        if (recvMsg != null) { //normal message
                            String myJid = StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
                            // A message whose partner and sender are both my own JID is a note to
                            // myself and keeps its read status.
                            if (myJid.equals(recvMsg.getWith()) && myJid.equals(recvMsg.getFrom())) {
                                Logger.w("AKCoreService","akey cloud msg do not need update read status");
                                return;
                            }
                            MessageManager.getInstance().updateReadStatusByUniqueId(uniqueID, "peer_read");
                            recvMsg.setReadStatus("peer_read");
                            recvMsg.setStatus("success");
                        } else {
                            recvMsg = UnStableChatManager.getIntance().updateReadStatusByUniqueID(uniqueID, "peer_read");
                            if (recvMsg == null) {
                                return;
                            }
                        }
                        EventBusUtils.sendEvent(new MessageEvent(recvMsg, false, false));
                    });
                    return;
                } else if ("recv_receipts".equals(ctrltype)) {
                    // The body is the unique id of my message that the peer has received.
                    final String uniqueID = message.getBody();
                    String fromHD="";
                    // fromHD stays empty for a customer-service peer or a peer JID without a
                    // resource; a JID with a resource is passed whole as the receiving device.
                    if(MessageManager.getJid(message, true).contains("customerservice")){
                        fromHD="";
                    }else if(MessageManager.getJid(message, true).contains("/")){
                        fromHD=MessageManager.getJid(message, true);
                    }

                    Logger.d("AKCoreService", "receive message receive receipts command for message unique id:" + uniqueID+"&&:"+fromHD);

                    String finalFromHD = fromHD;
                    MessageManager.addHandlerIntoRecver(() -> {
                        ChatMessage recvMsg = MessageManager.getInstance().getOneMessageByUniqueId(uniqueID);

                        if (recvMsg != null) {
                            String myJid = StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
                            if (myJid.equals(recvMsg.getWith()) && myJid.equals(recvMsg.getFrom())) {
                                Logger.w("AKCoreService","akey cloud msg do not need update read status");
                                return;
                            }
                            // The message is set to success and peer_received and the receiving
                            // device stored, all in one update.
                            MessageManager.getInstance().updateReadStatusAndFromHDByUniqueId(uniqueID, "success","peer_received", finalFromHD);
                            recvMsg.setReadStatus("peer_received");
                            recvMsg.setStatus("success");
                        } else {
                            // Unstable messages are updated in their own store; the privacy flag
                            // is set when the chattype property is unstable, and the time of
                            // receipt is kept in recvTimes under the message id.
                            recvMsg = UnStableChatManager.getIntance().updateReadStatusByUniqueID(uniqueID, "peer_received");
                            if (recvMsg == null) {
                                return;
                            }
                            String attr = MessageManager.getStringProperty(message, "message.prop.chattype");
                            if ("unstable".equals(attr)) {
                                recvMsg.setpPrivacy(true);
                            }
                            UnStableChatManager.getIntance().getRecvTimes().put(uniqueID, DateUtils.getCurDateLong());
                        }
                        EventBusUtils.sendEvent(new MessageEvent(recvMsg, false, false));
                    });
                    return;
                } else if (CtrlMessage.isAttachmentMsg(ctrltype)) {
                    // The file handler calls back with the parsed message, which is stored
                    // according to its chat type before the UI and notifications are told.
                    task = new RecvFileMsgHandler(context, message, msg -> {
                        long savedId = -1;
                        if ("single".equals(msg.getChatType()) || "channel".equals(msg.getChatType())) {
                            // A single or channel file from a peer who has an active unstable chat
                            // with me is dropped once that chat has seen traffic, a non-zero
                            // last-active time; before that it is saved normally.
                            if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), jid)) {
                                if (UnStableChatManager.getIntance().getmLastActiveMsgTime() != 0) {
                                    Logger.e("AKCoreService", "a single message coming to a unstable chat with same from and to::" + message.getStanzaId() + "time::" + UnStableChatManager.getIntance().getmLastActiveMsgTime());
                                    return;
                                }
                                savedId = MessageManager.getInstance().saveIMMessageWithoutSession(msg);
                                Logger.i("AKCoreService", "message is single RECEIVE when unstable have not been accepted::" + msg.getId());
                            } else {
                                savedId = MessageManager.getInstance().saveIMMessageWithoutSession(msg);
                                Logger.i("AKCoreService", "message is single RECEIVE::" + msg.getId());
                            }

                        } else if ("unstable".equals(msg.getChatType())) {

                            String seesionID = MessageManager.getStringProperty(message, "message.prop.unstable.sessionid");
                            String currenSessionID = UnStableChatManager.getIntance().getmActiveUnstableChatID();
                            // An unstable file is saved when its session id equals the active chat
                            // id. On a mismatch it is dropped if it carries its own session id or
                            // no unstable chat with this peer is active; a file with no session id
                            // during an active chat is saved and counted as traffic.
                            if (currenSessionID == null || seesionID == null || !currenSessionID.equals(seesionID)) {
                                if (seesionID != null || !UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), jid)) {
                                    Logger.e("AKCoreService", "coming message is not for current session::" + message.getStanzaId());
                                    return;
                                }
                                savedId = UnStableChatManager.getIntance().saveUnstableMessage(msg);
                                UnStableChatManager.getIntance().setRecvHeartCount(0);
                                UnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                            } else {
                                savedId = UnStableChatManager.getIntance().saveUnstableMessage(msg);
                            }
                        }
                        // savedId stays -1 for chat types other than single, channel and unstable.
                        msg.setId(EmptyStrings.getEmptyString() + savedId);
                        // Channel messages get the channel notification; single and unstable ones
                        // the single-chat one.
                        if ("channel".equals(msg.getChatType())) {
                            AKeyChatUtils.dispatchChannelMsg(jid, true);
                        } else {
                            AKeyChatUtils.dispatchSingleMsg(jid, "unstable".equals(msg.getChatType()), true);
                        }

                        EventBusUtils.sendEvent(new MessageEvent(msg, true, false));
                        // A receive receipt is sent for customer-service chats, for unstable
                        // chats, or for any chat when the receipts privacy switch is on.
                        if (msg.getWith().contains("customerservice") || AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch() || "unstable".equals(msg.getChatType())) {
                            MessageManager.addHandlerIntoRecver(new MessageRecvReceiptsHandler(msg));
                        }
                    });
                } else if ("card".equals(ctrltype)) {
                    task = createReceiveTask(message, jid);
                } else if ("muc_confirm_receipts".equals(ctrltype)) {
                    // The handler for muc_confirm_receipts is built by MessageManager from the
                    // message and peer JID.
                    task = MessageManager.generateMucConfirmHandler(message,jid);
                } else {
                    Logger.i("AKCoreService", "recv single unknown ctrl message: " + ctrltype);
                    return;
                }

            }
            // Only branches that set a task reach here; the others have queued their own work and
            // returned.
            if(task!=null) {
                MessageManager.addHandlerIntoRecver(task);
            }

            Logger.i("AKCoreService", "chat message listener out");
        }
    };

    private boolean unstableInviteReceived = false;

    /**
     * Started by startUnstableChatCall on its own thread, one per outgoing unstable-chat call, to
     * end an invite that is never answered.
     */
    class InviteResponseTimeoutTask implements Runnable {
        private String userJid;
        private String peerJid;
        private String chatId;
        public InviteResponseTimeoutTask(String userJid, String peerJid, String chatId) {
            this.userJid = userJid;
            this.peerJid = peerJid;
            this.chatId = chatId;
        }

        @Override
        public void run() {

            try {
                // An interrupt only prints the stack trace; the check below runs anyway, early.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The call is timed out only if this peer's chat is still the active one under the
            // same id, has not been accepted, and UnStableChatManager reports the invite response
            // as out of time. Clearing the active id lets a new chat start.
            if (UnStableChatManager.getIntance().hasActiveUnstableChat(userJid, peerJid)
                    && chatId.equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())
                    && !UnStableChatManager.getIntance().isAccpeted()
                    && UnStableChatManager.getIntance().isInviteResponseOutTime(chatId)) {
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                AKCoreService.this.akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
            } else {
                Logger.i("AKCoreService", "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }
        }
    }

    /**
     * Handles normal-type messages. A stanza with no body, the text "null" as body, or no sender
     * JID is a group or cipher control: ciphertext destroy, group destroy, room update or member
     * alias. Every other one is a system message: collect_log and unstable-chat control, handled
     * at once when not delayed and only flagged when delayed.
     */
    StanzaListener stanzaListener = stanza -> {
        String uid = null;
        Message message = (Message) stanza;
        if (stanza != null && message.getFrom() != null) {
            try {
                // getJid can throw StringIndexOutOfBoundsException for a sender it cannot split;
                // uid then stays null and the stanza takes the control branch.
                uid = MessageManager.getJid(message, true);
                Logger.i("AKCoreService", "server address :" + uid);
            } catch (StringIndexOutOfBoundsException e) {
                uid = null;
            }
        }

        if (stanza == null || message.getBody() == null || message.getBody().equals("null") || uid == null) {
            String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
            String msgType = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
            String msgTime = MessageManager.getStringProperty(message, "message.prop.time");
            // ciphertext_destroy needs only the stanza id and a timestamp; without a timestamp
            // property the text time is parsed.
            if ("ciphertext_destroy".equals(msgType)) {
                if (timestamp == null) {
                    timestamp = DateUtils.str2Long(msgTime, "yyyy-MM-dd HH:mm:ss") + "";
                }
                MessageManager.addHandlerIntoRecver(new RecvCipherTextDestroyHandler(message.getStanzaId(), timestamp, getApplicationContext()));
            } else {
                MUCUser mucUser = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");
                if (mucUser != null) {
                    // The MUC item is cast to MucUserItem; a missing item ends here.
                    MucUserItem m = (MucUserItem) mucUser.getItem();
                    if (m == null) {
                        Logger.w("AKCoreService", "item is null");
                        return;
                    }
                    String reason = m.getReason(); // 获取消息内容
                    try {
                        // The item's reason is a JSON object holding the reason code and the group
                        // subject.
                        JSONObject json = JSONObject.parseObject(reason);
                        String reasonStr = json.getString("reason");
                        long localGVersionCode = GroupManager.getInstance().getGroupListVersionCode();
                        // The remote group-list version from the item; parseLong throws
                        // NumberFormatException, which the fastjson catch below does not catch.
                        long remoteGVersionCode = Long.parseLong(m.getMucRoomListVersionCode());
                        Group g = GroupManager.getInstance().getGroupbySimplename(uid.split("@")[0]);
                        if (g != null) {
                            Logger.i("AKCoreService", "remote-v-c:" + remoteGVersionCode
                                    + ",local-v-c:" + localGVersionCode);
                        }
                        // A remote list version older than the local one is stale and dropped.
                        // Example: local 12 and remote 10 return here; equal or newer versions go
                        // on.
                        if (localGVersionCode > remoteGVersionCode) {
                            Logger.w("AKCoreService", "illegal version code,r-v-c:" + remoteGVersionCode
                                    + ",l-v-c:" + localGVersionCode);
                            return;
                        }
                        if ("destory".equals(reasonStr)) {
                            String actor = UserManager.getStrJid(m.getActor());
                            if (actor.startsWith(AppConfigManager.getInstance().getUsername())) {
                                reasonStr = "owner_destroy";
                            }
                            MessageManager.addHandlerIntoRecver(new GroupDestroyedHandler(uid, json.getString("subject"), reasonStr, remoteGVersionCode));
                        }
                    } catch (com.alibaba.fastjson.JSONException e) {
                        e.printStackTrace();
                    }
                    Logger.w("AKCoreService", "recv single unknown ctrl message");
                } else {
                    //这里检测群信息更新
                    try {
                        // Room updates carry JSON data with the simple group name and a Base64
                        // protobuf under protoinfo.
                        MucRoomUpdateExtension roomUpdate = (MucRoomUpdateExtension) message.getExtension("x", "http://jabber.org/protocol/muc#roomupdate");
                        if (roomUpdate != null) {
                            org.json.JSONObject o = roomUpdate.getRoomInfo().getRoomData();
                            String name = o.getString("name");
                            String proto = null;
                            try {
                                proto = o.getString("protoinfo");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // parseFrom throws on malformed data; the surrounding catch logs the
                            // whole stanza and drops it.
                            final Akeychat.MucRoomUpdatePresenceMessage presence = Akeychat.MucRoomUpdatePresenceMessage.parseFrom(Base64Codec.decode(proto));
                            final Group g = GroupManager.getInstance().getGroupbySimplename(name);
                            if (g == null) {
                                Logger.w("AKCoreService", "g is null");
                                return;
                            }
                            // A delayed copy is not applied to the group. It only creates an
                            // owner-transfer tip, and only when the new owner is me and differs
                            // from the sender, who is taken as the old owner.
                            JivePropertiesExtension offlineExt = (JivePropertiesExtension) message.getExtension("x", "jabber:x:delay");
                            if (offlineExt != null) {
                                Logger.w("AKCoreService", "is off-line message,ignore.Generate tips if it's transfer-Owner-operation to myself.");
                                String myName = AppConfigManager.getInstance().getUsername();
                                String oldOwner = g.getUserByName(MessageManager.getJid(stanza, false).split("@")[0]).getName();
                                if (presence.hasOwner()) {
                                    String newOwner = presence.getOwner();
                                    if (!newOwner.equals(oldOwner) && myName.equals(newOwner) && !myName.equals(oldOwner)) {
                                        GroupManager.getInstance().generateTransferGroupOnwerTipsMessage(oldOwner, g);
                                    }

                                    Logger.i("AKCoreService","transfer-owner-off-line msg：oldOwner:"+oldOwner+",newOwner:"+newOwner+",myName:"+myName);
                                }
                                return;
                            }
                            final String remoteResource = presence.getResource();
                            if (!g.isOwner(AppConfigManager.getInstance().getUsername()) ||
                                    !AppConfigManager.getInstance().getResource().equals(remoteResource)) {
                                MessageManager.addHandlerIntoRecver(new Executable() {
                                    @Override
                                    public void execute() {
                                        long remoteVersionCode = presence.getVersioncode();
                                        long remoteListVersionCode = presence.getListversioncode();
                                        // Collects the names of the fields this update touches;
                                        // updateGroupBasicInfoToDB gets it so only those columns
                                        // are written.
                                        final org.json.JSONArray jsonArray = new org.json.JSONArray();
                                        Akeychat.MucRoomSetPropertiesRequest upgradeProperties = presence.getUpdateFields();
                                        Logger.i("AKCoreService", "r-g-v-c:" + remoteVersionCode + ",list-v-c:" + remoteListVersionCode
                                                + ",l-g-v-c:" + g.getmVersionCode());
                                        // An update older than the local group version is ignored
                                        // completely, with no event or broadcast.
                                        if (remoteVersionCode < g.getmVersionCode()) {
                                            Logger.w("AKCoreService", "illegal version code ignore");
                                        } else {
                                            if (upgradeProperties.hasAkeyid()) {
                                                g.setAkeyId(upgradeProperties.getAkeyid());
                                                jsonArray.put("akeyid");
                                                jsonArray.put("akeyidsearchswitch");
                                            }

                                            // An owner change: the sender is taken as the old
                                            // owner, the new owner leaves the manager map, a
                                            // transfer tip is made and pending join requests are
                                            // fetched, since the new owner now has to answer them.
                                            if (presence.hasOwner()) {
                                                String owner = presence.getOwner();
                                                // An owner sent as a full JID is cut to its local
                                                // part before being stored.
                                                if (owner.contains("@")) {
                                                    owner = owner.split("@")[0];
                                                }
                                                String fromName = UserManager.getStrJid(message.getFrom()).split("@")[0];
                                                User oldOwner = g.getUserByName(fromName);
                                                jsonArray.put("owner");
                                                g.setOwner(owner);
                                                g.getmGroupManagerMap().remove(owner);
                                                GroupManager.getInstance().generateTransferGroupOnwerTipsMessage(fromName, g);
                                                if (GroupManager.getInstance().queryJoinGroupRequestFromServer() != 0) {
                                                    Logger.w("AKCoreService", "to be GroupOwner,query JoinGroupRequest failed");
                                                }
                                                EventBusUtils.sendEvent(new GroupOwnerTransferredEvent(oldOwner.getName(), owner, g.getSimpleName(), "core-service-sys-else-br"));
                                            }
                                            if (upgradeProperties.hasSubject()) {
                                                g.setNickName(upgradeProperties.getSubject());
                                                jsonArray.put("subject");
                                            }
                                            if (upgradeProperties.hasAvatarUrl()) {
                                                g.setAvatarUrl(upgradeProperties.getAvatarUrl());
                                                jsonArray.put("avatarUrl");
                                            }
                                            if (upgradeProperties.hasSecurity()) {
                                                g.setSecurity(upgradeProperties.getSecurity());
                                                jsonArray.put("security");
                                            }
                                            if (upgradeProperties.hasNews()) {
                                                g.setNews(upgradeProperties.getNews());
                                                jsonArray.put("news");
                                            }
                                            if (upgradeProperties.hasAkeyidsearch()) {
                                                jsonArray.put("akeyidsearchswitch");
                                                g.setAllowSearchByAkeyId(upgradeProperties.getAkeyidsearch());
                                            }
                                            if (upgradeProperties.hasOnlyAudio()) {
                                                jsonArray.put("only_audio");
                                                g.setOnlyAudio(upgradeProperties.getOnlyAudio());
                                            }
                                            if (upgradeProperties.hasOnlyOwnerVoice()) {
                                                jsonArray.put("only_owner_voice");
                                                g.setOnlyOwnerVoice(upgradeProperties.getOnlyOwnerVoice());
                                            }
                                            if (upgradeProperties.hasScreenshotPunish()) {
                                                g.setScreenShotPunish(upgradeProperties.getScreenshotPunish());
                                                jsonArray.put("screenshot_punish");
                                                // A change to the screenshot punishment also puts a
                                                // tips message in the group chat, with the owner as
                                                // sender.
                                                String content = StringUtils2.generateGroupTipsContentScreenShotPunlish(
                                                        g.getName(),
                                                        g.getOwner(), upgradeProperties.getScreenshotPunish());
                                                long timeStamp = DateUtils.getRightTime();
                                                MessageManager.getInstance().
                                                        generateOneTipsMessage(StringUtils2.getJidByName(g.getOwner()), g.getName(),
                                                                "group", "recv_message", timeStamp, content, false);
                                            }
                                            if (upgradeProperties.hasIsPublic()) {
                                                jsonArray.put("public_group");
                                                g.setPubilcGroup(upgradeProperties.getIsPublic());
                                            }
                                            if (upgradeProperties.hasMemberSendTopMessage()) {
                                                jsonArray.put("black_board");
                                                // The protobuf field says whether members may post
                                                // top messages, so the group stores its negation as
                                                // the blackboard ban.
                                                g.setForbiddenBlackBoard(!upgradeProperties.getMemberSendTopMessage());

                                            }
                                            // The manager list is replaced when the update names
                                            // managers or sets the empty-managers flag; with the
                                            // flag set the map stays empty after the clear.
                                            if (upgradeProperties.hasEmptyMucroomManagers() || upgradeProperties.getMucroomManagersCount() > 0) {
                                                jsonArray.put("group_manager");
                                                g.getmGroupManagerMap().clear();
                                                if (!upgradeProperties.getEmptyMucroomManagers()) {
                                                    for (String uName : upgradeProperties.getMucroomManagersList()) {
                                                        g.getmGroupManagerMap().put(uName, g.getMemberByName(uName));
                                                    }
                                                }
                                            }
                                            if (upgradeProperties.hasAutoRequestAgree()) {
                                                jsonArray.put("join_direct");
                                                g.setAllowJoinDirect(upgradeProperties.getAutoRequestAgree());
                                            }
                                            if (upgradeProperties.hasRemoteDestroyAllowed()) {
                                                jsonArray.put("remoteDestroyAllowed");
                                                g.setAllowRemoteDestroy(upgradeProperties.getRemoteDestroyAllowed());
                                            }
                                            Logger.i("AKCoreService", "local group ver code:" + g.getmVersionCode() + ",remote ver code:"
                                                    + remoteVersionCode + ",list-v-c:" + remoteListVersionCode);
                                            // The new fields are saved only when the remote
                                            // version is exactly one ahead; any gap means updates
                                            // were missed, so the whole group list is synced
                                            // instead. Example: local 7 and remote 8 save; local 7
                                            // and remote 10 resync. The in-memory group keeps the
                                            // fields set above in both cases.
                                            if (g.getmVersionCode() == (remoteVersionCode - 1)) {
                                                g.setmVersionCode(remoteVersionCode);
                                                GroupManager.getInstance().
                                                        updateGroupBasicInfoToDB(g, jsonArray);
                                                //更新group-list-v-c
                                                GroupManager.getInstance().updateGroupsListSyncInfo(remoteListVersionCode);
                                            } else {
                                                GroupManager.getInstance().syncGroupsListInfo(remoteListVersionCode);
                                                Logger.w("AKCoreService", "illegal ver-code-update-info,ignore");
                                            }
                                            EventBusUtils.sendEvent(new ChildChangedEvent(g));
                                            AppContext.sendRefreshGroupInfoBrocast(g.getName());
                                        }
                                    }
                                });
                            } else {
                                Logger.w("AKCoreService", "i'm group owner ignore this update message,my-resource:"
                                        + AppConfigManager.getInstance().getResource() + ",remote-res:" + remoteResource);
                            }
                        } else {
                            // A body-less stanza without the room-update extension may carry a
                            // member alias change, applied under the group's simple name.
                            GroupMemberAliasExtension groupMember = (GroupMemberAliasExtension) message.getExtension(
                                    GroupMemberAliasExtension.ELEMENT, GroupMemberAliasExtension.NAMESPACE);
                            if (groupMember != null) {
                                if (uid != null) {
                                    String groupName = uid.split("@")[0];
                                    GroupManager.getInstance().handleGroupMemberAliasUpdate(groupMember, groupName);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.w("AKCoreService", "error group update g-message ignore," + message.toXML());
                    }
                }
            }
        } else {
            // A delay stamp marks a message stored while offline; its absence sends most system
            // types down the immediate path.
            DelayInformation timestampExtension = (DelayInformation) message.getExtension("x", "jabber:x:delay");
            String messageType = MessageManager.getStringProperty(message, "message.prop.type");
            Logger.i("AKCoreService", "rev sys Stanza system-message-type :" + messageType + " message.getType() :" + message.getType());
            String ctrlMsgType = MessageManager.getStringProperty(message, "message.prop.sys.msgtype");
            // collect_log is handled even when delayed; every other system type only without a
            // delay stamp. Delayed ones go to the final else branch.
            if ("collect_log".equals(ctrlMsgType) || timestampExtension == null) {
                if ("message.prop.type.sys".equals(messageType)) {
                    if ("collect_log".equals(ctrlMsgType)) {
                        String body = message.getBody();
                        Logger.i("AKCoreService", "rev sys Stanza body :" + body);
                        try {
                            // The collect request names a time window and a collect id; org.json
                            // throws JSONException for a missing key, so a partial request is only
                            // printed.
                            org.json.JSONObject jsonObject = new org.json.JSONObject(body);
                            String start_time = jsonObject.getString("start_time");
                            String end_time = jsonObject.getString("end_time");
                            String collect_id = jsonObject.getString("collect_id");

                            if (start_time != null && end_time != null && collect_id != null) {
                                Executable task = createLogUploadTask(start_time, end_time, collect_id);
                                if (task != null) {
                                    MessageManager.addHandlerIntoRecver(task);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if ("launch_unstablechat_in".equals(ctrlMsgType)) {
                        Logger.i("AKCoreService", "receive unstable invite msg");
                        String time = MessageManager.getStringProperty(message, "message.prop.timestamp");
                        // Invite time defaults to now when the message carries no timestamp;
                        // parseLong throws on non-digit text.
                        long invite_time_stamp = System.currentTimeMillis();
                        if (!TextUtils.isEmpty(time)) {
                            invite_time_stamp = Long.parseLong(time);
                        }
                        // While the user is logging out the invite is answered with busy at once
                        // instead of ringing.
                        if (!VoIpManager.getIsWantLogout()) {
                            // Every path through this branch calls cpuUnlock before leaving,
                            // including the early return for a stale invite.
                            ConnectionManager.getInstance().cpuLock();
                            // An invite from someone not in my contacts is answered with busy.
                            if (UserManager.getInstance().getUserIncontacters(uid) == null) {
                                Logger.w("AKCoreService", "secure session user is empty");
                                MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(UnStableChatManager.
                                        getIntance().getUnStableChatCtrlMessage(message.getBody(), uid,
                                        UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_busy")));
                            } else {
                                long now = DateUtils.getRightTime();
                                if (UnStableChatManager.getIntance().getmActiveUnstableChatID() == null) {
                                    // invites more than five minutes apart from our clock are cancelled
                                    if (Math.abs(now - invite_time_stamp) > 5 * 60 * 1000) {
                                        Logger.w("AKCoreService", "we think unstable timeout:" + now + ",opposite:" + invite_time_stamp);
                                        MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(UnStableChatManager.getIntance().
                                                getUnStableChatCtrlMessage(message.getBody(), uid,
                                                UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_cancle")));
                                        ConnectionManager.getInstance().cpuUnlock();
                                        return;
                                    }
                                    Logger.i("AKCoreService", "normal handle unstable chat invite msg");
                                    // The body is the unstable-chat id; it and the peer become the
                                    // active chat, and the invite time is kept so later timeouts
                                    // can be checked.
                                    UnStableChatManager.getIntance().setmActiveUnstableChatID(message.getBody());
                                    UnStableChatManager.getIntance().setmActiveUnstableChatJID(uid);
                                    UnStableChatManager.getIntance().setmInviteTime(System.currentTimeMillis());
                                    akUnstableChatBroadcast("callstate_recvinvite", uid, message.getBody());
                                    MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(UnStableChatManager.getIntance().
                                            getUnStableChatCtrlMessage(message.getBody(), uid,
                                            UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_ring")));
                                } else {
                                    // Another active chat with a different id answers busy; a
                                    // repeat of the active chat's invite is ignored.
                                    if (!UnStableChatManager.getIntance().getmActiveUnstableChatID().equals(message.getBody())) {
                                        MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(UnStableChatManager.getIntance().
                                                getUnStableChatCtrlMessage(message.getBody(), uid,
                                                UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_busy")));
                                    }
                                }
                            }
                            ConnectionManager.getInstance().cpuUnlock();
                        } else {
                            Logger.w("AKCoreService", "Hang UP an unstable call when user is going to logout");
                            // The busy reply is built here and sent at once through execute on the
                            // listener thread, not queued.
                            Message msg = new Message(UserManager.getJid(uid));
                            msg.setBody(message.getBody());
                            msg.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
                            MessageManager.addProperty(msg, "message.prop.type",
                                    "message.prop.type.sys");
                            MessageManager.addProperty(msg, "message.prop.sys.msgtype", "launch_unstablechat_busy");
                            MessageManager.addProperty(msg, "message.prop.time", DateUtils.getFullDate(DateUtils.getRightTime()));
                            new SendUnStableChatCtrlMsgHandler(msg).execute();
                        }

                    } else if ("launch_unstablechat_cancle".equals(ctrlMsgType)) {
                        String receiveId = message.getBody();
                        // A cancel is acted on only for the active chat id, compared after
                        // trimming the body.
                        if (receiveId.trim().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                            ConnectionManager.getInstance().cpuLock();
                            Logger.i("AKCoreService", "receive cancel :" + uid + "has un-stable-chat:" + UnStableChatManager.getIntance().hasActiveUnstableChat(
                                    UserManager.getInstance().getUserMe().getJID(), uid) + "id :" + message.getBody()
                                    + "local id :" + UnStableChatManager.getIntance().getmActiveUnstableChatID());
                            if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), uid)) {
                                if (message.getBody() != null) {
                                    if (message.getBody().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                        UnStableChatManager.getIntance().stopRing();
                                        // When UnStableChatManager names me as the chat's owner
                                        // the cancel is broadcast as a refusal; otherwise as a
                                        // cancel followed by a destroy. Either way the active id
                                        // is cleared.
                                        if (UserManager.getInstance().getUserMe().getJID().equals(UnStableChatManager.getIntance().
                                                getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), uid))) {
                                            akUnstableChatBroadcast("callstate_recvrefuse", uid, message.getBody());

                                        } else {
                                            akUnstableChatBroadcast("callstate_recvcancle", uid, message.getBody());
                                            akUnstableChatBroadcast("callstate_destroy", uid, message.getBody());
                                        }
                                        UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                                    }
                                }
                            }
                            ConnectionManager.getInstance().cpuUnlock();
                        } else {
                            Logger.w("AKCoreService", "cancel session is not the current session");
                            Logger.i("AKCoreService", "currentId:" + UnStableChatManager.getIntance().getmActiveUnstableChatID()
                                    + "receiveId:" + receiveId);
                        }
                    } else if ("launch_unstablechat_ring".equals(ctrlMsgType)) {
                        // A ring from the peer records the ring time; the ringing state is
                        // broadcast only while the invite has not yet timed out.
                        ConnectionManager.getInstance().cpuLock();
                        Logger.i("AKCoreService", "receive ring :" + uid + "has un-stable-caht:" + UnStableChatManager.getIntance().hasActiveUnstableChat(
                                UserManager.getInstance().getUserMe().getJID(), uid) + "id :" + message.getBody()
                                + "local id :" + UnStableChatManager.getIntance().getmActiveUnstableChatID());
                        if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), uid)) {
                            if (message.getBody() != null) {
                                if (message.getBody().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                    UnStableChatManager.getIntance().setRecvRingTime(System.currentTimeMillis());
                                    if (!UnStableChatManager.getIntance().isInviteResponseOutTime(message.getBody())) {
                                        akUnstableChatBroadcast("callstate_recvring", uid, message.getBody());
                                    }
                                }
                            }
                        }
                        ConnectionManager.getInstance().cpuUnlock();
                    } else if ("launch_unstablechat_accept".equals(ctrlMsgType)) {
                        // An accept marks the chat accepted and active, sends a first heartbeat at
                        // once and broadcasts the accepted state.
                        ConnectionManager.getInstance().cpuLock();
                        Logger.i("AKCoreService", "receive accept :" + uid + "has un-stable-caht:" + UnStableChatManager.getIntance().hasActiveUnstableChat(
                                UserManager.getInstance().getUserMe().getJID(), uid) + "id :" + message.getBody()
                                + "local id :" + UnStableChatManager.getIntance().getmActiveUnstableChatID());
                        if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), uid)) {
                            if (message.getBody() != null) {
                                if (message.getBody().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                    UnStableChatManager.getIntance().setAccpeted(true);
                                    UnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                                    sendUnstableChatHeart(UserManager.getInstance().getUserMe().getJID(), uid, message.getBody());
                                    akUnstableChatBroadcast("callstate_recvaccept", uid, message.getBody());
                                }
                            }
                        }
                        ConnectionManager.getInstance().cpuUnlock();
                    } else if ("destroy_unstatblechat_in".equals(ctrlMsgType)) {
                        String receiveId = message.getBody();
                        if (receiveId.trim().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                            ConnectionManager.getInstance().cpuLock();
                            Logger.i("AKCoreService", "UN-STABLE-CHAT id:" + UnStableChatManager.getIntance().getmActiveUnstableChatID());
                            if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), uid)) {
                                if (message.getBody() != null) {
                                    if (message.getBody().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                        Logger.i("AKCoreService", "destroy this :" + message.getBody());
                                        UnStableChatManager.getIntance().setIsOver(true);
                                        UnStableChatManager.getIntance().deleteAllUnstableMessage();
                                        NoticeManager.getInstance().clearUnstableMessageNotify();
                                        de.greenrobot.event.EventBus.getDefault().post(new GlobalRefreshEvent(uid, "unstable"));
                                        UnStableChatManager.getIntance().setmLastActiveMsgTime(0);
                                        UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                                        akUnstableChatBroadcast("callstate_destroy", uid, message.getBody());
                                    }
                                }
                            }
                            ConnectionManager.getInstance().cpuUnlock();
                        } else {
                            Logger.w("AKCoreService", "destroy session is not the current session");
                            Logger.i("AKCoreService", "currentId:" + UnStableChatManager.getIntance().getmActiveUnstableChatID()
                                    + "receiveId:" + receiveId);
                        }
                    } else if ("launch_unstablechat_busy".equals(ctrlMsgType)) {
                        // A busy reply ends an active chat with this peer and broadcasts the busy
                        // state.
                        ConnectionManager.getInstance().cpuLock();
                        Logger.i("AKCoreService", "receive busy");
                        if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), uid)) {
                            if (message.getBody() != null) {
                                if (message.getBody().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                    UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                                    akUnstableChatBroadcast("callstate_recvbusy", uid, message.getBody());
                                }
                            }
                        }
                        ConnectionManager.getInstance().cpuUnlock();
                    } else if ("launch_unstablechat_config".equals(ctrlMsgType)) {
                        // The destroy time is cut to its number: "30 s" becomes "30" by taking the
                        // first word, "30s" or "30秒" by dropping the last character, and plain
                        // "30" is left as it is.
                        String destroy_time = MessageManager.getStringProperty(message, "message.unstable.destroytime");
                        Logger.i("AKCoreService", "receive timer set :" + destroy_time);
                        if (destroy_time != null) {
                            if (destroy_time.contains(" ")) {
                                String[] times = destroy_time.split(" ");
                                destroy_time = times[0];
                            } else if (destroy_time.endsWith("S") || destroy_time.endsWith("s") || destroy_time.endsWith("秒")) {
                                destroy_time = destroy_time.substring(0, destroy_time.length() - 1);
                            }
                        }

                        Logger.i("AKCoreService", "receive timer set after modified:" + destroy_time);
                        String msgTime = MessageManager.getStringProperty(message, "message.prop.time");
                        UnStableChatManager.getIntance().setmRecvConfigTime(msgTime);
                        UnStableChatManager.getIntance().setmRecvSetTime(destroy_time);
                        // The timer broadcast goes out only once both the received and the sent
                        // configuration times are known.
                        if (UnStableChatManager.getIntance().getmRecvConfigTime() != null && UnStableChatManager.getIntance().getmSendConfigTime() != null) {
                            sendBroadcast(new Intent(Constants.newsTableChatTimerAction));
                        }
                    } else if ("unstablechat_heart".equals(ctrlMsgType)) {
                        if (UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), uid)) {
                            if (message.getBody() != null) {
                                if (message.getBody().equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                                    UnStableChatManager.getIntance().setRecvHeart(true);
                                    UnStableChatManager.getIntance().setRecvHeartCount(0);
                                }
                            }
                        }
                    } else if ("voip_notify".equals(ctrlMsgType)) {
                        VoIpManager.getInstance().handleVoIPNotifyMessage(message);
                    } else {
                        Logger.w("AKCoreService", "recv single unknown ctrl message: " + ctrlMsgType);
                    }
                }
            } else {
                // delayed (offline) control message
                if ("launch_unstablechat_in".equals(ctrlMsgType)) {
                    unstableInviteReceived = true;
                    long offset = (DateUtils.getRightTime() - timestampExtension.getStamp().getTime()) / 1000L;
                    Logger.i("AKCoreService", "time offset :" + offset);
                    // only invites delayed by at most 27 seconds are still handled
                    if (offset <= 27L) {
                        new LaunchUnstableChatThread(uid, message).start();
                    }
                } else if ("launch_unstablechat_cancle".equals(ctrlMsgType)) {
                    // A delayed cancel does not end a chat; it only sets the flag that a launch
                    // thread checks after its 2 s sleep.
                    cancelUnstable = true;
                }
                Logger.w("AKCoreService", "not collect log return:" + ctrlMsgType);
            }
        }
    };
    /**
     * Handles groupchat messages. My own messages are recorded for sync, then messages from this
     * device, unknown groups and non-members are dropped; the rest are sorted by type into text,
     * vote, file, destroy, attention and tip handling.
     */
    StanzaListener groupMessageListener=new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            Message message = (Message) packet;
            String id = message.getStanzaId();
            String unique_id = MessageManager.getStringProperty(message, "message.prop.id");
            Logger.d(TAG,"group packet: "+packet+"with :"+MessageManager.getStringProperty(message, "message.prop.with")+"from \uff1a"+message.getFrom());
            Logger.d(TAG,"message type: "+MessageManager.getStringProperty(message, "message.prop.type")
                    +"type 2 :"+MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype"));

            Logger.i(TAG, "get one group message,id:" + unique_id+",msg-id:"+id);
            Logger.i(TAG, "group listener" + message);

            // The with property is the group JID; without it nothing is done.
            String with = MessageManager.getStringProperty(message, "message.prop.with");
            if (with == null) {
                Logger.w(TAG, "with is null return");
                return;
            }
            String user=AppConfigManager.getInstance().getUsername();
            String group = with.split("@")[0];

            // A message with an empty body is ignored apart from the closing log line.
            if (!TextUtils.isEmpty(message.getBody())) {
                String fromname;
                String fromJid;
                try {
                    fromJid=MessageManager.getJid(message,true);
                    fromname=fromJid.split("@")[0];
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return;
                }
                //检查群组是否存在，
                if(!GroupManager.getInstance().isGroupExist(group)){
                    Logger.d(TAG, "receive message from unknown group " +with);
                    return ;
                }
                // Sent by my own account: recorded for reliability under the group JID and stanza
                // id joined by an underscore, for example "team@conf_abc123"; a missing seqNo is
                // stored as -1.
                if (user.equals(fromname)) {
                    MessageMeta chatMessage = new MessageMeta(message);
                    String id_for_server = with + "_" + id;
                    chatMessage.setMessageID(id_for_server);
                    chatMessage.setMessageType("message");
                    String time_stamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                    String seqno=MessageManager.getStringProperty(message, "message.prop.seqNo");
                    chatMessage.setTimestamp(time_stamp);
                    Logger.i(TAG, "receive message from me ,id:" + id_for_server+",timestamp:"+time_stamp+",seqno:"+seqno);
                    if(seqno!=null)chatMessage.setmSeqNO(Long.parseLong(seqno));
                    else chatMessage.setmSeqNO(Long.parseLong("-1"));
                    UserManager.getInstance().getUserMe();
                    messageStore.addMessage(chatMessage);
                }

                String source_device = MessageManager.getStringProperty(message, "message.prop.source_device");

                // Checked after the sync record, so my own device still records its copy before
                // the message is dropped.
                if (AppConfigManager.getInstance().getResource().equals(source_device)) {
                    Logger.w(TAG, "this message is from this device,ignore it");
                    return;
                }
                //检查发送人是否该群成员，
                if (!GroupManager.getInstance().userIsInGroup(with, fromJid)) {
                    Logger.d(TAG, "recv message from user " + fromJid + " is not in a group: "+with);
                    return;
                }
                Executable tasks=null;
                final String msgType = MessageManager.getStringProperty(message, "message.prop.type");
                final String ctrlMsgType = MessageManager.getStringProperty(message,"message.prop.ctrl.msgtype");

                // Plain chat, card, articles and webpage content take the group text path, like
                // the single-chat listener.
                if("message.prop.type.chat".equals(msgType) | "card".equals(ctrlMsgType) | "articles".equals(ctrlMsgType) | "webpage".equals(ctrlMsgType)){
                    Logger.i(TAG,"msgType in chat,:");
                    tasks=createGroupReceiveTask(fromJid,with,message);
                }else if("muc_vote".equals(ctrlMsgType) | "muc_review".equals(ctrlMsgType)){
                    // Votes and reviews are handled here on the listener thread, not queued.
                    GroupManager.getInstance().handleMucVoteMessage(message);
                }else if(CtrlMessage.isAttachmentMsg(ctrlMsgType)){
                    tasks=new RecvGroupFileMsgHandler(context, message, p -> {
                        //检查群组是否存在，
                        if(!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(group)){
                            Logger.d(TAG, "receive message from unknown group " +p.getWith());
                            return ;
                        }
                        p.setId(""+MessageManager.getInstance().saveIMMessageWithoutSession(p));
                        NoticeManager.getInstance().dispatchGroupMsg(fromJid,with,false);
                        EventBusUtils.sendEvent(new ChatMessageEvent(p,true,false));
                    });
                }else {
                    Logger.i(TAG, "msgType in not chat,:"+ctrlMsgType);
                    // sek_exchange control messages are not handled by this listener.
                    if("sek_exchange".equals(ctrlMsgType))
                        return;
                    if ("remote_destroy".equals(ctrlMsgType)) {
                        // The body is JSON with messageid or the bare id, as in the single-chat
                        // remote destroy.
                        String messageid = null;
                        String body = message.getBody();
                        JSONObject destroyCommandObject = null;
                        try {
                            destroyCommandObject = JSONObject.parseObject(body);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (destroyCommandObject != null) {
                            messageid = destroyCommandObject.getString("messageid");
                        } else {
                            messageid = body;
                        }
                        Logger.i(TAG,"recevie remote destroy command for message unique id:"+messageid);
                        final String uniqueId = messageid;
                        MessageManager.addHandlerIntoRecver(() -> {

                            ChatMessage targetMessage = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
                            if (targetMessage != null) {
                                // A message already hidden is not broadcast again, but its file is
                                // still handled below.
                                if (!"hide".equals(targetMessage.getStatus())) {
                                    Intent recvDestroyMsgIntent = new Intent(Constants.recvDestroyMsgDelMsgAction);
                                    recvDestroyMsgIntent.putExtra("message.prop.type.chat", targetMessage);
                                    sendBroadcast(recvDestroyMsgIntent);
                                }
                                String messageType = targetMessage.getType();
                                if ("file".equals(messageType)) {
                                    if (FileDownloadManager.getInstance().isDownloading(uniqueId)) {
                                        Logger.i(TAG, "stopDownloadingFile");
                                        FileDownloadManager.getInstance().stopDownloadingFile(uniqueId);
                                    } else {
                                        Logger.i(TAG, "deleteFile");
                                        String userFilePath = FileUtils.getUserFilePath();
                                        FileUtils.deleteFile(userFilePath + targetMessage.getAttachment().getFilename());
                                    }
                                }
                            }
                            // wait up to 2 seconds for a running download to stop
                            long begin_time = System.currentTimeMillis();
                            while (!AppConfigManager.getInstance().isIsstopdownloadover() && System.currentTimeMillis() - begin_time < 2000L) {
                            }
                            // The flag is cleared after the wait whether or not it was set in
                            // time.
                            AppConfigManager.getInstance().setIsstopdownloadover(false);
                            MessageManager.getInstance().deleteChatMessageAttachment(targetMessage);
                            MessageManager.getInstance().hideMessageByUniqueId(uniqueId);
                            // A message found with a unique id is acknowledged with status 0 and
                            // lowers the unread count, through the attention path when it is the
                            // current secure attention message. Otherwise a ChatMessage holding
                            // only the id and group is acknowledged with status 1.
                            if(targetMessage!=null && targetMessage.getUniqueId() != null && targetMessage.getUniqueId().length() > 0){
                                MessageManager.addHandlerIntoSender(new GroupRemoteDestroyReceiptHandler(targetMessage, 0));
                                if(SessionManager.getInstance().isAttentionMsg(targetMessage)
                                        && SessionManager.getInstance().isCurrentMsgSecurity(targetMessage.getWith(), uniqueId)){
                                    SessionManager.getInstance().updateSessionUnreadCountReduceOtherByDefault(targetMessage.getWith(),targetMessage.getTimestamp(),uniqueId);
                                }else {
                                    SessionManager.getInstance().updateSessionUnreadCountReduceByDefault(targetMessage.getWith(),targetMessage.getTimestamp(),uniqueId);
                                }
                                EventBus.getDefault().post(new MessageEvent(targetMessage, true));
                            }else {
                                if(targetMessage == null){
                                    targetMessage = new ChatMessage();
                                }
                                targetMessage.setUniqueId(uniqueId);
                                targetMessage.setWith(MessageManager.getStringProperty(message, "message.prop.with"));
                                MessageManager.addHandlerIntoSender(new GroupRemoteDestroyReceiptHandler(targetMessage, 1));
                            }
                        });
                        return;
                    }
                    if ("bulk_remote_destroy".equals(ctrlMsgType)) {
                        String mucRoomName;
                        Logger.i(TAG,"receive bulk remote destroy command for message group chat.");
                        mucRoomName = MessageManager.getStringProperty(message, "message.prop.with");
                        String messageBody;
                        messageBody = message.getBody();
                        JSONTokener nJsonTokener = new JSONTokener(messageBody);
                        org.json.JSONObject nJsonObject;
                        try {
                            nJsonObject = (org.json.JSONObject) nJsonTokener.nextValue();
                            // The bulk handler gets the id list, the sender and the room; bad JSON
                            // leaves tasks null and nothing is queued.
                            tasks = new ak.messaging.RemoteDestroyGroupMsgHandler(nJsonObject.getJSONArray("destroy_msgs_id_list_key"),fromJid,
                                    mucRoomName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if("room_remote_destroy".equals(ctrlMsgType)){
                        Logger.i(TAG,"receive room remote destroy command for message group chat.");
                        String muc_room =group;
                        String timestamp =null;
                        // The timestamp falls back to the text time, as in the single-chat destroy
                        // branches.
                        timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                        try {
                            if(muc_room==null) {
                                JSONTokener nJsonTokener = new JSONTokener(message.getBody());
                                org.json.JSONObject nJsonObject = (org.json.JSONObject) nJsonTokener.nextValue();
                                muc_room = nJsonObject.getString("mucroom");
                            }
                            if(timestamp ==null){
                                String timestr = MessageManager.getStringProperty(message, "message.prop.time");
                                timestamp = ""+DateUtils.str2Long(timestr, "yyyy-MM-dd HH:mm:ss");
                            }
                            tasks=new RecvSessionDestroyHandler(fromJid,muc_room,timestamp,message
                                    .getStanzaId());
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    if("translate_atten_msg".equals(ctrlMsgType)){
                        Logger.i(TAG,"recv command of translating general msg to attention message .");
                        // Only a command sent by another member counts as received; it may raise
                        // the unread count when the changed message is the session's last one.
                        final boolean isRecvCommand = !user.equals(fromname);
                        MessageManager.addHandlerIntoRecver(() -> {
                            MessageManager.getInstance().translateGeneralMsgAttention(unique_id,isRecvCommand);
                            ChatMessage translateMsg = MessageManager.getInstance().getOneMessageByUniqueId(unique_id);
                            if(translateMsg != null) {
                                if(!"hide".equals(translateMsg.getStatus())) {
                                    if(isRecvCommand){
                                        SessionInfo s = SessionManager.getInstance().getAKSession(translateMsg.getWith());
                                        // Unread is adjusted only when the session's last message
                                        // text contains this message's unique id.
                                        if(s != null && s.getLastMessage().contains(translateMsg.getUniqueId())){
                                            SessionManager.getInstance().updateSessionUnreadCountByDefaultAddCome(translateMsg,"translate_atten_msg");
                                        }
                                    }
                                    EventBus.getDefault().post(new ChatMessageEvent(translateMsg, false, false));
                                }else {
                                    Logger.w(TAG,"this message had delete,so don't update ui");
                                }
                            }
                        });
                    }
                    if ("screenshot".equals(ctrlMsgType) || "tips".equals(ctrlMsgType)) {
                        MessageManager.addHandlerIntoRecver(new RecvGroupCtrlMsgHandler(message,context, chatMessage -> {
                            // A screenshot or tip notice is stored only when no message with the
                            // same unique id exists, so a repeated stanza shows once.
                            long count = MessageManager.getInstance().getMessageNumberByUniqueId(chatMessage.getUniqueId());
                            if(count == 0){
                                chatMessage.setId("" + MessageManager.getInstance().saveIMMessage(chatMessage));
                                NoticeManager.getInstance().dispatchGroupMsg(fromJid, with, false);
                                EventBus.getDefault().post(new ChatMessageEvent(chatMessage, true, false));
                            }
                        }));
                    }
                    if("card".equals(ctrlMsgType)){
                        tasks=createGroupReceiveTask(fromJid,with,message);
                    }
                }
                // Only branches that set tasks queue it here; the other branches queued their own
                // work or handled it inline.
                if(tasks != null)
                    MessageManager.addHandlerIntoRecver(tasks);
            }
            Logger.i(TAG, "group message listener out");
        }
    };
    /**
     * Registered with mucUserFilter, so the MUC user extension is present. An invite in a message
     * that is not an error makes the client join the room.
     */
    StanzaListener mucInviteListener = packet -> {
        if(packet instanceof Message){
            MUCUser  mucUser=(MUCUser)packet.getExtension("x","http://jabber.org/protocol/muc#user");
            final Message	message=(Message)packet;
            if(mucUser.getInvite()!=null&&message.getType()!= Message.Type.error){
                String mucRoomName=MessageManager.getJid(message,false);
                String reason = mucUser.getInvite().getReason();
                Logger.i(TAG, "group invite message received room : "+mucRoomName+",reason is :"+reason);
                String timestamp = MessageManager.getStringProperty(message,"message.prop.timestamp");
                long since = -1l;
                // As for replies, a timestamp of five or more characters becomes the history
                // start; otherwise -1 is passed.
                if(timestamp != null && timestamp.length() > 4) {
                    since = Long.parseLong(timestamp);
                }
                // A reason of forwardmsg is passed to the join handler as a flag.
                MessageManager.addHandlerIntoRecver(new JoinGroupHandler(mucRoomName,"forwardmsg".equals(reason),since));
            }
        }
    };
    /**
     * Handles friend presences. A plain subscribe is a friend request; any other accepted presence
     * carries a SubscribedMessageExtension with a protobuf saying a friendship was made or ended.
     */
    private StanzaListener subscribeListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {

            Presence presence = (Presence) stanza;
            String subjid = MessageManager.getJid(presence, false);
           Logger.i(TAG, "new subcribe," + subjid);
            if (presence.getType().equals(Presence.Type.subscribe)) {
                Logger.i(TAG, "receive subscribe packet from " + stanza.getFrom());
                MessageManager.addHandlerIntoRecver(new Executable() {
                    @Override
                    public void execute() {
                        // A result of -1 puts this same Executable back on the receive side so the
                        // request is tried again.
                        if (handleAddFriendPresence(stanza) == -1) {
                            Logger.w(TAG, "userAddFriendRequest add handler again");
                            MessageManager.addHandlerIntoRecver(this);
                        }
                    }
                });

            } else {
                // The filter admits a non-subscribe presence only with this extension present.
                SubscribedMessageExtension ex = (SubscribedMessageExtension)
                        stanza.getExtension(SubscribedMessageExtension.elementName,
                                SubscribedMessageExtension.namespace);
                final Akeychat.SubscribedMessage subscribedMessage = ex.getSubscribedMessage();
                Akeychat.SubscribeType type = subscribedMessage.getType();
                String authizoer = subscribedMessage.getAuthorizer();
                String subscriber = subscribedMessage.getSubscriber();
                if (Akeychat.SubscribeType.Subscribed == type) {
                    Logger.i(TAG, "receive new-subscribed packet from " + subjid);
                    String username = AppConfigManager.getInstance().getUsername();
                    if (username.equals(authizoer.split("@")[0])) {
                        Logger.i(TAG, "i'm authorizer:"+authizoer);
                        long friends_version_code = subscribedMessage.getFriendsVersioncode();
                        Akeychat.UserPublicSyncResponse subscriberUserinfo = subscribedMessage.getSubscriberUserinfo();
                        User friend = UserManager.getInstance().generateAFriend(subscriberUserinfo);
                        friend.setRemarkNickName("");
                        SyncManager.getSingleton().updateFriendsListSyncInfo(friends_version_code);
                        UserManager.getInstance().addOneUserIntoContacters(friend);
                        UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(friend);
                        EventBus.getDefault().post(new FriendEvent(friend, 2));
                        // Stranger records for the new friend are removed, the request notice set
                        // to complete and a you-are-now-friends tip added to the chat.
                        MessageManager.addHandlerIntoRecver(new Executable() {
                            @Override
                            public void execute() {
                                String friend_name = friend.getName();
                                UserManager.getInstance().removeOneStrangerFromRam(friend_name);
                                UserManager.getInstance().deleteOneStrangerFromDB(friend_name);
                                NoticeManager.getInstance().updateAddFriendNotice(friend.getJID(), "add_request", "complete");
                                ContacterEvent e = new ContacterEvent();
                                e.jid = friend.getJID();//联系人的jid
                                EventBusUtils.sendEvent(e);
                                //添加好友成功
                                long time = DateUtils.getRightTime();
                                String msgContent = AKCoreService.this.context.getString(R.string.you_had_add_x) + friend.getDisplayName() + AKCoreService.this.context.getString(R.string.x_as_your_friend);
                                MessageManager.getInstance().generateOneTipsMessage(friend.getJID(), friend.getJID(), "single", "recv_message", time, msgContent, false);
                            }
                        });
                    } else if (AppConfigManager.getInstance().getUsername().equals(subscriber.split("@")[0])) {
                        Logger.i(TAG, "i'm subscriber:"+subscriber);
                        long friends_version_code = subscribedMessage.getFriendsVersioncode();
                        Akeychat.UserPublicSyncResponse authorizerUserinfo = subscribedMessage.getAuthorizerUserinfo();
                        User friend = UserManager.getInstance().generateAFriend(authorizerUserinfo);
                        friend.setRemarkNickName("");
                        Logger.i(TAG, "add one user:"+friend+",user hash:"+friend.hashCode());
                        SyncManager.getSingleton().updateFriendsListSyncInfo(friends_version_code);
                        UserManager.getInstance().addOneUserIntoContacters(friend);
                        UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(friend);
                        EventBus.getDefault().post(new FriendEvent(friend, 1));
                        MessageManager.addHandlerIntoRecver(new Executable() {
                            @Override
                            public void execute() {
                                String friend_name = friend.getName();
                                UserManager.getInstance().removeOneStrangerFromRam(friend_name);
                                UserManager.getInstance().deleteOneStrangerFromDB(friend_name);
                                Logger.i(TAG, "i'm subscriber,generate tips message.");
                                if(handleSubscribedMessage(subscribedMessage)==-1){
                                    Logger.w(TAG,"userAddFriendConfirm add handler again");
                                    MessageManager.addHandlerIntoRecver(this);
                                }
                                long time = ((AKApplication) getApplication()).getRightTime();
                                String msgContent = AKCoreService.this.context.getString(R.string.you_had_add_x) + friend.getDisplayName() + AKCoreService.this.context.getString(R.string.x_as_your_friend);
                                MessageManager.getInstance().generateOneTipsMessage(friend.getJID(), friend.getJID(), "single", "recv_message", time, msgContent, false);
                            }
                        });
                    }
                } else if (Akeychat.SubscribeType.UnSubscribed == type) {
                    Logger.i(TAG, "receive new-unsubscribe packet from " + subjid);
                    long friends_version_code = subscribedMessage.getFriendsVersioncode();
                    Akeychat.UserPublicSyncResponse subscriberUserinfo = subscribedMessage.getSubscriberUserinfo();
                    final User friend = UserManager.getInstance().generateAFriend(subscriberUserinfo);
                    friend.setRemarkNickName("");
                    SyncManager.getSingleton().updateFriendsListSyncInfo(friends_version_code);
                    MessageManager.addHandlerIntoRecver(() -> UserManager.getInstance().safeDeleteAFriend(friend));
                }
            }

        }
    };

    /**
     * Registered by addPresenceInfoListener. The property is a Base64 protobuf naming a user, the
     * user's new version, the friends-list version and the changed fields; it applies to me or to
     * a contact.
     */
    @SuppressWarnings("unused")
    private StanzaListener userPublicPresenceListener = new StanzaListener() {

        @Override
        public void processStanza(Stanza stanza) {
            boolean need_notify = true;
            try {
                String updateInfo = MessageManager.getStringProperty(stanza, "presence.prop.update.info");
                if (updateInfo != null) {
                    Akeychat.UserPublicPresenceMessage message = Akeychat.UserPublicPresenceMessage.parseFrom(Base64Codec.decode(updateInfo));
                    Logger.i("AKCoreService", "username :" + message.getUsername() + ",uservercode:" + message.getUserversioncode()
                            + ",friendvercode:" + message.getFriendsversioncode() + ",update_frield:" + message.getUpdateFields());
                    boolean isLocalId = false;
                    User u;
                    // localUserId is set in checkLoginPreconditions, so this compares with the
                    // user of the current login.
                    if (localUserId.equals(message.getUsername())) {
                        u = UserManager.getInstance().getUserMe();
                        isLocalId = true;
                    }
                    else{
                        u = UserManager.getInstance().getContacterByUserName(message.getUsername());
                    }
                    Logger.i("AKCoreService", "old user version :" + u.getVersionCode());
                    // Only a newer remote version is applied; an equal or older one is ignored.
                    if (u.getVersionCode() < message.getUserversioncode()) {
                        Akeychat.UserPublicSetRequest userPublicRequest = message.getUpdateFields();
                        if (userPublicRequest.hasNickname()) {
                            u.setNickName(userPublicRequest.getNickname());
                        } else {
                            // need_notify becomes false when the update has no nickname; it is
                            // passed on the UserChangedEvent below.
                            need_notify = false;
                        }
                        if (userPublicRequest.hasSex()) {
                            Logger.d("AKCoreService", "new gender :" + userPublicRequest.getSex().name());
                            u.setGender(userPublicRequest.getSex().toString());
                        }
                        if (userPublicRequest.hasRemark()) {
                            u.setRemark(userPublicRequest.getRemark());
                        }
                        if (userPublicRequest.hasRegion()) {
                            u.setRegion(userPublicRequest.getRegion());
                        }
                        if (userPublicRequest.hasPhotoThumbUrl()) {
                            u.setHeadImgThumb(userPublicRequest.getPhotoThumbUrl());
                        }
                        if (userPublicRequest.hasPhotoOriginalUrl()) {
                            u.setHeadImgOrignal(userPublicRequest.getPhotoOriginalUrl());
                        }
                        if (userPublicRequest.hasBindingId()) {
                            u.setBindingID(userPublicRequest.getBindingId());
                        }
                        if (userPublicRequest.hasPublicKey()) {
                            u.setPublicKey(userPublicRequest.getPublicKey());
                        }
                        if (userPublicRequest.hasAppPlt()) {
                            u.setmPlatform(userPublicRequest.getAppPlt().name());
                        }
                        if (userPublicRequest.hasAppVer()) {
                            u.setAppVer(userPublicRequest.getAppVer());
                        }
                        if (userPublicRequest.hasShowPhoneSwitch()) {
                            u.setShowPhoneNumber("" + userPublicRequest.getShowPhoneSwitch());
                        }
                        if (userPublicRequest.hasAkeyid()) {
                            u.setAkeyId(userPublicRequest.getAkeyid());
                        }
                        if (userPublicRequest.hasPasscode()) {
                            u.setPasscodeSwitch(userPublicRequest.getPasscode());
                        }
                        if (userPublicRequest.hasScreenshotPunish()) {
                            u.setScreenShotPunish(userPublicRequest.getScreenshotPunish());
                        }
                        if (userPublicRequest.hasDepartmentId()) {
                            u.setmDepartment(userPublicRequest.getDepartmentId());
                            // Setting a department also fills the user's department details
                            // through UserManager.
                            UserManager.getInstance().inflateUserDepartmentInfoAfterSetDepartmentId(u,true);
                        }
                        if (userPublicRequest.hasGroup()) {
                            u.setmGroup(userPublicRequest.getGroup());
                        }
                        if (userPublicRequest.hasSortNumber()) {
                            u.setmSortNumber(userPublicRequest.getSortNumber());
                        }
                        if (userPublicRequest.hasDuty()) {
                            u.setDuty(userPublicRequest.getDuty());
                        }
                        if (userPublicRequest.hasLabel()) {
                            u.setLabel(userPublicRequest.getLabel());
                            u.formatLabels();
                        }
                        long friend_vercode = message.getFriendsversioncode();
                        // The update is saved only when it is exactly one version ahead. Example:
                        // local 4 and remote 5 save; local 4 and remote 7 keep the fields in
                        // memory but sync the whole friends list.
                        if (message.getUserversioncode() - 1 == u.getVersionCode()) {
                            u.setVersionCode(message.getUserversioncode());
                            // For my own account the user is stored as me, my public-info version
                            // is stored, and the phone and screenshot switches raise option
                            // events; no contact save follows.
                            if (isLocalId) {
                                UserManager.getInstance().setUserMe(u);
                                EventBusUtils.sendEvent(new PublicInfoUpdatedEvent(u));
                                SyncManager.getSingleton().updateSyncInfo("my_public_info", u.getVersionCode());
                                if (userPublicRequest.hasShowPhoneSwitch()) {
                                    EventBusUtils.sendEvent(new OptionChangedEvent(3, userPublicRequest.getShowPhoneSwitch()));
                                }
                                if (userPublicRequest.hasScreenshotPunish()) {
                                    EventBusUtils.sendEvent(new OptionChangedEvent(7, userPublicRequest.getScreenshotPunish()));
                                }
                                return;
                            }
                            UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(u);
                            UserChangedEvent userEvent = new UserChangedEvent(true, u);
                            SyncManager.getSingleton().updateFriendsListSyncInfo(friend_vercode);
                            userEvent.needNotify = need_notify;
                            EventBus.getDefault().post(userEvent);
                            return;
                        }
                        Logger.i("AKCoreService", "will sync all");
                        SyncManager.getSingleton().syncFriendsListInfo(friend_vercode);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The property is a Base64 protobuf of global parameters, decoded from its UTF-8 bytes and
     * handed whole to AppConfigManager.
     */
    private StanzaListener globalParamsListener = stanza -> {
        String encodedParams = MessageManager.getStringProperty(stanza, "presence.prop.update.global.params");
        try {
            Akeychat.GlobalParamsSyncResponse
                    response = Akeychat.GlobalParamsSyncResponse.parseFrom(Base64Codec.decode(encodedParams.getBytes("utf-8")));
            AppConfigManager.getInstance().handleSyncGlobalConfigureResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
        }
    };


    /**
     * Handles available and unavailable presences. It flags a login of my account on another
     * device, then treats MUC presences: unavailable with kick, quit or removefriends as a member
     * leaving, and available with role moderator as a member being added.
     */
    private StanzaListener presenceListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza packet) {
            Presence presence = (Presence) packet;
            String jid = MessageManager.getJid(packet, false);
            AppConfigManager.getInstance().getResource();
            Jid from = presence.getFrom();
            Jid to = presence.getTo();

            /*
                multiple logins detection
             */
            if (from != null && to != null && MessageManager.getJid(from, true).equals(MessageManager.getJid(to, true))
                    && AppConfigManager.getInstance().getUsername().equals(from.getLocalpartOrNull().toString())
                    && !from.getResourceOrEmpty().equals(to.getResourceOrEmpty())) {
                /*Logged in elsewhere*/
                EventBusUtils.sendEvent(new SessionChangedEvent());
            }
            //log ak presence message
            Logger.i("AKCoreService", "presence message listener in,presence:" + presence.toString() + ",presence ID:" + presence.getStanzaId() + ",tips:" + presence.getStatus());

            // Unavailable MUC presences describe a member leaving; any exception is printed and
            // the listener returns.
            if (presence.getType().equals(Presence.Type.unavailable)) {

                try {
                    MUCUser user = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
                    if (user != null) {
                        // The item is cast to MucUserItem. A different item type throws, which the catch
                        // below logs before leaving the listener.
                        MucUserItem mucItem = (MucUserItem) user.getItem();
                        final String reason = mucItem.getReason();
                        final String jid_user = mucItem.getJid().toString();
                        // jid is the room JID with the member resource; its bare part is the group
                        // and that part's local name the simple name.
                        final String jid_proup = jid.split("/")[0];
                        final String simple_name_group = jid_proup.split("@")[0];
                        final String jid_kick_user = jid_user.split("/")[0];

                        // Only these three reasons are handled; any other leave presence just
                        // logs.
                        if ("kick".equals(reason) || "quit".equals(reason) || "removefriends".equals(reason)) {
                            MessageManager.addHandlerIntoRecver(new Executable() {
                                public void execute() {
                                    long vercode = Long.parseLong(mucItem.getVersionCode());
                                    long list_vercode = Long.parseLong(mucItem.getMucRoomListVersionCode());
                                    Group group = GroupManager.getInstance().getGroupbySimplename(simple_name_group);
                                    Logger.i("AKCoreService", "ak-kick-or-quit-remote ver-code:" + vercode + ",list-ver-code:" + list_vercode
                                            + ",local-ver-code:" + group.getmVersionCode() + ",g-onwer:" + group.getOwner());
                                    String operator = null;
                                    // The actor text is room JID and nickname split at "/"; the
                                    // bare part is kept as the operator, and stays null without a
                                    // "/".
                                    if (mucItem.getActor().toString().contains("/")) {
                                        String[] operator_array = mucItem.getActor().toString().split("/");
                                        operator = operator_array[0];
                                        String operator_name = operator_array[1];
                                    }
                                    // When the kicked or quitting JID is my own, the whole group
                                    // is handed to GroupKickedHandler. A removefriends naming me
                                    // takes the member-left path below.
                                    if ("kick".equals(reason) && localUserId.equals(jid_kick_user.split("@")[0])
                                            || ("quit".equals(reason) && localUserId.equals(jid_kick_user.split("@")[0]))) {
                                        Logger.w("AKCoreService", "owner kick me or I quit this group ");
                                        MessageManager.addHandlerIntoRecver(new GroupKickedHandler(group, group.getNickName(), reason, list_vercode, operator));
                                        return;
                                    } else {
                                        ConcurrentMap<String, GroupUser> member_map = group.getMemberMap();
                                        GroupUser groupUser = group.getMemberByJID(jid_kick_user);
                                        long time = DateUtils.getRightTime();
                                        String tips_content = null;
                                        // kick and removefriends share the removed tip; quit uses
                                        // the quit tip. Both name the operator.
                                        if ("kick".equals(reason) || "removefriends".equals(reason)) {
                                            tips_content = StringUtils2.generateGroupTipsContent(R.string.x_removed_group, jid_proup, jid_kick_user, operator);
                                        } else if ("quit".equals(reason)) {
                                            tips_content = StringUtils2.generateGroupTipsContent(R.string.x_quit_group, jid_proup, jid_kick_user, operator);
                                        }
                                        EventBusUtils.sendEvent(new GroupsChangedEvent());
                                        MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(group.getOwner()), jid_proup, "group", "recv_message", time, tips_content, false);
                                        // The leaving member's messages in this group are hidden
                                        // before the member leaves the member and manager maps.
                                        MessageManager.getInstance().hideAllMessagesByGroupAndMember(jid_proup, jid_kick_user);
                                        member_map.remove(groupUser.getName());
                                        ConcurrentMap<String, GroupUser> mGroupManagerMap = group.getmGroupManagerMap();
                                        if (mGroupManagerMap.get(groupUser.getName()) != null) {
                                            mGroupManagerMap.remove(groupUser.getName());
                                        }
                                        // As for room updates, members are saved only when the
                                        // remote group version is exactly one ahead; otherwise the
                                        // group list is synced.
                                        if (vercode - 1 == group.getmVersionCode()) {
                                            group.setmVersionCode(vercode);
                                            GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                                            GroupManager.getInstance().updateGroupsListSyncInfo(list_vercode);
                                        } else {
                                            GroupManager.getInstance().syncGroupsListInfo(list_vercode);
                                        }
                                        Logger.i("AKCoreService", "user: " + jid_kick_user + " quit or be kicked from group:" + jid + ",operator:" + operator);
                                        NoticeManager.getInstance().clearGroupAtMessageNotify(jid_proup, jid_kick_user.split("@")[0]);
                                        EventBus.getDefault().post(new GroupMemberLeftEvent(jid_kick_user.split("@")[0], jid_proup.split("@")[0]));
                                        AppContext.sendRefreshGroupInfoBrocast(null);
                                        AppContext.sendRefreshGroupListBrocast();
                                        AppContext.sendRefreshMsgBroadcast();
                                        return;
                                    }
                                }
                            });
                        }
                        Logger.w("AKCoreService", "recv single unknown in presence");
                    } else {
                        Logger.w("AKCoreService", "recv single unknown in presence,item is null.");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }


            } else {
                try {
                    MUCUser user = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
                    if (user == null) {
                        Logger.w("AKCoreService", "some presence ignore");
                        return;
                    }
                    // For available presences the item's role is read; only moderator is treated
                    // as a member being added.
                    MucUserItem mucItem = (MucUserItem) user.getItem();
                    String jid_user = mucItem.getJid().toString();
                    String role = mucItem.getRole().toString();
                    final String jid_proup = jid.split("/")[0];
                    final String simple_name_group = jid_proup.split("@")[0];
                    final String jid_added_user = jid_user.split("/")[0];
                    if ("moderator".equals(role)) {
                        MessageManager.addHandlerIntoRecver(new Executable() {

                            public void execute() {
                                Group group = GroupManager.getInstance().getGroupbySimplename(simple_name_group);
                                String strVer = mucItem.getVersionCode();
                                // Without a group version the presence cannot be ordered against
                                // local data and is ignored.
                                if (TextUtils.isEmpty(strVer)) {
                                    Logger.w("AKCoreService", "group version code is null,can't recognize ignore this presence");
                                    return;
                                }
                                long vercode = Long.parseLong(strVer);
                                long list_vercode = Long.parseLong(mucItem.getMucRoomListVersionCode());
                                Logger.i("AKCoreService", "local group ver-code:" + group.getmVersionCode() + ",remote-ver-code:" + vercode + ",list-ver:" + list_vercode);
                                ConcurrentHashMap<String, GroupUser> member_map = group.getMemberMap();
                                // The added user is looked up by local part; with no user nothing
                                // changes.
                                User user = UserManager.getInstance().getUserInfoByName(jid_added_user.split("@")[0], true, false);
                                User user_actor = UserManager.getInstance().getUserInfoByJid(mucItem.getActor().toString().split("/")[0]);
                                if (user == null) {
                                    Logger.w("AKCoreService", "get user is null update group memnber failed after owner invite one memebr");
                                    return;
                                }
                                GroupUser groupUser = new GroupUser(user);
                                groupUser.refreshPY();
                                long time = ((AKApplication) getApplication()).getRightTime();
                                String user_name = user.getName();
                                member_map.put(user_name, groupUser);
                                // The actor, when known, is named in the tip; otherwise the group
                                // owner.
                                String owner_name = user_actor != null ? user_actor.getName() : group.getOwner();
                                String tips_content;
                                // A pending join request for this user makes the tip say the
                                // request was agreed; otherwise it says the user joined.
                                if (NoticeManager.getInstance().isSomebodyRequestJoinTheGroup(jid_proup, user_name)) {
                                    tips_content = StringUtils2.generateGroupTipsContent(R.string.x_agree_x_join_group, jid_proup, jid_added_user, owner_name);
                                } else {
                                    tips_content = StringUtils2.generateGroupTipsContent(R.string.x_enjoin_group, jid_proup, jid_added_user, owner_name);
                                }
                                MessageManager.getInstance().generateOneTipsMessage(StringUtils2.getJidByName(owner_name), jid_proup, "group", "recv_message", time, tips_content, false);
                                // Members are saved in both cases here; a version gap also resyncs
                                // the group list.
                                if (vercode - 1 == group.getmVersionCode()) {
                                    group.setmVersionCode(vercode);
                                    GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                                    GroupManager.getInstance().updateGroupsListSyncInfo(list_vercode);
                                } else {
                                    GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                                    GroupManager.getInstance().syncGroupsListInfo(list_vercode);
                                }
                                Logger.i("AKCoreService", "user: " + jid_added_user + " recv invition from gorup:" + jid);
                                AppContext.sendRefreshGroupInfoBrocast(null);
                                AppContext.sendRefreshGroupListBrocast();
                                EventBusUtils.sendEvent(new GroupsChangedEvent());
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("AKCoreService", "presence type is available ,err happen");
                }
            }
            Logger.i("AKCoreService", "presence message listener out");
        }
    };


    /**
     * Set to the username at the start of each login in checkLoginPreconditions; the presence
     * listeners use it to spot my own account.
     */
    private String localUserId = null;

    /**
     * Maps the broadcast actions registered in onCreate to work. Branches that build an Executable
     * leave it in task, which is queued on the send side at the end; branches that return early
     * queue nothing there.
     */
    private BroadcastReceiver coreServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Logger.w("AKCoreService", "intent is null");
                return;
            }
            Executable task = null;
            String action = intent.getAction();
            Logger.i("AKCoreService", "mAKCoreServiceReceiver rev action:" + action + ",main thread name:" + Thread.currentThread().getName());
            // Always an automatic login, type 3.
            if (restartLoginAction.equals(action)) {// restart login
                executeLoginTask(3);
            } else if (Constants.stopServiceAction.equals(action)) {
                // These flags are set before stopSelf so they are already in place when the
                // service tears down. killProcessOnExit defaults to true when the extra is absent,
                // while the field itself starts as false.
                restartOnDestroy = false;
                // These extras decide what onDestroy clears; absent extras keep nothing cleared.
                clearUsernameOnExit = intent.getBooleanExtra("stop_service_need_clear_username", false);
                clearPasswordOnExit = intent.getBooleanExtra("stop_service_need_clear_pwd", false);
                clearDataOnExit = intent.getBooleanExtra("stop_service_need_clear_data", false);
                killProcessOnExit = intent.getBooleanExtra("need_kill_process", true);
                AKCoreService.this.stopSelf();
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Sent on every connectivity change, before any of the checks below.
                EventBusUtils.sendEvent(RefreshEvent2.getInstance("cmr-action"));
                // Before the first login, only imRightAction is broadcast. The refresh event
                // above is still sent on every connectivity change.
                if (!AKApplication.isAppHadLogin()) {
                    Logger.i("AKCoreService", "not init Complete-in-connectity-changed.");
                    AKCoreService.this.sendAKBroadcast(imRightAction);
                    return;
                }

                // While a login runs, connectivity changes are ignored; the login itself reports
                // failure.
                if (ConnectionManager.getInstance().isDoLogin()) {
                    Logger.i("AKCoreService", "IS doing login");
                    return;
                }

                XMPPTCPConnection conn = ConnectionManager.getInstance().getConnection();
                // Physical network present: an effective connection only needs its listeners in
                // place; otherwise a reconnect is tried. No network marks the app offline without
                // reconnecting.
                if (AKeyChatUtils.isNetWorkAvailableInPhysical()) {
                    boolean isEffective = ConnectionManager.getInstance().isEffective();
                    Logger.i("AKCoreService", "receive network connectivity changed, is effective:" + isEffective);
                    if (isEffective) {
                        if (chatListenersRegistered == false) {
                            registerChatListeners();
                        } else {
                            AKCoreService.this.addMucInviteListener(conn);
                        }
                    } else {
                        tryReconnect("network_accessibility_reconnect");
                    }
                } else {
                    Logger.d("AKCoreService", "network connection is lost,should not start reconnect");
                    AppConfigManager.getInstance().setOnline(false);
                }
            } else if (Constants.actionReconnectState.equals(action)) {
                // Read before handling, because a disconnect during a login needs different
                // handling.
                boolean ignorethisRcv = ConnectionManager.getInstance().isDoLogin(); //when I logon,Xmpp disconnected, need cancel the login task end re-login
                Logger.i("AKCoreService", "ignorethisRcv:" + ignorethisRcv);
                String reconnect_state = intent.getStringExtra("reconnect_state");
                Logger.i("AKCoreService", "receive reconnection action,status:" + reconnect_state);
                if (reconnect_state.equals("xmpp.disconnected")) {
                    // Messages are held back until the connection is online again.
                    MessageReliabilityWorker.getInstance().waitingForOnline();
                    // A disconnect during an ongoing login abandons that login: the server is
                    // marked not effective and the login flag is cleared, and after 3000 ms
                    // restartLoginAction is re-broadcast, which lands in the restart-login
                    // branch above. The early return keeps anything else from being queued for
                    // this broadcast.
                    if (ignorethisRcv) {
                        Logger.i("AKCoreService", "ignorethisRcv :" + ignorethisRcv + "when I logon,Xmpp disconnected, need cancel the login task end re-login");
                        AppConfigManager.getInstance().getServer().setEffective(false);
                        ConnectionManager.getInstance().setIsDoLogin(false);
                        AKCoreService.this.asimCoreServicePostRunner(() -> sendAKBroadcast(restartLoginAction), 3000);
                        return;
                    }
                } else if (reconnect_state.equals("xmpp.connected")) {
                    // The first connected event adds all chat listeners; later ones only add the
                    // invite listener again.
                    if (chatListenersRegistered == false) {
                        registerChatListeners();
                    } else {
                        AKCoreService.this.addMucInviteListener(ConnectionManager.getInstance().getConnection());
                    }
                    // Balances the cpuLock taken on xmpp.connecting.
                    ConnectionManager.getInstance().cpuUnlock();
                    Logger.i("UserManager", "CONNECTED 2");

                    // A collect-log request saved by an earlier failed upload is picked up again,
                    // and a pending result notice resent.
                    task = restorePendingLogUpload();
                    resendCollectLogNotice();
                } else if (reconnect_state.equals("xmpp.connecting")) {
                    Logger.i("AKCoreService", "rcv connecting");
                    MessageReliabilityWorker.getInstance().waitingForOnline();
                    // The CPU lock is held from connecting until the connected event unlocks it.
                    ConnectionManager.getInstance().cpuLock();
                    AppConfigManager.getInstance().setOnline(false);
                    Logger.i("AKCoreService", "start ConnThread; reconn");
                    AKCoreService.this.tryReconnect("xmpp_reconnect");
                }
            } else if (Constants.aukeyStatusUpdateAction.equals(action) || ABKeySettingActivity.UPDATE_BINDED_INIT_ACTION.equals(action)) { //change binding ak / login success need disconnect
                // When a binding key is attached and a user is loaded, stored encrypted messages
                // are decrypted in a batch on the receive side.
                if (AKeyManager.getInstance().getAttachedBindingAKey() != null) {
                    if (UserManager.getInstance().getUserMe() != null) {
                        Logger.i("AKCoreService", "now binding akey attached, start batch decryption task.");
                        MessageManager.addHandlerIntoRecver(new RawEncryptedMessageHandler(context));
                    }
                }
            } else if (Constants.receiptsReadAction.equals(action)) { //send read receipt
                //send read receipt if switch on.
                if (!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
                    Logger.w("AKCoreService", "switch is off,do not send read receipts");
                    return;
                }

                // The peer, chat type and message ids come from the intent; the chat type picks
                // the receipt handler, and an unknown type queues nothing.
                String peerJid = intent.getStringExtra("immessage.receipts.key.peer");
                String chatType = intent.getStringExtra("message.prop.type.chat");
                ArrayList<String> msgIds = intent.getStringArrayListExtra("immessage.receipts.key.messages");
                if ("single".equals(chatType) || "channel".equals(chatType)) {
                    task = new MessageReadReceiptsHandler(peerJid, msgIds);
                } else if ("unstable".equals(chatType)) {
                    task = new UnstableMessageReadReceiptsHandler(peerJid, msgIds);
                } else if ("group".equals(chatType)) {
                    Logger.d("AKCoreService", "recv group chat read receipt action.");
                    task = new GroupMessageReadReceiptsHandler(msgIds);
                } else {
                    Logger.w("AKCoreService", "unknown message type want to send read receipt.");
                }
            } else if (Constants.remoteDestroyAction.equals(action)) {
                // The message to destroy is passed as a Parcelable; single, unstable and channel
                // chats use one handler, group another.
                ChatMessage tosenddestroymsg = intent.getParcelableExtra("immessage.remotedestroy.key.message");
                String chatType = tosenddestroymsg.getChatType();
                if ("single".equals(chatType) || "unstable".equals(chatType) || "channel".equals(chatType)) {
                    Logger.i("AKCoreService", "send remote destroy:" + chatType);
                    task = new RemoteDestroyMessageHandler(tosenddestroymsg);
                } else if (tosenddestroymsg.getChatType().equals("group")) {
                    task = new GroupRemoteDestroyMessageHandler(tosenddestroymsg);
                }
            } else if (Constants.buckRemoteDestroyAction.equals(action)) {
                String userJid = intent.getStringExtra("name");
                String chatType = intent.getStringExtra("message.prop.type.chat");
                ArrayList<String> msgIds = intent.getStringArrayListExtra("destroy_msgs_id_list_key");
                // The bulk handler gets chat type, peer and id list without checks here.
                task = new BulkRemoteDestroyHandler2(chatType, userJid, msgIds);
            } else if (Constants.receiptsDestroyedAction.equals(action)) {
                //send burn receipt.
                if (!AppConfigManager.getInstance().getPrivacyDestroySwitch()) {
                    Logger.w("AKCoreService", "switch is off,do not send burn receipts");
                    return;
                }
                // Burn receipts follow the same chat-type split as remote destroys and are sent
                // only with the destroy privacy switch on.
                ChatMessage msg = intent.getParcelableExtra("immessage.receipts.key.message");
                String chatType = msg.getChatType();
                if ("single".equals(chatType) || "unstable".equals(chatType) || "channel".equals(chatType)) {
                    task = new BurnReceiptHandler(msg);
                } else if ("group".equals(msg.getChatType())) {
                    Logger.w("AKCoreService", "group chat messge burn,msg id:" + msg.toString());
                    task = new GroupBurnReceiptHandler(msg);
                }
            } else if (Constants.sendFileAction.equals(action)) {
                ChatMessage msg = intent.getParcelableExtra("immessage.sendfile.key.message");
                //check xmpp connection.
                XMPPConnection conn = ConnectionManager.getInstance().getConnection();
                // Without an authenticated connection the message is marked error and posted at
                // once; the file task is still built and queued below.
                if (conn == null || !conn.isAuthenticated()) {
                    msg.setStatus("error");
                    EventBus.getDefault().post(new MessageEvent(msg, false, false));
                }
                Logger.d("AKCoreService", "send file action in single chat");
                // Sending during an active unstable chat counts as activity for it.
                if (UnStableChatManager.getIntance().getmActiveUnstableChatID() != null) {
                    UnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                }
                task = AKCoreService.this.createFileSendTask(msg);
            } else if (Constants.sendMessageAction.equals(action)) {
                // Text send without retry.
                task = AKCoreService.this.createSendTask((ChatMessage) intent.getParcelableExtra("immessage.sendmessage.key.message"), false);
            } else if (Constants.groupUpdateAction.equals(action)) {
                String groupName = intent.getStringExtra("immessage.group.key.group.name");
                String avatarPath = intent.getStringExtra("immessage.group.key.group.info");
                task = new GroupAvatarUploadHandler(groupName, avatarPath);
            } else if (Intent.ACTION_MEDIA_SHARED.equals(action)) {
                // When the SD card root becomes unavailable a toast tells the user; otherwise the
                // event is only logged.
                if (null == FileUtils.getSDCardRootDirectory()) {
                    Logger.d("AKCoreService", "sdcard switch to mass storage mode at time:" + DateUtils.getCurDateStr() + ",which effect our APP");
                    EventBus.getDefault().post(new ToastEvents(AKCoreService.this.getString(R.string.sdcard_swtich_to_mass_storage)));
                } else {
                    Logger.d("AKCoreService", "sdcard switch to mass storage mode at time:" + DateUtils.getCurDateStr() + ",which don't effect our APP");
                }
            } else if (Constants.showToastAction.equals(action)) {
                // A string resource id is preferred; without it a literal text is shown if
                // present.
                int toastStringRes = intent.getIntExtra("toast_content_key", -1);
                if (-1 != toastStringRes) {
                    AKCoreService.this.showToastById(toastStringRes, Toast.LENGTH_SHORT);
                    return;
                }
                String msg = intent.getStringExtra("toast_content_string_key");
                if (null != msg) AKCoreService.this.showToast(msg, Toast.LENGTH_SHORT);
            } else if (Constants.deleteSessionHomeAction.equals(action)) {
                String with = intent.getStringExtra("delete_session_key");
                if (null != with) {
                    // The delete goes to the server side first; then my own burn-after-read
                    // messages in that chat are hidden and a BurnAfterReadEvent is posted for
                    // each.
                    MessageManager.addHandlerIntoSender(new DeleteSessionHandler(with));
                    List<ChatMessage> mss = MessageManager.getInstance().getSessionMessages(with);
                    if (null != mss && !mss.isEmpty()) {
                        for (ChatMessage ms : mss) {
                            if (null != ms && ms.getDir().equals("send_message") && ms.getDestroy().equals("burn_after_read")) {
                                MessageManager.getInstance().hideMessageByUniqueId(ms.getUniqueId());
                                EventBus.getDefault().post(new BurnAfterReadEvent(ms));
                            }
                        }
                    }
                } else {
                    Logger.d("AKCoreService", "with or type is null,with:" + with);
                    return;
                }
            } else if (Constants.deleteContactMsgAction.equals(action)) {
                String userJid = intent.getStringExtra("delete_contact_msg_key");
                if (userJid != null) {
                    MessageManager.addHandlerIntoSender(new JidRemoteDestroyHandler(userJid));
                } else {
                    Logger.w("AKCoreService", "userJid is null,user jid");
                }
            } else if (Constants.sessionDeleteReceiptAction.equals(action)) {
                Logger.d("AKCoreService", "send bulk remote destroy receipt.");
                // Receipt for a session delete: status defaults to 1 and version to 0 when the
                // extras are missing; the first id and packet id come from the intent.
                MessageManager.addHandlerIntoSender(new BulkDestroyReceiptHandler(intent.getStringArrayListExtra("session_delete_receipt_action_key")
                        , "bulk_destroy_type_session", intent.getIntExtra("delete_receipt_statue", 1),
                        intent.getIntExtra("remote_destroy_version", 0), "", intent.getStringExtra("FIRST_IN_LIST"), intent.getStringExtra("packetID")));
            } else if (Constants.jidDeleteReceiptAction.equals(action)) {
                Logger.i("AKCoreService", "send jid bulk remote destroy receipt.");
                // Receipt for a delete of everything with a JID: status 0, version defaulting to
                // 1, and the requesting device passed on.
                MessageManager.addHandlerIntoSender(new BulkDestroyReceiptHandler(intent.getStringArrayListExtra("jid_delete_receipt_action_key")
                        , "bulk_destroy_type_jid", 0,
                        intent.getIntExtra("remote_destroy_version", 1), intent.getStringExtra("jid_delete_receipt_fromhd"), "", ""));
            } else if (Constants.roomDestroyReceiptAction.equals(action)) {
                Logger.i("AKCoreService", "send room remote destroy receipt.");
                MessageManager.addHandlerIntoSender(new SendRoomDestroyReceiptHandler(intent.getStringExtra("mucroom"),
                        intent.getStringExtra("src"), intent.getStringExtra("id")));
            } else if (Constants.stopAsimAppAction.equals(action)) {
                Logger.d("AKCoreService", "recv stop app action.");
                // Without a cause the shutdown reason is unknown; otherwise the cause is a string
                // resource shown as a conflict message.
                int cause = intent.getIntExtra("toast_content_key", -1);
                int pidDebug = intent.getIntExtra("asim_app_pid_key", -1);
                if (-1 == cause) {
                    AKCoreService.this.shutdownOnError("unknown", -1, pidDebug);
                    return;
                }
                AKCoreService.this.shutdownOnError("conflict", cause, pidDebug);
            } else if (Constants.deleteAllCipherMsgAction.equals(action)) {
                MessageManager.addHandlerIntoSender(new CipherDestroyReceiptHandler(intent.getStringExtra("delete_all_cipher_msg_action")));
            }
            if (task != null) {
                MessageManager.addHandlerIntoSender(task);
            }
        }
    };

    /**
     * Set once registration succeeds and never cleared in this class, so later connect events only
     * add the invite listener again.
     */
    private boolean chatListenersRegistered = false;
    // unstable chat
    private IUnStableCallService.Stub unstableChatCallback = new IUnStableCallService.Stub() {


        @Override
        public void make_unstablechat_call(String userJid, String peerJid, String id) throws RemoteException {
            AKCoreService.this.startUnstableChatCall(userJid, peerJid, id);
        }

        @Override
        public void unstablechat_hangup(String userJid, String peerJid, String id) throws RemoteException {
            AKCoreService.this.hangUpUnstableChat(userJid, peerJid, id);
        }

        @Override
        public void unstablechat_busy(String userJid, String peerJid, String id) throws RemoteException {
            AKCoreService.this.sendUnstableChatBusy(userJid, peerJid, id);
        }

        @Override
        public void unstablechat_heart(String userJid, String peerJid, String id) throws RemoteException {
            AKCoreService.this.sendUnstableChatHeart(userJid, peerJid, id);
        }


        @Override
        public void unstablechat_destroy(String userJid, String peerJid, String id) throws RemoteException {
            AKCoreService.this.sendUnstableChatDestroy(userJid, peerJid, id);
        }

        @Override
        public void unstablechat_accept(String userJid, String peerJid, String id) throws RemoteException {
            AKCoreService.this.sendUnstableChatAccept(userJid, peerJid, id);
        }

        @Override
        public void unstablechat_config(String userJid, String peerJid, String id) throws RemoteException {
            AKCoreService.this.sendUnstableChatConfig(userJid, peerJid, id);
        }
    };
    private boolean isStopped = false;

    private static final String TAG = "AKCoreService";

    /**
     * The filter admits only stanzas with this extension, so the cast gives the extension for
     * ChannelManager.
     */
    private StanzaListener unfollowListener = stanza -> {
        UnfollowChannelExtension presence = (UnfollowChannelExtension) stanza.getExtension(UnfollowChannelExtension.elementName,
                UnfollowChannelExtension.namespace);
        ChannelManager.getSingleton().handleUnFollowPresence(presence);
    };

    /**
     * Same as unfollowListener but for the channel follow extension.
     */
    private StanzaListener followListener = stanza -> {
        ChannelSubscribePresenceExtension presence = (ChannelSubscribePresenceExtension) stanza.getExtension(
                ChannelSubscribePresenceExtension.ELEMENT_NAME, ChannelSubscribePresenceExtension.NAMESPACE);
        ChannelManager.getSingleton().handleFollowPresence(presence);
    };

    /**
     * 处理清除会话未读数与删除会话的presence
     */
    private StanzaListener cleanUnreadPresenceListener = stanza -> {
        // The sender's full JID text, with resource, used below to spot my own device.
        Presence presence = (Presence) stanza;
        String jid = stanza.getFrom().toString();
        String sessionId = null;
        Logger.i(TAG, "clean-unread-num and delete-session presence listener in,presence:" + presence.toString() +
                ",presence ID:" + presence.getStanzaId());
        CleanUnreadExtension pp = (CleanUnreadExtension) presence.getExtension(CleanUnreadExtension.elementName,
                CleanUnreadExtension.namespace);
        if (pp != null) {
            try {
                // The extension carries a Base64 protobuf; parse errors are caught and printed.
                Akeychat.ChatSessionCleanUnreadPresence cspu = Akeychat.ChatSessionCleanUnreadPresence.parseFrom(Base64Codec.decode(
                        pp.getProtobuf()));
                if (cspu != null) {
                    sessionId = cspu.getSessionId();
                    Logger.i(TAG, "clean-unread-num,sessionId:" + sessionId);
                }
                if (TextUtils.isEmpty(sessionId)) {
                    Logger.i(TAG, "clean-unread-num,sessionId is null.");
                    return;
                }
                String res = AppConfigManager.getInstance().getResource();
                // A clear sent by this same device is ignored. Example: "alice@host/phone" with
                // localUserId alice and my resource phone returns here; the same account on
                // another resource is applied.
                if (jid.contains("/") && jid.split("@")[0].equals(localUserId) && jid.split("/")[1].equals(res)) {
                    Logger.w(TAG, "clean-unread-num,it's me do nothing");
                    return;
                }
                final String tmpId = sessionId;
                MessageManager.addHandlerIntoRecver(() -> {
                    SessionInfo sessionInfo = SessionManager.getInstance().getAKSessionBySessionId(tmpId);
                    if (sessionInfo == null) {
                        Logger.w(TAG, "session is null:" + tmpId);
                    } else {
                        String with = sessionInfo.getWith();
                        // Unread drops to 0 with the current time, and the open chat is refreshed
                        // by the event.
                        SessionManager.getInstance().updateSessionUnreadCountByWith(with, 0,
                                "" + DateUtils.getRightTime());
                        EventBus.getDefault().post(new GlobalRefreshEvent(sessionInfo.getWith(), sessionInfo.getChatType()));
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //清除会话
            SessionDeleteExtension spu = (SessionDeleteExtension) presence.getExtension(SessionDeleteExtension
                    .elementName, SessionDeleteExtension.namespace);
            if (spu != null) {
                try {
                    // A session delete has the same shape and the same own-device check as the
                    // unread clear.
                    Akeychat.ChatSessionDeletePresence cspu = Akeychat.ChatSessionDeletePresence.parseFrom(Base64Codec.decode(spu
                            .getProtobuf()));
                    if (cspu != null) {
                        sessionId = cspu.getSessionId();
                        Logger.i(TAG, "delete-session,sessionId:" + sessionId);
                    }
                    if (TextUtils.isEmpty(sessionId)) {
                        Logger.i(TAG, "delete-session,sessionId is null.");
                        return;
                    }
                    String res = AppConfigManager.getInstance().getResource();
                    if (jid.contains("/")) {
                        if (jid.split("@")[0].equals(localUserId) && jid.split("/")[1].equals(res)) {
                            Logger.w(TAG, "delete-session,it's me do nothing");
                            return;
                        }
                    }

                    final String tmpId = sessionId;
                    MessageManager.addHandlerIntoRecver(() -> {
                        SessionInfo sessionInfo = SessionManager.getInstance().getAKSessionBySessionId(tmpId);
                        if (sessionInfo == null) {
                            Logger.w(TAG, "session is null:" + tmpId);
                        } else {
                            String with = sessionInfo.getWith();
                            if (!TextUtils.isEmpty(with)) {
                                // For single chats the notification is cleared through the contact
                                // object; otherwise through the session's with string.
                                if ("single".equals(sessionInfo.getChatType())) {
                                    NoticeManager.getInstance().clearIMMessageNotify(UserManager.getInstance().getUserIncontacters(with));
                                } else {
                                    NoticeManager.getInstance().clearIMMessageNotify(with);
                                }
                                MessageManager.getInstance().deleteSessionMessage(with);
                            }
                            EventBus.getDefault().post(new DeleteSessionEvent());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.i(TAG, "clean-unread-num and delete-session presence listener out");
    };


    /**
     * Deletes single-chat messages by sequence number when another device deleted them.
     */
    private StanzaListener deleteSingleChatMsgListener = stanza -> {
        Presence presence = (Presence) stanza;
        Logger.i(TAG, "delete-singleChatMsg presence listener in,presence:" + presence.toString() + ",presence ID:"
                + presence.getStanzaId());
        String sessionId = null;
        List<Long> seqNos = new ArrayList<Long>();
        SingleChatDeleteExtension pp = (SingleChatDeleteExtension) presence.getExtension(SingleChatDeleteExtension
                .elementName, SingleChatDeleteExtension.namespace);
        if (pp != null) {
            try {
                Akeychat.ChatMessageDeletePresence cspu = Akeychat.ChatMessageDeletePresence.parseFrom(Base64Codec.decode(pp
                        .getProtobuf()));
                if (cspu != null) {
                    sessionId = cspu.getSessionId();
                    seqNos = cspu.getSeqNosList();
                    Logger.i(TAG, "delete-singleChatMsg,sessionId:" + sessionId + ",seqNos sizes:" + seqNos.size());
                }
                // Both a session id and at least one sequence number are needed.
                if (TextUtils.isEmpty(sessionId) || seqNos.size() == 0) {
                    Logger.i(TAG, "delete-singleChatMsg,sessionId or seqNos is null.");
                    return;
                }
                final String tmpId = sessionId;
                final List<Long> tmpSeqNos = seqNos;
                MessageManager.addHandlerIntoRecver(new Executable() {
                    @Override
                    public void execute() {
                        SessionInfo sessionInfo = SessionManager.getInstance().getAKSessionBySessionId(tmpId);
                        if (sessionInfo == null) {
                            Logger.w(TAG, "session is null:" + tmpId);
                        } else {
                            String with = sessionInfo.getWith();
                            // The session's last message is read once before deleting, so each
                            // deleted message is compared with the original last one.
                            ChatMessage lastMessage = SessionManager.getInstance().getLastMessage(with);
                            List<ChatMessage> msgList = new ArrayList<ChatMessage>();
                            for (int i = 0; i < tmpSeqNos.size(); i++) {
                                long seqNo = tmpSeqNos.get(i);
                                ChatMessage tmpMsg = MessageManager.getInstance().getOneMsgByWithAndSeqNo(with,
                                        seqNo);
                                if (tmpMsg != null) {
                                    MessageManager.getInstance().delChatHisById(tmpMsg.getId());
                                    MessageManager.getInstance().deleteChatMessageAttachment(tmpMsg);
                                    // Deleting an unread message lowers the unread count; deleting
                                    // the last message moves the session's last message back.
                                    if ("unread".equals(tmpMsg.getReadStatus())) {
                                        SessionManager.getInstance().updateSessionUnreadWhenDelUnreadMsg(with);
                                    }
                                    if (tmpMsg.getUniqueId().equals(lastMessage.getUniqueId())) {
                                        SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(tmpMsg);
                                    }
                                    // A refresh is posted for each deleted message, and one
                                    // DeleteChatMessageEvent with all ids after the loop.
                                    EventBus.getDefault().post(new GlobalRefreshEvent(sessionInfo.getWith(), sessionInfo
                                            .getChatType()));
                                    msgList.add(tmpMsg);
                                }
                            }
                            EventBus.getDefault().post(new DeleteChatMessageEvent(tmpId, tmpSeqNos, msgList));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.i(TAG, "delete-singleChatMsg presence listener out");
    };

    private StanzaListener clearAllMsgListener = stanza -> {
        Presence presence = (Presence) stanza;
        // Sender as text, kept to tell whether the clear came from this device.
        String from = UserManager.getStrJid(stanza.getFrom());
        ClearAllMessageExtension pp = (ClearAllMessageExtension) presence.getExtension(ClearAllMessageExtension.elementName,
                ClearAllMessageExtension.namespace);
        if (pp != null) {
            MessageManager.addHandlerIntoRecver(() -> {
                Logger.i(TAG, "receive one delete all message presence so delete all message");
                MessageManager.getInstance().deleteAllMessage();
                SessionManager.getInstance().clearAllSessionsExceptAkeyCloud();
                // The toast appears only when the sender text does not end with this device's
                // resource.
                if (!from.endsWith(AppConfigManager.getInstance().getResource())) {  //It's not from myself
                    EventBusUtils.sendEvent(new ToastEvents(StringUtils2.getStrByResId(R.string.do_clear_all_msg_op_in_other_device)));
                }
            });
        }
        Logger.i(TAG, "clear all msg presence listener out");
    };

    /**
     * 用户专有信息同步监听器
     */
    private StanzaListener userPrivateInfoListener = s -> {
        Presence presence = (Presence) s;
        Logger.i(TAG, "userExPrivateInfo presence listener in.");
        // The property is a Base64 protobuf of private settings; an empty value does nothing.
        String info = MessageManager.getStringProperty(presence, "presence.privateprop.update.info");
        if (!TextUtils.isEmpty(info)) {
            try {
                Akeychat.UserPrivateSyncResponse response = Akeychat.UserPrivateSyncResponse.parseFrom(Base64Codec.decode(info));
                if (response != null) {
                    MessageManager.addHandlerIntoRecver(createPrivateSyncTask(response));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private StanzaListener licenseConfigListener = stanza -> {
        // The whole license presence is handed to VipModelManager; a decode error is only printed.
        String ret = MessageManager.getStringProperty(stanza, "presence.prop.update.license.config");
        Logger.i(TAG, "license info changed:" + ret);
        try {
            VipModelManager.getInstance().handleChangedLicenseInfo(Akeychat.LicensePresenceInfo.parseFrom(Base64Codec.decode(ret)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    };

    private StanzaListener voipCtrlMsgListener = stanza -> {
        // The filter admits only these five VoIP control types; each goes to its own VoIpManager
        // handler.
        String msgType = MessageManager.getStringProperty(stanza, "message.prop.ctrl.msgtype");
        Message message = (Message) stanza;
        if ("voip_call".equals(msgType)) {
            VoIpManager.getInstance().handleVoIpInviteCallMessage(message);
        } else if ("voip_kick".equals(msgType)) {
            VoIpManager.getInstance().handleVoIPKickMessage(message);
        } else if ("voip_audio_control".equals(msgType)) {
            VoIpManager.getInstance().handleVoIPAudioCtrlMessage(message);
        } else if ("voip_video_control".equals(msgType)) {
            VoIpManager.getInstance().handleVoIPVideoCtrlMessage(message);
        } else if ("voip_audio_status".equals(msgType)) {
            VoIpManager.getInstance().handleAudioConferenceUpdateStatus(message);
        }

    };

    /**
     * Builds the upload from the request saved by saveCollectLog, or returns null when none is
     * saved or it does not parse.
     */
    private Executable restorePendingLogUpload() {
        Executable task = null;
        String saved = AppConfigManager.getInstance().getCollect_log();
        if (saved != null) {
            try {
                org.json.JSONObject jObj = new org.json.JSONObject(saved);
                String startTime = jObj.getString("start_time");
                String endTime = jObj.getString("end_time");
                String collectId = jObj.getString("collect_id");
                if (startTime != null && endTime != null && collectId != null) {
                    task = createLogUploadTask(startTime, endTime, collectId);
                }
            } catch (JSONException exp) {
                exp.printStackTrace();
            }
        }
        return task;
    }

    /**
     * Adds all chat listeners and the outgoing interceptor to the current connection. Any
     * exception leaves the flag false, so the next connected event tries again.
     */
    private void registerChatListeners() {
        try {
            XMPPConnection conn = ConnectionManager.getInstance().getConnection();
            if (conn != null) {
                conn.addSyncStanzaListener(chatMessageListener, MessageTypeFilter.CHAT);
                conn.addSyncStanzaListener(groupMessageListener, MessageTypeFilter.GROUPCHAT);
                conn.addSyncStanzaListener(stanzaListener, normalMessageFilter);
                conn.addSyncStanzaListener(receiptListener, messageOrPresenceFilter);
                conn.addSyncStanzaListener(burnReceiptListener, mucStatusFilter);
                conn.addSyncStanzaListener(groupEventListener, mucRoomControlFilter);
                conn.addSyncStanzaListener(delayPingListener, acceptAllFilter);
                conn.addPacketInterceptor(reliabilityInterceptor, notReceiptFilter);
                addMucInviteListener(conn);
                Logger.i(TAG, "add listener for chat manager");
                this.chatListenersRegistered = true;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * The call state goes out as an UnStableCallInfo of peer, action code and chat id.
     */
    public void akUnstableChatBroadcast(String actionCode, String peerJid, String chatId) {
        Intent intent = new Intent(Constants.unstableChatCallStateAction);
        intent.putExtra(UnStableChatStatusReceiver.CALL_INFO_KEY, new UnStableCallInfo(peerJid, actionCode, chatId));
        context.sendBroadcast(intent);
    }

    /**
     * Three outcomes: success clears the saved request and reports the URL; a failed upload with a
     * file saves the request for a later try and reports nothing; no file reports log lost.
     */
    private Executable createLogUploadTask(String startTime, String endTime, String collectId) {
        return new SendLogFileHandler(collectId,
                context, startTime, endTime, (success, file, url) -> {
            Map<String, String> result = new HashMap<>();
            if (success) {
                Logger.i(TAG, "upload ok resUrl success :" + url);
                AppConfigManager.getInstance().saveCollect_log(null);
                FileUtils.deleteFile(file);
                result.put("collect_id", collectId);
                result.put("status", "success");
                result.put("logurl", url);
            } else if (file != null) {
                Logger.i(TAG, "upload log to qi niu failed");
                saveCollectLog(collectId, startTime, endTime);
                FileUtils.deleteFile(file);
                return;
            } else {
                Logger.i(TAG, "no log to upload");
                result.put("collect_id", collectId);
                result.put("status", "log lost");
            }
            notifyLogUploadResult(result);
        });
    }

    /**
     * Sends the result to the app server over HTTPS with the access token and three retries. A
     * non-zero result code is saved for resending; it is tried again 3 s later on the io thread
     * only while the connection is not effective.
     */
    private void notifyLogUploadResult(final Map<String, String> upLoadResult) {
        String requestUrl = "https://" + AppConfigManager.getInstance().getServer().getAppSrvHost() + ":"
                + AppConfigManager
                .getInstance().getServer().getAppSrvPort() + "/";
        OkHttpClient.Builder httpClient = HttpUrlTools.getOkHttpClientBuilder(requestUrl, AppConfigManager.getInstance().getAccessToken());
        httpClient.addInterceptor(new RetryInterceptor(3));

        OkHttpClient client = httpClient.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(requestUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
        LogResultApi uploadApi = retrofit.create(LogResultApi.class);
        uploadApi.notifyResult(upLoadResult)
                .subscribeOn(Schedulers.io())
                .subscribe(new BaseObserver<LogResult>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(LogResult result) {
                        // A result of 0 clears the saved notice; any other code keeps the result
                        // for resendCollectLogNotice.
                        if (result.code != 0) {
                            JSONObject object = new JSONObject();
                            object.put("collect_id", upLoadResult.get("collect_id"));
                            object.put("status", upLoadResult.get("status"));
                            object.put("logurl", upLoadResult.get("logurl"));
                            saveResendLogNotice(object.toJSONString());

                            if (ConnectionManager.getInstance().isEffective()) {
                                Logger.i(TAG, "notify log upload, disconnection break");
                            } else {
                                try {
                                    Logger.i(TAG, "notify log upload , connection retry");
                                    Thread.sleep(3000);
                                    notifyLogUploadResult(upLoadResult);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            saveResendLogNotice(null);
                        }
                    }
                });
    }

    /**
     * Saved in the same shape restorePendingLogUpload reads back.
     */
    private void saveCollectLog(String collectId, String startTime, String endTime) {
        org.json.JSONObject jsonObj = new org.json.JSONObject();
        try {
            jsonObj.put("start_time", startTime);
            jsonObj.put("end_time", endTime);
            jsonObj.put("collect_id", collectId);
            AppConfigManager.getInstance().saveCollect_log(jsonObj.toString());
        } catch (JSONException exp) {
            exp.printStackTrace();
        }

    }

    private void saveResendLogNotice(String result) {
        AppConfigManager.getInstance().saveReSendCollectLogNotice(result);
    }


    /**
     * Adds the invite listener with mucUserFilter; with no connection nothing happens.
     */
    private void addMucInviteListener(XMPPConnection conn) {
        if (conn == null || mucInviteListener == null) {
            Logger.i(TAG, "addMucInviteListener ;invitationListener is null or conn is null");
            return;
        }
        Logger.i(TAG, "add muc invite listener");
        conn.addSyncStanzaListener(mucInviteListener, mucUserFilter);
    }

    private void addPresenceInfoListener() {
        // Admits presences carrying the public update property.
        StanzaFilter updatePropFilter = stanza -> {
            if (stanza instanceof Presence) {
                String ret = MessageManager.getStringProperty((Presence) stanza,
                        "presence.prop.update.info");
                return ret != null;
            } else {
                return false;
            }
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(userPublicPresenceListener,
                updatePropFilter);

    }

    private void addGlobalParamsListener() {
        StanzaFilter updatePropFilter = stanza -> {
            if (stanza instanceof Presence) {
                String ret = MessageManager.getStringProperty(stanza,
                        "presence.prop.update.global.params");
                return ret != null;
            } else {
                return false;
            }
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(globalParamsListener,
                updatePropFilter);

    }

    private void addSubscribeListener() {

        // Admits plain subscribe presences and presences with the subscribed extension.
        StanzaFilter subscribeFilter = stanza -> {
            if (stanza instanceof Presence) {
                Presence.Type type = ((Presence) stanza).getType();
                if (Presence.Type.subscribe == type) {
                    Logger.i(TAG, "is subscribe ,type:" + type);
                    return true;
                }
                ExtensionElement extension = stanza.getExtension(SubscribedMessageExtension.elementName,
                        SubscribedMessageExtension.namespace);
                if (extension instanceof SubscribedMessageExtension) {
                    Logger.i(TAG, "is new-subscribe ,type:" + type);
                    return true;
                }
            }
            return false;
        };

        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(subscribeListener,
                subscribeFilter);

    }


    private void addFollowListener() {

        StanzaFilter followFilter = stanza -> {
            ExtensionElement extension = stanza.getExtension(ChannelSubscribePresenceExtension.ELEMENT_NAME,
                    ChannelSubscribePresenceExtension.NAMESPACE);
            return extension instanceof ChannelSubscribePresenceExtension;

        };

        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(followListener,
                followFilter);

    }

    private void addUnFollowListener() {

        StanzaFilter unFollowFilter = stanza -> {

            ExtensionElement extension = stanza.getExtension(UnfollowChannelExtension.elementName,
                    UnfollowChannelExtension.namespace);
            return extension instanceof UnfollowChannelExtension;

        };

        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(unfollowListener,
                unFollowFilter);

    }

    /**
     * Admits available and unavailable presences only.
     */
    private void addPresenceListener(){
        StanzaFilter presenceFilter = new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                if ((stanza instanceof Presence)){
                    Presence presence = (Presence) stanza;
                    Presence.Type type = presence.getType();
                    Logger.d(TAG,"presence packet type " + type +", status " + presence.getStatus()+", from "+presence.getFrom());
                    if ((Presence.Type.available.equals(type)) || (Presence.Type.unavailable.equals(type))) {
                        return true;
                    }
                }
                return false;
            }
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(presenceListener,presenceFilter);
    }

    /**
     * Adds every presence-side listener; with no connection none is added. Called when local data
     * has loaded.
     */
    private void registerListeners() {
        if (ConnectionManager.getInstance().getConnection() != null){
            addSubscribeListener();
            addFollowListener();
            addUnFollowListener();
            addPresenceInfoListener();

            addGlobalParamsListener();

            addPresenceListener();

            addAvailablePresenceListener();
            addImPresenceListener();
            addSmackPresenceListener();
            addPrivatePropPresenceListener();
            registerLicenseConfigListener();
            registerVoipCtrlListener();
            Logger.i(TAG,"add xmpp-msg-listener");
        }
    }

    private int handleSubscribedMessage(Akeychat.SubscribedMessage subscribedMessage) {
        Roster roster = ConnectionManager.getInstance().getRoster();
            if (roster!=null) {
                    String requestFromName = subscribedMessage.getAuthorizer();
                    boolean on_to_entry = false;
                    boolean comming_from_me = false;
                    for (RosterEntry item : roster.getEntries()) {
                        //如果已经是好友
                        Logger.i(TAG, "init roster entry:" + item.getJid() + ", item status is " + item.getType() + ", item type is " + item.getType());
                        String item_jid = item.getJid().toString();
                        String authorizerName = requestFromName;

                        // Matched by local part, since the authorizer may or may not carry a
                        // domain.
                        if (requestFromName.equals(toLocalPart(item_jid))) {
                            if (RosterPacket.ItemType.both.equals(item.getType())) {
                                if (UserManager.getInstance().contactersContainsKey(item_jid)) {
                                    NoticeManager noticeManager =  NoticeManager.getInstance();
                                    noticeManager.updateAddFriendNotice(item_jid, "wait_accept","complete");
                                    Logger.i(TAG, "user had your friend");
                                    return 0;
                                }
                            } else if (RosterPacket.ItemType.to.equals(item.getType())) {
                                on_to_entry = true;
                                break;
                            } else if (RosterPacket.ItemType.from.equals(item.getType())) {
                                comming_from_me = true;
                                break;
                            }
                        }
                        //如果是陌生人
                        //不用进行处理
                    }
                    NoticeManager noticeManager = NoticeManager.getInstance();
                    List<Notice> notices;
                    // A name without "@" is expanded to a full JID to find the notices.
                    if(requestFromName.contains("@")){
                        notices = noticeManager.getNoticeByWith(requestFromName);
                    }else{
                        notices = noticeManager.getNoticeByWith(StringUtils2.getJidByName(requestFromName));
                    }

                    // A from-type entry means the friendship is already mutual: the notice is
                    // created complete or the existing one completed and shown.
                    if (comming_from_me){
                        Logger.i(TAG,"recv add friend confirm from "+requestFromName+" when type is From, directly successful");
                        if(notices == null || notices.size() == 0){
                            User user = UserManager.getInstance().getUserInfoByName(StringUtils2.getUserNameByJid(requestFromName),false,true);
                            Notice notice = new Notice();
                            notice.setReadStatus("read");
                            notice.setWith(user.getJID());
                            notice.setTitle(user.getDisplayName());
                            notice.setType("add_friend_notify");
                            notice.setStatus("complete");
                            notice.setDispStatus("display");
                            notice.setTime(DateUtils.getCurDateStr());
                            notice.setContent(user.getDisplayName());
                            notice.setAvatarUrl(user.getHeadImgThumb());
                            long ret = NoticeManager.getInstance().saveNotice(notice);
                            if(ret != -1) {
                                Intent broadCastIntent = new Intent();
                                broadCastIntent.setAction(Constants.actionSysMsg);
                                broadCastIntent.putExtra("aim_notify", notice);
                                sendBroadcast(broadCastIntent);
                            }
                        }else{
                            Intent it = new Intent();
                            it.setAction(Constants.actionSysMsg);
                            it.putExtra("aim_notify", notices.get(0));
                            noticeManager.updateStatusById(notices.get(0).getId(), "complete");
                            noticeManager.updateDispStatusById(notices.get(0).getId(), "display");
                            noticeManager.updateTimeById(notices.get(0).getId(), DateUtils.getCurDateStr());
                            UserManager.getInstance().deleteOneStrangerFromDB(requestFromName.split("@")[0]);
                            sendBroadcast(it);
                        }
                    }else if(on_to_entry) {
                        Logger.i(TAG,"recv add friend confirm from "+requestFromName+" when type is To");
                        try {
                            UserManager.getInstance().sendSubscribe(Presence.Type.subscribed,requestFromName);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.w(TAG,"send subscribed failed");
                        }

                        if(notices == null || notices.size() == 0) {
                            noticeManager.newNoticeCreate(requestFromName, null);
                        }else {
                            noticeManager.updateStatusById(notices.get(0).getId(), "complete");
                            noticeManager.updateDispStatusById(notices.get(0).getId(), "display");
                            noticeManager.updateTimeById(notices.get(0).getId(), DateUtils.getCurDateStr());
                            Intent it = new Intent();
                            it.setAction(Constants.actionSysMsg);
                            it.putExtra("aim_notify", notices.get(0));
                            sendBroadcast(it);
                        }
                    } else {
                        Logger.w(TAG,"ignore-in-accept-add");
                    }
            }
        return 0;
    }

    /**
     * Example: "alice@host" gives "alice"; "alice" stays "alice".
     */
    private String toLocalPart(String name){
        if(name.contains("@")){
            return name.split("@")[0];
        }else{
            return name;
        }
    }

    /**
     * Handles a friend request; the presence status is the request's text. The roster entry for
     * the sender picks one of three paths. Every path returns 0.
     */
    private int handleAddFriendPresence(Stanza packet) {
        String msgBody = ((Presence) packet).getStatus();

        Logger.i(TAG, "add friend tips:" + msgBody);
        Logger.i(TAG, "add friend packet:" + packet.toString());
        String requestFromName = MessageManager.getJid(packet, true);
        Roster roster = ConnectionManager.getInstance().getRoster();
        if (roster!=null) {
            boolean on_to_entry = false;
            boolean comming_from_me = false;
            for (RosterEntry item : roster.getEntries()) {
                //如果已经是好友
                String item_jid = item.getJid().toString();

                if (packet.getFrom().equals(item_jid)) {
                    if (RosterPacket.ItemType.both.equals(item.getType())) {
                        if (UserManager.getInstance().contactersContainsKey(item_jid)) {
                            Logger.d(TAG, "user had your friend");
                            return 0;
                        }
                    } else if (RosterPacket.ItemType.to.equals(item.getType())) {
                        on_to_entry = true;
                        break;
                    } else if (RosterPacket.ItemType.from.equals(item.getType())) {
                        comming_from_me = true;
                        break;
                    }
                }
                //如果是陌生人
                //不用进行处理
            }
            NoticeManager noticeManager = NoticeManager.getInstance();
            List<Notice> notices;
            if(requestFromName.contains("@")){
                notices = noticeManager.getNoticeByWith(requestFromName);
            }else{
                // A name without "@" is given the app server host to find the notices.
                notices = noticeManager.getNoticeByWith(requestFromName + "@" + AppConfigManager.getInstance().getServer().getAppSrvHost());
            }

            Logger.i(TAG,"isToType: "+on_to_entry+" ,isFromType: "+comming_from_me+" ,notices size :"+notices.size());
            if(on_to_entry) {
                Logger.e(TAG,"recv add friend request from "+requestFromName+" when type is To");
                try {
                    UserManager.getInstance().sendSubscribe(Presence.Type.subscribed,UserManager.getStrJid(packet.getFrom()));
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.w(TAG,"send subscribed failed");
                }

                String requestFromNameLocalPart = requestFromName.split("@")[0];
                HashMap<String, User> stgs = UserManager.getInstance().getStrangerFromServer(requestFromNameLocalPart);
                if (stgs != null) {
                    User stg = stgs.get(requestFromNameLocalPart);
                    if (stg != null){
                        if(!UserManager.getInstance().contactersContainsKey(stg.getName())){
                            UserManager.getInstance().addOneUserIntoContacters(stg);
                        }

                        UserManager.getInstance().removeOneStrangerFromRam(requestFromNameLocalPart);
                        UserManager.getInstance().deleteOneStrangerFromDB(requestFromNameLocalPart);

                        if(notices.size() == 0) {
                            noticeManager.newNoticeCreate(requestFromName, msgBody);
                        }else {
                            noticeManager.updateStatusById(notices.get(0).getId(), "complete");
                            noticeManager.updateDispStatusById(notices.get(0).getId(), "display");
                            noticeManager.updateTimeById(notices.get(0).getId(), DateUtils.getCurDateStr());
                            if(msgBody != null)
                                noticeManager.updateContentById(notices.get(0).getId(),msgBody);
                            Intent it = new Intent();
                            it.setAction(Constants.actionSysMsg);
                            it.putExtra("aim_notify", notices.get(0));
                            sendBroadcast(it);
                        }
                    }else
                        Logger.i(TAG,"user is null");
                }else
                    Logger.i(TAG,"stgs is null");
            }else if(comming_from_me){
                Logger.i(TAG,"recv add friend request from "+packet.getFrom()+" when type is From");
                if(notices.size() == 0){
                    noticeManager.newFriendAddRequestNotice(UserManager.getStrJid(packet.getFrom()),msgBody);
                }else {
                    noticeManager.updateTimeById(notices.get(0).getId(), DateUtils.getCurDateStr());
                    noticeManager.updateReadStatusById(notices.get(0).getId(), "unread");
                    noticeManager.updateDispStatusById(notices.get(0).getId(), "display");
                    if(msgBody != null)
                        noticeManager.updateContentById(notices.get(0).getId(),msgBody);
                    Intent it = new Intent();
                    it.setAction(Constants.actionSysMsg);
                    it.putExtra("aim_notify", notices.get(0));
                    sendBroadcast(it);
                }
            }else {
                Logger.e(TAG,"recv add friend request from "+packet.getFrom()+" when type is none");
                if(notices.size() == 0){
                    Logger.i(TAG,"there are nothing notices");
                    noticeManager.newFriendAddRequestNotice(UserManager.getStrJid(packet.getFrom()),msgBody);
                    EventBusUtils.sendEvent(new NoticeCountEvent());
                }else if(notices.size() == 1){
                    Logger.i(TAG,"there is a notice");
                    Notice notice = notices.get(0);
                    Intent it = new Intent();
                    it.setAction(Constants.actionSysMsg);
                    it.putExtra("aim_notify", notice);
                    if(notice.getStatus().equals("add_request")) {
                        Logger.i(TAG,"recv more add friend requests from " + packet.getFrom());
                        /*用新的提示语*/
                        if(!notice.getDispStatus().endsWith("hide")) {
                            noticeManager.updateTimeById(notices.get(0).getId(), DateUtils.getCurDateStr());
                            noticeManager.updateReadStatusById(notices.get(0).getId(), "unread");
                            if(msgBody != null)
                                noticeManager.updateContentById(notices.get(0).getId(),msgBody);
                            EventBusUtils.sendEvent(new NoticeCountEvent());
                            sendBroadcast(it);
                        }else{
                            Logger.i(TAG,"recv more add friend requests from " + packet.getFrom()+"but the DispStatus is hide");
                            noticeManager.newFriendAddRequestNoticeUpdate(notices.get(0),msgBody);
                        }
                    }else if(notice.getStatus().equals("wait_accept")){
                        Logger.i(TAG,"recv add friend request from "+packet.getFrom()+" when waitting for the confirm");
                        try {
                            UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, notice.getWith());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.w(TAG,"send subscribed failed");
                        }
                        noticeManager.updateStatusById(notices.get(0).getId(), "complete");
                        noticeManager.updateDispStatusById(notices.get(0).getId(), "display");
                        noticeManager.updateTimeById(notices.get(0).getId(), DateUtils.getCurDateStr());
                        if(msgBody != null)
                            noticeManager.updateContentById(notices.get(0).getId(),msgBody);
                        sendBroadcast(it);
                    }else{
                        Logger.w(TAG,"other else br");
                        noticeManager.delNoticeByWith(notice.getWith());
                        noticeManager.newFriendAddRequestNotice(UserManager.getStrJid(packet.getFrom()),msgBody);
                        sendBroadcast(it);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Creates each user media folder whose path is known; an empty path is skipped.
     */
    private void createUserDirs(){
        String userVideoPath = FileUtils.getUserVideoPath();
        if (!TextUtils.isEmpty(userVideoPath)){
            FileUtils.createDir(new File(userVideoPath));
        }
        String userImagePath = FileUtils.getUserImagePath();
        if (!TextUtils.isEmpty(userImagePath)){
            FileUtils.createDir(new File(userImagePath));
        }
        String userAudioPath = FileUtils.getUserAudioPath();
        if (!TextUtils.isEmpty(userAudioPath)) {
            FileUtils.createDir(new File(userAudioPath));
        }
        String userFilePath = FileUtils.getUserFilePath();
        if (!TextUtils.isEmpty(userFilePath)) {
            FileUtils.createDir(new File(userFilePath));
        }
        String userTempPath = FileUtils.getUserTempPath();
        if (!TextUtils.isEmpty(userTempPath)){
            FileUtils.createDir(new File(userTempPath));
        }
    }

    private void login(int loginType) {
        Logger.i(TAG, "login,thread:" + Thread.currentThread().getName());
        ServerConfig server = AppConfigManager.getInstance().getServer();
        // type 3 is an automatic login
        boolean isAutoLogin = 3 == loginType;
        // A known effective server, or any automatic login, logs in at once; discovery then runs
        // only to save fresh server data for later, and its errors are ignored.
        if (server != null && server.isEffective() || isAutoLogin) {
            Logger.i(TAG, "server address is  available or is auto login we login directly,is auto login:" + isAutoLogin);
            loginToServer(loginType);
            Observable<ServerConfig> discover = AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(), false, false);
            if (discover != null) {
                discover.observeOn(Schedulers.io()).subscribe(new BaseObserver<ServerConfig>() {
                    @Override
                    public void onNext(ServerConfig serverConfig) {
                        AppConfigManager.getInstance().setAndSaveServerInfo(serverConfig);
                    }

                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onComplete() {}
                });
            }
        } else {
            // Otherwise discovery must finish first; loginToServer runs only after an effective
            // server arrives.
            Logger.i(TAG, "server address is not available,query and parse.");
            Observable<ServerConfig> discover = AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(), false, false);
            try {
                if (discover == null) {
                    notifyDiscoverFailed();
                } else {
                    discover.subscribe(new BaseObserver<ServerConfig>() {
                        @Override
                        public void onComplete() {
                            Logger.i(TAG, "discover complete");
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                            ConnectionManager.getInstance().setIsDoLogin(false);
                            String description = null;
                            boolean isServerUnreachable;
                            int resId;
                            int errorCode;
                            // The failure is mapped to a message and code. Timeouts, refused
                            // connections and HTTP errors count as unreachable and fall back to
                            // the saved server.
                            if (e instanceof DiscoverException) {
                                resId = ((DiscoverException) e).mCode == DiscoverException.HAS_NOT_CHOOSE_ENTERPRISE
                                        ? R.string.pls_choose_a_server : R.string.unkown_error;
                                isServerUnreachable = false;
                                errorCode = -1;
                            } else if (e instanceof SocketTimeoutException) {
                                resId = R.string.discover_server_unavailable;
                                isServerUnreachable = true;
                                errorCode = -1;
                            } else if (e instanceof ConnectException) {
                                resId = R.string.discover_server_unavailable;
                                isServerUnreachable = true;
                                errorCode = -1;
                            } else if (e instanceof UnknownHostException) {
                                resId = R.string.please_check_your_network_configure;
                                isServerUnreachable = false;
                                errorCode = -1;
                            } else if (e instanceof SSLHandshakeException) {
                                String sslMessage = e.getMessage();
                                // An SSL handshake error whose message mentions "invalid date of"
                                // gets the certificate-date text; others the handshake text.
                                resId = !TextUtils.isEmpty(sslMessage) && sslMessage.contains("invalid date of")
                                        ? R.string.certificate_invalid_data : R.string.ssl_handshake_failed;
                                isServerUnreachable = false;
                                errorCode = -1;
                            } else if (e instanceof AKStrException) {
                                description = ((AKStrException) e).des;
                                errorCode = ((AKStrException) e).errorCode;
                                isServerUnreachable = false;
                                resId = -1;
                            } else if (e instanceof HttpException) {
                                resId = R.string.discover_server_unavailable;
                                isServerUnreachable = true;
                                errorCode = -1;
                            } else {
                                resId = R.string.unkown_error;
                                isServerUnreachable = false;
                                errorCode = -1;
                            }
                            // an unreachable discover server falls back to the saved server
                            if (isServerUnreachable) {
                                ServerConfig savedServer = AppConfigManager.getInstance().getServer();
                                Logger.w(TAG, "socket time out:" + savedServer);
                                if (savedServer != null) {
                                    savedServer.setEffective(true);
                                    AKCoreService.this.loginToServer(loginType);
                                    return;
                                }
                            }
                            String message = TextUtils.isEmpty(description) ? AKCoreService.this.getString(resId) : description;
                            // Every failure except an AKStrException with its own code is posted
                            // as 911.
                            int code = errorCode == -1 ? 911 : errorCode;
                            EventBusUtils.sendEvent(new LoginResult(code, message));
                            Logger.w(TAG, "discover failed");
                        }

                        @Override
                        public void onNext(ServerConfig serverConfig) {
                            Logger.i(TAG, "on next-discover");
                            // An effective discovered server becomes the login server; anything
                            // else reports failure.
                            if (serverConfig != null && serverConfig.isEffective()) {
                                AppConfigManager.getInstance().getmLoginCfg().setServer(serverConfig);
                                AKCoreService.this.loginToServer(loginType);
                            } else {
                                AKCoreService.this.notifyDiscoverFailed();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                notifyDiscoverFailed();
            }
        }
    }

    /**
     * Admits stanzas with the MUC user extension; used for invites.
     */
    private StanzaFilter mucUserFilter = new StanzaExtensionFilter("x","http://jabber.org/protocol/muc#user");

    /**
     * Created on first use by executeLoginTask and destroyed in onDestroy.
     */
    AtomicReference<ConfigHolder> loginWorkerRef = new AtomicReference<>();

    private UnStableChatStatusReceiver unStableChatStatusReceiver = null;

    /**
     * Reset to true in onCreate and set false only by stopServiceAction, which makes onDestroy
     * clear data instead of restarting.
     */
    private boolean restartOnDestroy = true;
    private boolean clearUsernameOnExit = false;
    private boolean clearPasswordOnExit = false;
    private boolean clearDataOnExit = false;
    private boolean killProcessOnExit = false;

    /**
     * Resends a saved log-result notice; a notice that does not parse is dropped.
     */
    private void resendCollectLogNotice() {
        String noticeStr = AppConfigManager.getInstance().getReSendCollectLogNotice();
        if (noticeStr != null) {
            JSONObject jsonBody;
            try {
                jsonBody = JSONObject.parseObject(noticeStr);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Map<String, String> logInfo = new HashMap<>();
            logInfo.put("collect_id", jsonBody.getString("collect_id"));
            logInfo.put("status", jsonBody.getString("status"));
            logInfo.put("logurl", jsonBody.getString("logurl"));
            notifyLogUploadResult(logInfo);
        }
    }

    /**
     * Reconnects only when no login runs, the app is in front and the connection is not effective;
     * from is only logged.
     */
    private void tryReconnect(String from) {
        if (ConnectionManager.getInstance().isDoLogin()) {
            Logger.w("AKCoreService", "is login give up reconnect :" + from);
            return;
        }
        if (AKApplication.inBackground) {
            Logger.w("AKCoreService", "app run background-stop re-connect");
            return;
        }
        if (ConnectionManager.getInstance().isEffective()) {
            Logger.w("AKCoreService", "xmpp connection is ok,do not reconnect:" + from);
        } else {
            Logger.i("AKCoreService", "start reconnect thread in-" + from);
            executeLoginTask(3);
        }

    }

    /**
     * The flag is set on the calling thread before the login is added, so a second call is
     * refused; an empty worker check keeps one login queued at most.
     */
    private void executeLoginTask(int loginType) {
        ConfigHolder loginWorker = loginWorkerRef.get();
        if (loginWorker == null) {
            loginWorker = new ConfigHolder();
            loginWorker.initilize("login-W-" + loginWorker.hashCode());
            loginWorkerRef.set(loginWorker);
        }
        Logger.i("AKCoreService", "executeLoginTask,thread:" + Thread.currentThread().getName() + ",login-type:" + loginType);
        if (!ConnectionManager.getInstance().isDoLogin()) {
            ConnectionManager.getInstance().setIsDoLogin(true);
            if (loginWorker.isWorkerEmpty())
                loginWorker.addHandler(() -> login(loginType));
            else
                Logger.w("AKCoreService", "there is a login task do not add it repeat");
        } else
            Logger.w("AKCoreService", "other br ,do not login,is logining");
    }

    /**
     * Runs on the login worker. A manual login, type 2, renews the password validity; any other
     * type stops when the password is marked invalid.
     */
    private void startLoginProgress(int loginType) {
        Logger.i("AKCoreService", "start login progress,current thread:" + Thread.currentThread().getName());
        AppConfigManager.getInstance().loadSimpleData();
        if (loginType == 2) {
            int saveValidDateLocal = AppConfigManager.getInstance().getPwdSaveValidDate();
            if (saveValidDateLocal > 0) {
                AppConfigManager.getInstance().updatePwdSaveValidDate(saveValidDateLocal).subscribeOn(Schedulers.io()).subscribe();
            }
        } else {
            if (AppConfigManager.getInstance().isPwdInvalid()) {//pwd is invalid,can not auto login
                Logger.i("AKCoreService", "pwd invalid do not auto login");
                AppConfigManager.getInstance().clearPwdInSharedPref();
                ConnectionManager.getInstance().setIsDoLogin(false);
                EventBusUtils.sendEvent(new LoginResult(441, getString(R.string.pwd_invalid)));
                return;
            }
        }
        int loginCode = ConnectionManager.getLoginCode();
        // After one of these login codes only a manual login may proceed. Example: code 403 with
        // type 3 clears the flag and returns.
        if (loginCode == 902 | loginCode == 903 |
                loginCode == 403 | loginCode == 900 |
                loginCode == 901 | loginCode == 483 |
                loginCode == 401 | loginCode == 12 | loginCode == 13) {//这几种错误码下只允许 loginType 为 2 的登录
            if (loginType != 2) {
                Logger.w("AKCoreService", "for login code is:" + loginCode + ",forbidden login");
                ConnectionManager.getInstance().setIsDoLogin(false);
                return;
            }
        }
        lastActiveTime2 = System.currentTimeMillis();
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // Listeners from an earlier attempt are removed so only one ConnectedListener is
        // registered.
        connectionManager.unregisterConnectionChangeListeners();
        connectionManager.registerConnectionChangeListener(new ConnectedListener());
        try {
            ConnectionManager.getInstance().reconnect(loginType == 2);
        } catch (Exception e) {
            Logger.i("AKCoreService", "login - exception");
            e.printStackTrace();
            ConnectionManager.getInstance().setIsDoLogin(false);
            boolean reconnect = AKApplication.isAppHadLogin();
            // Retry wait is 200 ms in the foreground and 5000 ms in the background.
            long interval = 200;
            if (AKApplication.inBackground)
                interval = 5000;
            // No response: after the wait the app is marked offline and, if it had logged in
            // before, a reconnect is tried; 502 is posted either way.
            if (e instanceof SmackException.NoResponseException) {
                sleepQuietly(interval);
                AppConfigManager.getInstance().setOnline(false);
                if (reconnect)
                    tryReconnect("xmpp_reconnect");
                EventBusUtils.sendEvent(new LoginResult(502, getString(R.string.bad_network_environment)));
            } else if (e instanceof CertificateException) {
                ConnectionManager.setmLoginCode(483);
                EventBusUtils.sendEvent(new LoginResult(483, getString(R.string.certificate_verify_failed)));
            } else if (e instanceof SocketTimeoutException) {
                ConnectionManager.setmLoginCode(914);
                EventBusUtils.sendEvent(new LoginResult(914, getString(R.string.please_check_your_network_configure)));
            } else if (e instanceof LoginException) {
                String errorInfo = StringUtils2.getStrByResId(R.string.pls_repeat_choose_server);
                EventBusUtils.sendEvent(new LoginResult(301, errorInfo));
            } else if (e instanceof SmackException.ConnectionException || e instanceof SSLHandshakeException) {
                String errorInfo = StringUtils2.getStrByResId(R.string.net_con_unstable);
                if (AKeyChatUtils.isNetWorkAvailableInPhysical()) {
                    EventBusUtils.sendEvent(new LoginResult(405, errorInfo));
                    sleepQuietly(interval);
                    tryReconnect("xmpp_reconnect");
                } else {
                    EventBusUtils.sendEvent(new LoginResult(913, errorInfo));
                    Logger.w("AKCoreService", "network is unavailable");
                }
            } else if (!(e instanceof AKLoginException)) {
                EventBusUtils.sendEvent(new LoginResult(-1, getString(R.string.unrecoverable_error)));
            }
        }
        // When the network time is not known the timer is set up again on an io thread, and the
        // user folders are created after it.
        if (!DateUtils.isInternetTimeRight()) {
            //时间不正确,再去尝试初始化计时器
            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe(t -> {
                        try {
                            DateUtils.initTimeRecorder();
                        } catch (InterruptedException e) {
                            Logger.w("AKCoreService", "timer init is interrupted");
                        }
                        createUserDirs();
                    });
        }
    }

    /**
     * Broadcasts calling, sends the invite and starts two 30 s timeout threads, one for the invite
     * response and one for the accept.
     */
    private void startUnstableChatCall(String userJid, String peerJid, String unstableChatID) {
        Logger.i("AKCoreService", "make_unstablechat_call_ >");

        Message message = UnStableChatManager.getIntance().getUnStableChatCtrlMessage(unstableChatID, peerJid, userJid, "launch_unstablechat_in");
        if (message != null) {
            Logger.i("AKCoreService", "make_unstablechat_call_ ===");
            Intent intent = new Intent(Constants.unstableChatCallStateAction);
            intent.putExtra(UnStableChatStatusReceiver.CALL_STATE_INFO_KEY, new UnStableCallInfo(peerJid, "callstate_calling", unstableChatID));
            sendBroadcast(intent);
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(message));
            if (handler != null) {

                //两个线程分别检测邀请响应和接受是否超时
                Thread inviteResponseTimeoutThread = new Thread(new InviteResponseTimeoutTask(userJid, peerJid, unstableChatID));
                inviteResponseTimeoutThread.start();
                Thread acceptTimeoutThread = new Thread(new AcceptTimeoutTask(userJid, peerJid, unstableChatID));
                acceptTimeoutThread.start();
            }
        }
        Logger.i("AKCoreService", "make_unstablechat_call_ <");
    }

    /**
     * Sends a cancel for the chat and stops the reliability tracking of that chat id.
     */
    private void hangUpUnstableChat(String userJid, String peerJid, String chatId) {
        Logger.i("AKCoreService", "unstablechat_hangup_ >");

        Message message = UnStableChatManager.getIntance().getUnStableChatCtrlMessage(chatId, peerJid, userJid,
                "launch_unstablechat_cancle");
        if (message != null) {
            Logger.i("AKCoreService", "unstablechat_hangup_ =====");
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(message));
            messageStore.cancelSYSReliability(chatId);
        }
        Logger.i("AKCoreService", "unstablechat_hangup_ <");
    }
    private void sendUnstableChatBusy(String userJid, String peerJid, String unstablechatId) {
        Message message = UnStableChatManager.getIntance().getUnStableChatCtrlMessage(unstablechatId, peerJid, userJid, "launch_unstablechat_busy");
        if(message != null){
            // The heartbeat flag is cleared before the busy reply is sent.
            UnStableChatManager.getIntance().setRecvHeart(false);
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(message));
        }
    }

    public void sendUnstableChatHeart(String userJid, String peerJid, String unstablechatId) {
            Message message = UnStableChatManager.getIntance().getUnStableChatCtrlMessage(unstablechatId, peerJid, userJid, "unstablechat_heart");
            if(message != null){
                    MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(message));
            }
    }

    public void sendUnstableChatDestroy(String userJid, String peerJid, String unstablechatId) {
        Message message = UnStableChatManager.getIntance().getUnStableChatCtrlMessage(unstablechatId, peerJid, userJid, "destroy_unstatblechat_in");
        if(message != null){
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(message));
        }
    }

    private void sendUnstableChatAccept(String userJid, String peerJid, String chatId) {
        Message message = UnStableChatManager.getIntance().getUnStableChatCtrlMessage(chatId, peerJid, userJid, "launch_unstablechat_accept");
        if (message != null) {
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(message));
        }
    }

    /**
     * The destroy time set locally is added as a property before sending.
     */
    private void sendUnstableChatConfig(String userJid, String peerJid, String chatId) {
        Message message = UnStableChatManager.getIntance().getUnStableChatCtrlMessage(chatId, peerJid, userJid, "launch_unstablechat_config");
        if (message != null) {
            MessageManager.addProperty(message, "message.unstable.destroytime", UnStableChatManager.getIntance().getmSendSetTime());
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(message));
        }
    }


    /**
     * The receiver is registered once; later calls do nothing.
     */
    private void registerUnstableChatReceiver() {
        if (unStableChatStatusReceiver == null) {
            unStableChatStatusReceiver = new UnStableChatStatusReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Constants.unstableChatCallStateAction);
            context.registerReceiver(unStableChatStatusReceiver, filter);
        }
    }

    private void unregisterUnstableChatReceiver() {
        if (unStableChatStatusReceiver != null) {
            context.unregisterReceiver(unStableChatStatusReceiver);
        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        Logger.i("AKCoreService", "onBind");
        // Every bind receives the same stub.
        return unstableChatCallback;
    }

    private void restartInternalTimer() {
        HeartbeatTimer.getInstance().stop();
        HeartbeatTimer.getInstance().start();
    }

    /**
     * Sets up the workers, registers the broadcast receiver, starts the heartbeat timer on the
     * send side, then tries an automatic login.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i("AKCoreService", "core service create ");
        // Set again here so a service recreated after a stop restarts by default.
        restartOnDestroy = true;
        MessageManager.initWorker();
        messageStore = MessageReliabilityWorker.getInstance();
        messageStore.initialize("message reliability");
        this.context = this;
        // A login flag left from an earlier instance would block every login, so it is cleared.
        ConnectionManager.getInstance().setIsDoLogin(false);
        handler = new Handler();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(restartLoginAction);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Constants.actionReconnectState);
        filter.addAction(Constants.sendFileAction);
        filter.addAction(Constants.sendMessageAction);
        filter.addAction(Constants.remoteDestroyAction);
        filter.addAction(Constants.receiptsDestroyedAction);
        filter.addAction(Constants.groupUpdateAction);
        filter.addAction(Constants.groupDestroyAction);
        filter.addAction(Constants.receiptsReadAction);
        filter.addAction(Constants.aukeyStatusUpdateAction);
        filter.addAction(ABKeySettingActivity.UPDATE_BINDED_INIT_ACTION);
        filter.addAction(Constants.stopServiceAction);
        filter.addAction(Constants.showToastAction);
        filter.addAction(Constants.deleteContactMsgAction);
        filter.addAction(Constants.sessionDeleteReceiptAction);
        filter.addAction(Constants.jidDeleteReceiptAction);
        filter.addAction(Constants.stopAsimAppAction);
        filter.addAction(Constants.deleteAllCipherMsgAction);
        filter.addAction(Constants.deleteSessionHomeAction);
        filter.addAction(Constants.roomDestroyReceiptAction);
        filter.addAction(Constants.buckRemoteDestroyAction);
        registerReceiver(coreServiceReceiver, filter);
        MessageManager.addHandlerIntoSender(() -> {
            restartInternalTimer();
            AKeyManager.getInstance().init();
        });
        registerUnstableChatReceiver();
        registerEventBus();
        autoReLogin();
    }

    /**
     * Logs in automatically only in the foreground, with a saved name and password, no login
     * running and the app not online.
     */
    private void autoReLogin() {
        String loginName = AppConfigManager.getInstance().getUsername();
        String pwd = AppConfigManager.getInstance().getPassword();
        boolean isNUll = TextUtils.isEmpty(loginName);
        boolean isPwdNull = TextUtils.isEmpty(pwd);
        Logger.i("AKCoreService", "auto re-login + empty name :" + isNUll + " empty psd :" + isPwdNull);
        if (AKApplication.inBackground) {
            Logger.w("AKCoreService", "app run background do not auto login");
            return;
        }
        if (isNUll || isPwdNull || ConnectionManager.getInstance().isDoLogin() || AppConfigManager.getInstance().isOnline()) {
            Logger.i("AKCoreService", "can not auto re-login");
        } else {
            Logger.i("AKCoreService", "user name and pwd is not null so login now");
            executeLoginTask(3);
        }
    }

    /**
     * Sets a keep-alive broadcast every 5 minutes with request code 0; onDestroy builds the same
     * PendingIntent to cancel it.
     */
    private void scheduleKeepLiveAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager == null) {
            Logger.w("AKCoreService", "alar mgr is null");
        } else {
            Intent myIntent = new Intent(getApplicationContext(), KeepLiveReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            long triggerAt = SystemClock.elapsedRealtime() + 5 * 60 * 1000;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
            }
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, 5 * 60 * 1000, pendingIntent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i("AKCoreService", "service start");
        // START_STICKY asks Android to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Releases receivers, workers and the alarm, then either restarts the service or clears
     * account data as the stop intent asked.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i("AKCoreService", "onDestroy");
        unregisterUnstableChatReceiver();
        unregisterEventBus();
        executor.shutdown();
        ConfigHolder loginWorker = loginWorkerRef.get();
        if (loginWorker != null)
            loginWorker.destroy();
        messageStore.destroy();
        NoticeManager.getInstance().clearAllMessageNotify();
        unregisterReceiver(coreServiceReceiver);
        Intent myIntent = new Intent(getApplicationContext(), KeepLiveReceiver.class);
        // Same component and request code as in scheduleKeepLiveAlarm, so the cancel matches that
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, 0);
        //取消闹钟
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.cancel(pendingIntent);
        if (restartOnDestroy) {
            // From Android 8 a background app may not start a service this way, so no restart is
            // tried while in background.
            if (AKApplication.inBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger.w("AKCoreService", "run bg do not start service");
            } else {
                Intent service = new Intent(this, AKCoreService.class);
                service.putExtra("launch-mode", "auto_login");
                try {
                    startService(service);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Logger.i("AKCoreService", "clear name:" + clearUsernameOnExit + ",clear pwd:" + clearPasswordOnExit + ",needKillPro:" + killProcessOnExit + ",need clear data:" + clearDataOnExit);
            // Deletes the user folder and the encrypted database for the current name, then logs
            // whether the paths still exist.
            if (clearDataOnExit) {//delete user folder and db database under databases also
                String folderPath = FileUtils.getUserRootPath();
                Logger.i("AKCoreService", "delete file path:" + folderPath);
                FileUtils.deleteFile(folderPath);
                String userName = AppConfigManager.getInstance().getUsername();
                File dbFile = DbFiles.getEncryptedDatabasePath(this, userName);
                FileUtils.deleteFile(dbFile);
                boolean ret = FileUtils.checkPathValid(folderPath);
                Logger.w("AKCoreService", "after delete folder,ret:" + ret);
                ret = FileUtils.checkPathValid(dbFile.getAbsolutePath());
                Logger.w("AKCoreService", "after delete db-file:" + dbFile.getAbsolutePath() + ",ret:" + ret);
            }
            if (clearUsernameOnExit) {
                AppConfigManager.getInstance().setUsername(null);
                AppConfigManager.getInstance().setCountryCode(null);
            }
            if (clearPasswordOnExit) {
                AppConfigManager.getInstance().setPassword(null);
            }
            // Saved log requests and notices are always cleared on a stop, and the login config
            // saved.
            AppConfigManager.getInstance().saveCollect_log(null);
            AppConfigManager.getInstance().saveReSendCollectLogNotice(null);
            AppConfigManager.getInstance().saveLoginConfig();
            HeartbeatTimer.getInstance().stop();
            // Manager instances are cleared on an io thread; the process is killed only when
            // asked.
            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(t -> {
                AKApplication.clearAllManagerInstance();
                if (killProcessOnExit) {
                    stopForeground(true);
                    BadgeManager.getSingleton().clearBadge(context);
                    MobclickAgent.onKillProcess(context);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        }
    }

    public void sendAKBroadcast(String action) {
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    private void showToastById(int strId, int length) {
        this.showToast(getString(strId), length);
    }

    private void showToastMessage(String msg) {
        this.showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Toasts are shown only while the app is in the foreground.
     */
    public void showToast(String msg, int length) {
        if (!AKApplication.inBackground)
            Toast.makeText(context, msg, length).show();
    }

    /**
     * Work is posted on the main-thread handler after the delay; before onCreate it is dropped.
     */
    public void asimCoreServicePostRunner(Runnable runnable, long time) {
        if (handler != null) {
            handler.postDelayed(runnable, time);
        }
    }

    private void sleepQuietly(long interval) {
        try {
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 临时会话接听超时检查
     */
    class AcceptTimeoutTask implements Runnable {

        private String fromUser;
        private String peerJid;
        private String chatId;

        private AcceptTimeoutTask(String userJid, String peerJid, String chatId) {
            fromUser = userJid;
            this.peerJid = peerJid;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The id is compared ignoring case, and unlike the invite-response check no
            // out-of-time test is made.
            if (chatId.equalsIgnoreCase(UnStableChatManager.getIntance().getmActiveUnstableChatID()) &&
                    UnStableChatManager.getIntance().hasActiveUnstableChat(fromUser, peerJid) &&
                    !UnStableChatManager.getIntance().isAccpeted()) {
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
                hangUpUnstableChat(fromUser, peerJid, chatId);
            } else {
                Logger.i(TAG, "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }

    /**
     * Set by the first shutdownOnError call so later calls do nothing.
     */
    private boolean shutdownStarted = false;

    /**
     * Only the first call acts, because shutdownStarted is never reset. Later calls return without
     * a toast or a kill. A reason other than "unknown" or "conflict" shows no toast but still leads
     * to the kill.
     */
    private void shutdownOnError(String reason, int msgIdForUser, final int pid) {
        if (!shutdownStarted) {
            shutdownStarted = true;
            if ("unknown".equals(reason)) {
                showToastById(R.string.unknow_error_asim_will_exit, Toast.LENGTH_LONG);
            } else if ("conflict".equals(reason)) {
                showToastById(msgIdForUser, Toast.LENGTH_LONG);
            }
            // The 2000 ms delay leaves time for the toast before the stop and kill.
            Observable.timer(2000, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe(new BaseObserver<Long>() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Long aLong) {
                            Logger.w(TAG, ",pid:" + pid + ",my pid:" + android.os.Process.myPid());
                            AppContext.sendStopService(false, false, true);
                            // A pid of -1 kills this process; any other kills that pid.
                            if (pid == -1) {
                                MobclickAgent.onKillProcess(context);
                                android.os.Process.killProcess(android.os.Process.myPid());
                            } else {
                                MobclickAgent.onKillProcess(context);
                                android.os.Process.killProcess(pid);
                            }
                        }
                    });
        }
    }


    /**
     * init login parameter
     */
    private void checkLoginPreconditions(int loginType) {
        localUserId = AppConfigManager.getInstance().getUsername();
        lastActiveTime = System.currentTimeMillis();
        Logger.i(TAG, "check-user name:" + localUserId);
        if (AKeyChatUtils.isNetWorkAvailableInPhysical()) {
            startLoginProgress(loginType);
        } else {
            // 返回网络不可用事件
            Logger.w(TAG, "network is unavailable");
            EventBusUtils.sendEvent(new LoginResult(913, null));
            ConnectionManager.getInstance().setIsDoLogin(false);
        }
    }

    // 检查服务器是否有效，否则退出登入
    private void checkServerAvailable() {
        if (!AppConfigManager.getInstance().getServer().isEffective()) {
            // 服务无效，退出登入
            Logger.i(TAG, "get serv fail ,can not find serv");
            ConnectionManager.getInstance().setIsDoLogin(false);
            EventBusUtils.sendEvent(new LoginResult(911, getString(R.string.discover_server_unavailable)));
        }
    }


    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventBackgroundThread(TypedEvent event) {
        Logger.i(TAG, "onEventBackgroundThread,recv one event:" + event.getmEventType());
        if ("start_online".equals(event.getmEventType())) {
            // The presence that brings the messages kept for this user goes out only with the chat
            // listeners in place, also when the main thread has not yet handled "xmpp.connected".
            if (!chatListenersRegistered) {
                registerChatListeners();
            }
            // 注册多个handler
            registerOnlineHandlers();
            // Offline messages are sent after the online handlers are queued.
            MessageReliabilityWorker.getInstance().sendOffLineMessage();
            EventBusUtils.sendEvent(RefreshEvent2.getInstance("start-on-line"));
        }

    }

    /**
     * Order on the send side: rejoin groups, announce presence and go online, check unstable
     * pushes, then any pending log upload.
     */
    private void registerOnlineHandlers() {
        scheduleKeepLiveAlarm();

        MessageManager.addHandlerIntoSender(new RejoinAllGroupHandler());

        MessageManager.addHandlerIntoSender(() -> {
            Logger.i(TAG, "send update.presence; recv offline msgs");
            //更新用户状态给联系人
            EventBus.getDefault().post(new EventMessage("update.info"));
            // Update my status message
            AppConfigManager.getInstance().setOnline(true);
        });

        MessageManager.addHandlerIntoSender(() -> UnStableChatManager.getIntance().checkUnstablePush());

        Executable handler = restorePendingLogUpload();
        if (handler != null) {
            MessageManager.addHandlerIntoSender(handler);
        }
        // resend collect-log-notice
        resendCollectLogNotice();
    }


    @SuppressWarnings("UnusedDeclaration")
    public void onEventBackgroundThread(EventMessage event) {
        MessageManager.addHandlerIntoSender(new SendPresenceHandler(event.status));
        // 发送广播让界面改变
        EventBus.getDefault().post(new PublicInfoUpdatedEvent(UserManager.getInstance().getUserMe()));
    }

    /**
     * 主线程显示消息
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(ToastEvents event) {
        String msg = event.text;
        if (msg != null) {
            showToastMessage(msg);
        } else {
            int msgId = event.resId;
            if (msgId > 0) {
                showToastMessage(getResources().getString(msgId));
            }
        }
    }

    public void onEventAsync(SendCardEvent event) {
        // Names the async thread after its current name.
        Thread.currentThread().setName("send-card-event-" + Thread.currentThread());
        Executable exe = createSendTask(event.message, event.retry);
        if (exe != null) {
            MessageManager.addHandlerIntoSender(exe);
        }
    }

    public void onEventAsync(ReportMessageEvent event) {
        Thread.currentThread().setName("send-report-message-event-" + Thread.currentThread());
        ChatMessage msg = event.message;
        Group group = event.group;
        MessageManager.addHandlerIntoSender(new SendReportMessageHandler(this, msg, group));
    }

    /**
     * Single, unstable and channel messages use the single text handler; group messages the group
     * one; any other type returns null.
     */
    private Executable createSendTask(ChatMessage msg, boolean retry) {
        Executable task = null;
        String chatType = msg.getChatType();
        if ("single".equals(chatType) || "unstable".equals(chatType)
                || "channel".equals(chatType)) {
            // The result is saved to the matching store; an error result is broadcast so the UI
            // can show it, and the unstable active time is bumped.
            task = new SendTextMsgHandler(msg, retry, (message, event) -> {
                if ("single".equals(chatType) || "channel".equals(chatType)) {
                    MessageManager.getInstance().updateIMMessage(message);
                } else if ("unstable".equals(chatType)) {
                    UnStableChatManager.getIntance().updateUnStableIMMessage(message);
                }
                // 如果发送出错，发送broadcast
                if ("error".equals(message.getStatus())) {
                    Intent intent = new Intent(Constants.sendMessageResultAction);
                    intent.putExtra("immessage.sendmessage.key.message", message);
                    sendBroadcast(intent);
                }
                UnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
            });
        } else if ("group".equals(chatType)) {
            // Group results only update the status; the timestamp is passed as null and -1.
            task = new SendGroupTextMsgHandler(msg, retry, (message, event) -> {
                MessageManager.getInstance().updateSendStatusAndTimestamp(message.getUniqueId(), message.getStatus(), null, -1);
                if ("error".equals(message.getStatus())) {
                    Intent intent = new Intent(Constants.sendMessageResultAction);
                    intent.putExtra("immessage.sendmessage.key.message", message);
                    sendBroadcast(intent);
                }
            }, msg.getWith());
        }
        return task;
    }

    /**
     * Stores a received single, channel or unstable text message according to the unstable-chat
     * state, then notifies and maybe sends a receipt.
     */
    private Executable createReceiveTask(org.jivesoftware.smack.packet.Message packet, String peerJid) {
        return new RecvTextMsgHandler(packet,
                msg -> {
                    long msgId = -1;
                    String msgType = msg.getChatType();
                    boolean is_unstable_message = "unstable".equals(msgType);
                    if ("single".equals(msgType) || "channel".equals(msgType)) {
                        // 判断这个消息是否属于活跃的临时会话
                        if (!UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), peerJid)) {
                            // 存储
                            msgId = MessageManager.getInstance().saveIMMessageWithoutSession(msg);
                            Logger.i(TAG, "message is single RECEIVE::" + msg.getId());
                        } else {
                            // The chat has seen traffic: the message is stored and a receipt sent,
                            // but no notification or event follows.
                            if (UnStableChatManager.getIntance().getmLastActiveMsgTime() != 0) {
                                // 存储并发送一个确认消息出去
                                MessageManager.getInstance().saveIMMessageWithoutSession(msg);
                                MessageManager.addHandlerIntoSender(new MessageRecvReceiptsHandler(msg));
                                Logger.e(TAG, "a single message coming to a unstable chat with same from and to::" + packet.getStanzaId() + "time::" + UnStableChatManager.getIntance().getmLastActiveMsgTime());
                                return;
                            } else {
                                msgId = MessageManager.getInstance().saveIMMessageWithoutSession(msg);
                                Logger.i(TAG, "message is single RECEIVE when unstable have not been accepted::" + msg.getId());
                            }
                        }
                    } else if (is_unstable_message) {
                        // 判断这条消息是否属于一个活跃的un-stable-chat
                        String sessionId = MessageManager.getStringProperty(packet, "message.prop.unstable.sessionid");
                        String currentSessionId = UnStableChatManager.getIntance().getmActiveUnstableChatID();
                        // An unstable message is stored only for the active chat id. Without a
                        // session id an auto reply is dropped, and with no active chat the peer's
                        // unstable messages may be wiped; a mismatched id is dropped.
                        if ((currentSessionId != null && sessionId != null && currentSessionId.equals(sessionId))) {
                            //存储
                            msgId = UnStableChatManager.getIntance().saveUnstableMessage(msg);
                            Logger.i(TAG, "receive unstable msg with new-new un-stable-chat");
                            UnStableChatManager.getIntance().setRecvHeartCount(0);
                            UnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                        } else if (sessionId == null) {
                            Logger.w(TAG, "receive message session id is null");
                            if ("auto_reply".equals(msg.getmAttention())) {
                                Logger.w(TAG, "receive auto reply message in and ignore");
                                return;
                            }
                            if (!UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), peerJid)) {
                                if (UserManager.getInstance().getUserIncontacters(msg.getFrom()).isSupportNewUnStableChat()) {
                                    UnStableChatManager.getIntance().deleteAllUnstableMessage();
                                }
                                return;
                            } else {
                                Logger.i(TAG, "recv unstable msg with new unstablechat");
                                //存储，因为是准备好了不稳定连接
                                msgId = UnStableChatManager.getIntance().saveUnstableMessage(msg);
                                UnStableChatManager.getIntance().setRecvHeartCount(0);
                                UnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                            }
                        } else {
                            return;
                        }
                    }
                    // msgId stays -1 for chat types other than single, channel and unstable.
                    msg.setId(msgId + "");

                    if ("channel".equals(msgType)) {
                        AKeyChatUtils.dispatchChannelMsg(peerJid,true);
                    } else {
                        AKeyChatUtils.dispatchSingleMsg(peerJid, is_unstable_message , true);
                    }
                    EventBus.getDefault().post(new MessageEvent(msg, true, false));
                    String from = msg.getWith();
                    // 针对阅后即焚和小助手消息，发送已接收和已读消息
                    Logger.i(TAG, "we get message with:" + from);
                    // Receipts are sent for received unstable messages, for any when the privacy
                    // switch is on, and for the assistant; the non-short-circuit operators give
                    // the same result.
                    boolean autoSendReadStatus = is_unstable_message
                            | AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch();
                    autoSendReadStatus = autoSendReadStatus | AKeyChatUtils.isAKeyAssistant(from);
                    if (autoSendReadStatus & "recv_message".equals(msg.getDir())) {
                        MessageManager.addHandlerIntoSender(new MessageRecvReceiptsHandler(msg));
                    }
                }
        );
    }

    /**
     * Stores a group message and notifies only when the saved id is above 0.
     */
    private Executable createGroupReceiveTask(String senderJid, String groupJid, org.jivesoftware.smack.packet.Message stanza) {
        return new RecvGroupTextMsgHandler(stanza, msg -> {
            long msgId;
            msgId = MessageManager.getInstance().saveIMMessageWithoutSession(msg);
            if (msgId > 0) {// 如果数据保存成功才发送消息
                msg.setId(msgId + "");
                NoticeManager.getInstance().dispatchGroupMsg(senderJid, groupJid, false);
                if ("attention".equals(msg.getmAttention()) && "recv_message".equals(msg.getDir())) {
                    NoticeManager.getInstance().dispatchGroupAtMsg(senderJid, groupJid, msg);
                } else if (msg.getmBeAtJidsList() != null && msg.getmBeAtJidsList().size() > 0) {
                    NoticeManager.getInstance().dispatchGroupAtMsg(senderJid, groupJid, msg);
                } else if ("replyMe".equals(msg.getReplyInfo())) {
                    NoticeManager.getInstance().dispatchGroupAtMsg(senderJid, groupJid, msg);
                }
                EventBus.getDefault().post(new MessageEvent(msg, true, false));
            } else {
                Logger.w(TAG, "save message error,save id is :" + msgId);
            }
        });
    }

    //文件发送Task的创建
    private Executable createFileSendTask(ChatMessage msg) {
        Executable task = null;
        String chatType = msg.getChatType();
        if ("group".equals(chatType)) {
            task = new SendGroupFileMsgHandler(context, false, msg,
                    new SentProgressListener() {
                        @Override
                        public void onSentResult(ChatMessage msg, SendResult event) {
                            if (msg != null) {
                                // A group that does not support files has the message removed from
                                // history.
                                if (!"error_not_support_sendfile".equals(msg.getStatus())) {
                                    MessageManager.getInstance().updateIMMessage(msg);
                                    // 如果发送不成功，发送一个通知出去
                                    if ("error".equals(msg.getStatus())) {
                                        Logger.w(TAG, "send group file error");
                                        EventBus.getDefault().post(new MessageEvent(msg, false, false));
                                    }
                                } else {
                                    // 不支持发送群文件的，直接从聊天记录里面删除
                                    MessageManager.getInstance().delChatHisById(msg.getId());
                                }
                            }
                            if (event != null) {
                                EventBusUtils.sendEvent(event);
                            }
                        }

						@Override
						public void onSentProgress(long l, long total) {

						}
					}
					,msg.getWith());
        } else if ("single".equals(chatType) || "unstable".equals(chatType)
                || "channel".equals(chatType)) {
            task = new SendFileMsgHandler(context, false, false, msg
                    , new SentProgressListener() {
                @Override
                public void onSentResult(ChatMessage msg, SendResult event) {
                    Logger.d(TAG, "send file result in single chat");
                    if (msg.getChatType().equals(("unstable"))) {// 假如是临时单聊的话，那么首先要确认这条消息是不是已经发送的
                        Logger.d(TAG, "send file  in unstable chat");
                        // If the unstable message is no longer stored, it returns before posting
                        // any error MessageEvent or forwarding the SendResult.
                        if (null == UnStableChatManager.getIntance().getUnstableMessageByUniqueID(msg.getUniqueId())) {
                            // 如果是null，则表示这条消息已被删除
                            return;
                        } else {
                            // 更新消息
                            UnStableChatManager.getIntance().updateUnStableIMMessage(msg);
                        }
                    } else {
                        MessageManager.getInstance().updateIMMessage(msg);
                    }
                    // 如果发送不成功，发送一个通知出去
                    if ("error".equals(msg.getStatus())) {
                        EventBus.getDefault().post(new MessageEvent(msg, false, false));
                    }
                    if (event != null) {
                        EventBusUtils.sendEvent(event);
                    }

                }

				@Override
				public void onSentProgress(long l, long total) {

				}
			});
        }

        return task;
    }

    /** Messages read in the open chat: their session is marked read on the server too. */
    public void onEventAsync(CleanUnreadEvent event) {
        // An unknown session id does nothing.
        SessionInfo info = SessionManager.getInstance().getAKSessionBySessionId(event.sessionId);
        if (info != null) {
            SessionManager.getInstance().cleanUnreadMsgOnRemoteAndLocalByWith(info.getWith(), 0, "" + DateUtils.getRightTime());
        }
    }

    public void onEventAsync(ChatMessageSavedEvent event) {
        if (event != null) {
            ChatMessage msg = event.message;
            String type = msg.getType();
            // Text, card, articles and webpage messages are re-sent with retry on; all others go
            // through the file path.
            boolean isText = "text".equals(type) | "card".equals(type) | "articles".equals(type);
            if ("webpage".equals(type) | isText) {
                MessageManager.addHandlerIntoSender(createSendTask(msg, true));
            } else {
                MessageManager.addHandlerIntoSender(createFileSendTask(msg));
            }
        }
    }

    /**
     * Refresh broadcasts go out first, then the presence listeners are added.
     */
    public void onEventAsync(LocalDataLoadedEvent event) {
        sendAKBroadcast(Constants.refreshGroupInfoAction);
        sendAKBroadcast(Constants.refreshGroupListAction);
        sendAKBroadcast(Constants.refreshNoticeAction);
        registerListeners();
    }

    /**
     * The filter admits available presences with the unread-clear or session-delete extension.
     */
    private void addAvailablePresenceListener() {
        // Matches only available presences carrying CleanUnreadExtension or SessionDeleteExtension.
        // The instanceof test is also false when the extension is absent.
        StanzaFilter presenceFilter = stanza -> {
            if (stanza instanceof Presence) {
                Presence p = (Presence) stanza;
                if (p.getType().equals(Presence.Type.available)) {
                    ExtensionElement extension = stanza.getExtension(CleanUnreadExtension.elementName,
                            CleanUnreadExtension.namespace);
                    ExtensionElement extension2 = stanza.getExtension(SessionDeleteExtension.elementName,
                            SessionDeleteExtension.namespace);
                    return extension instanceof CleanUnreadExtension || extension2 instanceof SessionDeleteExtension;
                }
            }
            return false;
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(cleanUnreadPresenceListener, presenceFilter);
    }

    /**
     * Admits available presences with the single-chat delete extension.
     */
    private void addImPresenceListener() {
        StanzaFilter presenceFilter = stanza -> {
            if (stanza instanceof Presence) {
                Presence p = (Presence) stanza;
                if (p.getType().equals(Presence.Type.available)) {
                    ExtensionElement extension = stanza.getExtension(SingleChatDeleteExtension.elementName,
                            SingleChatDeleteExtension.namespace);
                    return extension instanceof SingleChatDeleteExtension;
                }
            }
            return false;
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(deleteSingleChatMsgListener, presenceFilter);
    }

    /**
     * Admits available presences with the clear-all extension.
     */
    private void addSmackPresenceListener() {
        StanzaFilter presenceFilter = stanza -> {
            if (stanza instanceof Presence) {
                Presence p = (Presence) stanza;
                if (p.getType().equals(Presence.Type.available)) {
                    ExtensionElement extension = stanza.getExtension(ClearAllMessageExtension.elementName,
                            ClearAllMessageExtension.namespace);
                    return extension instanceof ClearAllMessageExtension;
                }
            }
            return false;
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(clearAllMsgListener, presenceFilter);
    }

    /**
     * Admits presences with the private update property.
     */
    private void addPrivatePropPresenceListener() {
        StanzaFilter presenceFilter = stanza -> {
            if (stanza instanceof Presence) {
                Presence p = (Presence) stanza;
                String data = MessageManager.getStringProperty(p, "presence.privateprop.update.info");
                return data != null;
            }
            return false;
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(userPrivateInfoListener, presenceFilter);
    }

    private final static String clsName = "AKCoreService";

    /**
     * 生成处理私人信息同步消息的任务
     * @param userPrivateSyncResponse 私人信息同步响应
     * @return 返回生成的任务
     */
    private Executable createPrivateSyncTask(final Akeychat.UserPrivateSyncResponse userPrivateSyncResponse){
        // Applies private settings only when they are exactly one version ahead; an equal or older
        // version is ignored and a gap syncs everything.
        Executable task = new Executable() {
            @Override
            public void execute() {
                ArrayList<String> dataType = new ArrayList();
                dataType.add("my_private_info");
                SparseArray<Long> resultArray = SyncManager.getSingleton().getSyncInfoVersionCode(dataType);
                  //获取本地当前的type的版本号
                long local_versioncode = resultArray.get(resultArray.keyAt(0));
                Logger.i(clsName, "userExPrivateInfo.local ver code:" + local_versioncode + "," +
                        "remote ver code:" + userPrivateSyncResponse.getVersioncode());
                // Example: local 9 and remote 9 are ignored; 9 and 10 apply the changes; 9 and 12
                // sync everything.
                if (local_versioncode >= userPrivateSyncResponse.getVersioncode()) {
                    Logger.w(clsName, "userExPrivateInfo.versioncode error,ignore.");
                } else if (local_versioncode == userPrivateSyncResponse.getVersioncode() - 1) {//增量更新本地的
                    if (userPrivateSyncResponse.hasWithProperties()) {
                        Logger.w(clsName, "presence modify："+userPrivateSyncResponse.getWithProperties().toString());
                        if (userPrivateSyncResponse.getWithProperties().getPushstatusCount()>0) {
                            for (int i = 0; i<userPrivateSyncResponse.getWithProperties().getPushstatusCount(); i++) {
                                Akeychat.UserPrivateWithBoolean  eachpushstatus = userPrivateSyncResponse.getWithProperties().getPushstatus(i);
                                 String withid = eachpushstatus.getWithId();
                                Boolean value = eachpushstatus.getValue();
                                // An id without "_" is a user, one with it a group. Push status is
                                // stored as the inverse of the sent value.
                                if (!withid.contains("_")){ //user
                                     if (UserManager.getInstance().contactersContainsKey(withid)){
                                        User web_updataUser = UserManager.getInstance().getContacterByUserName(withid.split("@")[0]);
                                        if (web_updataUser != null){
                                            Logger.i(clsName,"modify.user:"+web_updataUser.getName()+",pushStatus:"+!value);
                                            web_updataUser.setPushStatus(!value);
                                            UserManager.getInstance().updateContactPushStatus(web_updataUser);
                                            EventBusUtils.sendEvent(new UserChangedEvent(true, web_updataUser));
                                        }
                                    }
                                }else { //group
                                    Group web_updateGroup = GroupManager.getInstance().getGroupbySimplename(withid.split("@")[0]);
                                    if (web_updateGroup != null){
                                        Logger.i(clsName,"modify.group:"+web_updateGroup.getSimpleName()+",pushStatus:"+!value);
                                        web_updateGroup.setPushStatus(!value);
                                        GroupManager.getInstance().updateGroupPushStatus(web_updateGroup.getPushStatus(), web_updateGroup);
                                        EventBusUtils.sendEvent(new ChildChangedEvent(web_updateGroup));
                                    }
                                }

                                }
                            }

                        if (userPrivateSyncResponse.getWithProperties().getAliasCount()>0) { //user alias
                            for (int i = 0; i<userPrivateSyncResponse.getWithProperties().getAliasCount(); i++) {
                                Akeychat.UserPrivateWithString eachalias = userPrivateSyncResponse.getWithProperties().getAlias(i);
                                String withid = eachalias.getWithId();
                                String value = eachalias.getValue();
                                if (UserManager.getInstance().contactersContainsKey(withid)){
                                    User web_updataUser = UserManager.getInstance().getContacterByUserName(withid.split("@")[0]);
                                    if (web_updataUser != null){
                                        Logger.i(clsName,"modify.user:"+web_updataUser.getName()+",alias:"+value);
                                        web_updataUser.setRemarkNickName(value);
                                        UserManager.getInstance().updateContactAlias(web_updataUser);
                                        de.greenrobot.event.EventBus.getDefault().post(new UserAliasChangedEvent(web_updataUser.getName(), web_updataUser));
                                    }
                                }
                            }
                        }
                        if (userPrivateSyncResponse.getWithProperties().getFocusListCount()>0) { //group focuslist
                            for (int i = 0; i<userPrivateSyncResponse.getWithProperties().getFocusListCount(); i++) {
                                Akeychat.UserPrivateWithString eachfocus = userPrivateSyncResponse.getWithProperties().getFocusList(i);
                                String withid = eachfocus.getWithId();
                                String value = eachfocus.getValue();
                                Group web_updateGroup = GroupManager.getInstance().getGroupbySimplename(withid.split("@")[0]);
                                if (web_updateGroup != null){
                                    Logger.i(clsName,"modify.group:"+web_updateGroup.getSimpleName()+",focuslist:"+value);
                                    // The value is a JSON array string turned into the attention
                                    // list.
                                    web_updateGroup.setmAttentionList(JSON.parseArray(value));//value String to List<String>
                                    GroupManager.getInstance().updateGroupAttentionListInDB(web_updateGroup);
                                }
                            }
                        }


                    }
                    // Deleted properties are reset on the in-memory objects only; no save call
                    // follows.
                    if (userPrivateSyncResponse.hasDelwithproperties()) {
                        Logger.w(clsName, "presence delete："+userPrivateSyncResponse.getDelwithproperties().toString());
                        if (userPrivateSyncResponse.getDelwithproperties().getDelpushstatuswithCount()>0) {
                            for (int i = 0; i<userPrivateSyncResponse.getDelwithproperties().getDelpushstatuswithCount(); i++) {
                                String  delthiswith = userPrivateSyncResponse.getDelwithproperties().getDelpushstatuswith(i);
                                if (!delthiswith.contains("_")){ //user
                                    User  web_updataUser = UserManager.getInstance().getUserInfoByName(delthiswith.split("@")[0],false,false);
                                    if (web_updataUser != null) {
                                        web_updataUser.setPushStatus(false);
                                        Logger.i(clsName,"delete.user:"+web_updataUser.getName()+",pushStatus:"+web_updataUser.getPushStatus());
                                    }
                                }else {
                                    Group web_updateGroup = GroupManager.getInstance().getGroupbySimplename(delthiswith.split("@")[0]);
                                    if (web_updateGroup != null){
                                        web_updateGroup.setPushStatus(false);//groupInfo db not save
                                        Logger.i(clsName,"delete.group:"+web_updateGroup.getSimpleName()+",pushStatus:"+web_updateGroup.getPushStatus());
                                    }
                                }

                            }
                            }
                        if (userPrivateSyncResponse.getDelwithproperties().getDelaliaswithCount()>0) {
                            for (int i = 0; i<userPrivateSyncResponse.getDelwithproperties().getDelaliaswithCount(); i++) {
                                String  delthiswith = userPrivateSyncResponse.getDelwithproperties().getDelaliaswith(i);
                                    User  web_updataUser = UserManager.getInstance().getUserInfoByName(delthiswith);
                                    if (web_updataUser !=null) {
                                        web_updataUser.setRemarkNickName("");
                                        Logger.i(clsName,"delete.user:"+web_updataUser.getName()+",alias:"+web_updataUser.getRemarkNickName());
                                    }

                            }
                        }
                        if (userPrivateSyncResponse.getDelwithproperties().getDelfocusListwithCount()>0) {
                            for (int i = 0; i<userPrivateSyncResponse.getDelwithproperties().getDelfocusListwithCount(); i++) {
                                String  delthiswith = userPrivateSyncResponse.getDelwithproperties().getDelfocusListwith(i);
                                Group web_updateGroup = GroupManager.getInstance().getGroupbySimplename(delthiswith);
                                if (web_updateGroup != null){
                                    web_updateGroup.setmAttentionList(JSON.parseArray(""));//value String to List<String>
                                    Logger.i(clsName,"delete.group:"+web_updateGroup.getSimpleName()+",focuslist:"+web_updateGroup.getmAttentionList());
                                }
                            }
                        }
                    }
                    // The response is stored, the switch and option events posted, and the new
                    // version saved last.
                    SyncManager.getSingleton().generateUserMePrivateInfoSyncResponse(userPrivateSyncResponse);
                    if (userPrivateSyncResponse.hasSecModeSwitchHidden()){
                        EventBusUtils.sendEvent(new SwitchOptionEvent(1,userPrivateSyncResponse.getSecModeSwitchHidden()));
                    }
                    if (userPrivateSyncResponse.hasSendRecvReadReceipts()){
                        EventBusUtils.sendEvent(new OptionChangedEvent(1,userPrivateSyncResponse.getSendRecvReadReceipts()));
                    }
                    if (userPrivateSyncResponse.hasSendDestroyReceipts()){
                        EventBusUtils.sendEvent(new OptionChangedEvent(2,userPrivateSyncResponse.getSendDestroyReceipts()));
                    }
                    if (userPrivateSyncResponse.hasShowReceiptsLabel()){
                        EventBusUtils.sendEvent(new OptionChangedEvent(4,userPrivateSyncResponse.getShowReceiptsLabel()));
                    }
                    if (userPrivateSyncResponse.hasAkeyidsearch()){
                        EventBusUtils.sendEvent(new OptionChangedEvent(5,userPrivateSyncResponse.getAkeyidsearch()));
                    }
                    if (userPrivateSyncResponse.hasPhonesearch()){
                        EventBusUtils.sendEvent(new OptionChangedEvent(6,userPrivateSyncResponse.getPhonesearch()));
                    }
                    SyncManager.getSingleton().updateSyncInfo("my_private_info", userPrivateSyncResponse.getVersioncode());

                }else {
                    Logger.i(clsName, "userExPrivateInfo sync all");
                    SyncManager.getSingleton().syncMyPrivateInfo(userPrivateSyncResponse.getVersioncode());
                }
            }
        };
        return task;
    }

    private void registerLicenseConfigListener(){
        // Admits stanzas with the license config property.
        StanzaFilter licenseConfigFilter = (s) -> {
            String licenseconfig = MessageManager.getStringProperty(s,"presence.prop.update.license.config");
            return licenseconfig != null;
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(licenseConfigListener, licenseConfigFilter);

    }
    private void registerVoipCtrlListener() {
        // Admits messages whose ctrl msgtype is one of five VoIP types.
        StanzaFilter voipControlFilter = (s)->{
            String voip_control = MessageManager.getStringProperty(s,"message.prop.ctrl.msgtype");
            if ("voip_call".equals(voip_control) || "voip_kick".equals(voip_control)|| "voip_audio_status".equals(voip_control)
                    || "voip_video_control".equals(voip_control) || "voip_audio_control".equals(voip_control)) {
                return true;
            }
            return false;
        };
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(voipCtrlMsgListener, voipControlFilter);
    }


    //对同步收到的消息发送接收回执
    public void onEventBackgroundThread(EventFactory event){
      // Receive receipts for synced messages are sent only with the privacy switch on, and only
      // for received messages.
      List<ChatMessage> chatMessageList =  event.messages;
      if(chatMessageList==null){
          Logger.w(clsName,"empty message list do not need send recv receipts ");
          return;
      }
      if(!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()){
          Logger.w(clsName,"sorry switch is off so can not send receive receipts");
          return;
      }
      // emit recv receipts when we receive messages with sync
      for (ChatMessage tmpMessage: chatMessageList) {
          if("recv_message".equals(tmpMessage.getDir())){
              Executable recvReceiptsHandler = new MessageRecvReceiptsHandler(tmpMessage);
              MessageManager.addHandlerIntoRecver(recvReceiptsHandler);
          }
      }
    }

    /**
     * Reconnects only when the connection is not effective.
     */
    public void onEventBackgroundThread(BackgroundSwitchEvent backgroundSwitchEvent) {
        if (ConnectionManager.getInstance().isEffective())
            Logger.w(clsName, "xmpp is effective do not need re-connect:" + backgroundSwitchEvent.reason);
        else
            tryReconnect("check_login");
    }

    public void onEventMainThread(LoginRequestEvent loginRequestEvent) {
        // Only manual, type 2, and automatic, type 3, logins start; with no network 913 is posted.
        int loginType = loginRequestEvent.loginType;
        if (3 == loginType ||  2 == loginType) {
            if(AKeyChatUtils.isNetWorkAvailableInPhysical()) {
                Logger.i(clsName, "auto login or manual login");
                executeLoginTask(loginType);
            } else {
                Logger.w(clsName, "network unavailable do not login");
                LoginResult errLoginResult = new LoginResult(913, null);
                EventBusUtils.sendEvent(errLoginResult);
            }
        }

    }


    /**
     * Handles a delayed invite after a 2 s wait so a delayed cancel arriving meanwhile can drop
     * it.
     */
    public class LaunchUnstableChatThread extends Thread {
        private String jid;
        private Message message;
        public LaunchUnstableChatThread(String jid, Message message) {
            this.jid = jid;
            this.message = message;
        }

        @Override
        public void run() {
            try {
                sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Without a cancel the invite rings when no chat is active, or is answered busy; while
            // logging out the active chat is cancelled instead.
            if (!cancelUnstable) {
                Logger.i(clsName, "isCancle_unstable " + cancelUnstable);
                Logger.i(clsName, "isLaunch_unstable_in " + connected);
                cancelUnstable = false;
                connected = false;
                if (!VoIpManager.getIsWantLogout()) {
                    Logger.i(clsName, "LAUNCH_UNSTABLECHAT_IN le............");
                    ConnectionManager.getInstance().cpuLock();
                    if (UnStableChatManager.getIntance().getmActiveUnstableChatID() == null) //not busy
                    {
                        UnStableChatManager.getIntance().setmActiveUnstableChatID(message.getBody());
                        UnStableChatManager.getIntance().setmActiveUnstableChatJID(jid);
                        akUnstableChatBroadcast("callstate_recvinvite", jid, message.getBody());
                        MessageManager.addHandlerIntoSender(
                                new SendUnStableChatCtrlMsgHandler(UnStableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(), jid,
                                                UserManager.getInstance().getUserMe().getJID(),
                                                "launch_unstablechat_ring")));
                    } else {
                        MessageManager.addHandlerIntoSender(
                                new SendUnStableChatCtrlMsgHandler(UnStableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(), jid,
                                        UserManager.getInstance().getUserMe().getJID(),
                                        "launch_unstablechat_busy")));
                    }
                } else {
                    Logger.i(clsName, "Hang UP an unstable call when user is going to logout");
                    String activeUnstableChatJID= UnStableChatManager.getIntance().getmActiveUnstableChatJID();
                    if(UnStableChatManager.getIntance().getmActiveUnstableChatID() != null && activeUnstableChatJID!= null){
                        Message stanza =  new Message(UserManager.getJid(activeUnstableChatJID));
                        stanza.setBody(UnStableChatManager.getIntance().getmActiveUnstableChatID());
                        stanza.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
                        MessageManager.addProperty(stanza,"message.prop.type","message.prop.type.sys");
                        MessageManager.addProperty(stanza,"message.prop.sys.msgtype","launch_unstablechat_cancle");
                        MessageManager.addProperty(stanza,"message.prop.time", DateUtils.getFullDate(DateUtils.getCurDateLong()));
                        SendUnStableChatCtrlMsgHandler sendUnStableChatCtrlMsgHandler = new SendUnStableChatCtrlMsgHandler(stanza);
                        sendUnStableChatCtrlMsgHandler.execute();
                    }
                }
                ConnectionManager.getInstance().cpuUnlock();
            } else {
                cancelUnstable = false;
            }
        }
    }

    /**
     * The step between server discovery and the login progress. The server must be known; any
     * login but the automatic one (type 3) also needs it confirmed effective, else
     * checkServerAvailable reports 911. An automatic login starts on the saved server at once.
     */
    private void loginToServer(int loginType) {
        // An unknown server is reported as a failed discovery.
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null) {
            notifyDiscoverFailed();
            return;
        }
        if (3 != loginType && !server.isEffective()) {
            checkServerAvailable();
            return;
        }
        checkLoginPreconditions(loginType);
    }

    /**
     * Discovery gave no usable server: the login flag is cleared and LoginResult 911 is posted,
     * as in the discovery error path of login.
     */
    private void notifyDiscoverFailed() {
        Logger.w(TAG, "discover failed,no usable server");
        ConnectionManager.getInstance().setIsDoLogin(false);
        EventBusUtils.sendEvent(new LoginResult(911, getString(R.string.discover_server_unavailable)));
    }
}
