package ak.im.service;

import ak.event.NoticeCountEvent;
import app.im.R;
import app.im.Constants;
import app.im.module.AKStrException;
import app.im.module.DiscoverException;
import app.im.module.MessageStateHolder;
import app.im.module.Notice;
import app.im.module.ServerConfig;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.rx.BaseObserver;
import app.smack.LoginResult;
import app.smack.UnfollowChannelExtension;
import ak.messaging.MessageReliabilityWorker;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.alipay.android.phone.mrpc.core.HttpException;
import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;

/**
 * Background service that turns XMPP stanzas into friend-request notices, channel unfollows and
 * timeouts for unstable chats. It reports results by broadcasts and EventBus events.
 */
@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {

    private final static String TAG = "AKCoreService";
    /**
     * The action is suffixed with Constants.pid, so only receivers that register with the same
     * suffix get it.
     */
    public final static String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.pid;

    private Context context;

    /**
     * Matches every stanza. A listener registered with it runs for all traffic.
     */
    StanzaFilter acceptAllFilter = (Stanza packet)->true;
    /**
     * Whenever a stanza reaches this listener, the delay-ping value is set back to 30.
     */
    StanzaListener delayPingListener = (Stanza packet) ->{
        AppConfigManager.getInstance().setDelayPing(30L);
    };

    /**
     * Registers presenceListener for available and unavailable presence only. Subscription types
     * and non-presence stanzas are rejected. The filter logs every presence it sees, including the
     * rejected ones. getConnection() is not checked here, so call this only once a connection
     * exists, as registerListeners does.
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
        // A sync listener is called in stanza arrival order on the connection's processing thread,
        // so slow work here holds up the stanzas behind it.
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(presenceListener,presenceFilter);
    }

    private boolean reconnecting = false;

    /**
     * Does nothing while there is no connection. It must be called again after the connection is
     * created, or no listeners are attached.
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

    /**
     * Handles a subscribed message. It finds the roster entry whose local part equals the
     * authorizer. If the entry is "both" and already a contact, the wait_accept add-friend notice
     * is marked complete and the method stops. If the entry is "to", a subscribed presence is sent
     * back and the notice is completed or created. A null roster does nothing. The result is
     * always 0.
     */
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

                        // Only the roster side is reduced to its local part, so this matches when
                        // the authorizer is a bare name.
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
                            } else if (authorizerName.equals(item.getType())) {
                                comming_from_me = true;
                                break;
                            }
                        }
                        //如果是陌生人
                        //不用进行处理
                    }
                    NoticeManager noticeManager = NoticeManager.getInstance();
                    List<Notice> notices;
                    // Notices are looked up by full JID. A bare name is expanded first.
                    if(requestFromName.contains("@")){
                        notices = noticeManager.getNoticeByWith(requestFromName);
                    }else{
                        notices = noticeManager.getNoticeByWith(StringUtils2.getJidByName(requestFromName));
                    }

                    if (comming_from_me){
                        Logger.i(TAG,"recv add friend confirm from "+requestFromName+" when type is From, directly successful");
                        // There is no earlier notice, so a read, complete one is built from the
                        // user's profile. It is broadcast only if saving did not return -1.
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
                                broadCastIntent.setAction(Constants.NOTICE_ACTION);
                                broadCastIntent.putExtra("aim_notify", notice);
                                sendBroadcast(broadCastIntent);
                            }
                        }else{
                            // Only the first matching notice is updated and broadcast.
                            Intent it = new Intent();
                            it.setAction(Constants.NOTICE_ACTION);
                            it.putExtra("aim_notify", notices.get(0));
                            noticeManager.updateStatusById(notices.get(0).getId(), "complete");
                            noticeManager.updateDispStatusById(notices.get(0).getId(), "display");
                            noticeManager.updateTimeById(notices.get(0).getId(), DateUtils.getCurDateStr());
                            // For a bare name with no "@", the whole string is used as the
                            // stranger key.
                            UserManager.getInstance().deleteOneStrangerFromDB(requestFromName.split("@")[0]);
                            sendBroadcast(it);
                        }
                    }else if(on_to_entry) {
                        Logger.i(TAG,"recv add friend confirm from "+requestFromName+" when type is To");
                        // A failed subscribed reply is only logged. The notice is still completed
                        // below.
                        try {
                            UserManager.getInstance().sendSubscribe(Presence.Type.subscribed,requestFromName);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            Logger.w(TAG,"send subscribed failed");
                        }

                        if(notices == null || notices.size() == 0) {
                            noticeManager.newNoticeCreate(requestFromName, null);
                        }else {
                            noticeManager.updateStatusById(notices.get(0).getId(), "complete");
                            noticeManager.updateDispStatusById(notices.get(0).getId(), "display");
                            noticeManager.updateTimeById(notices.get(0).getId(), DateUtils.getCurDateStr());
                            Intent it = new Intent();
                            it.setAction(Constants.NOTICE_ACTION);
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
     * Strips everything from the first "@" on, e.g. "u1@host/r" gives "u1". A name without "@"
     * comes back unchanged.
     */
    private String toLocalPart(String name){
        if(name.contains("@")){
            return name.split("@")[0];
        }else{
            return name;
        }
    }

    /**
     * Handles an incoming add-friend presence whose status carries the request text, which may be
     * null. The sender's roster state picks the path: "to" completes the friendship, no
     * relationship creates or refreshes a request notice, and an existing "both" contact is
     * ignored. A null roster does nothing. The result is always 0.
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
                    } else if (requestFromName.equals(item.getType())) {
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
                // A bare name is completed with the app server host from the saved server config.
                notices = noticeManager.getNoticeByWith(requestFromName + "@" + AppConfigManager.getInstance().getServer().getAppSrvHost());
            }

            Logger.i(TAG,"isToType: "+on_to_entry+" ,isFromType: "+comming_from_me+" ,notices size :"+notices.size());
            // We already hold a "to" subscription, so their request completes the pair. Subscribed
            // is sent back and the stranger is promoted to a contact.
            if(on_to_entry) {
                Logger.e(TAG,"recv add friend request from "+requestFromName+" when type is To");
                try {
                    UserManager.getInstance().sendSubscribe(Presence.Type.subscribed,UserManager.getStrJid(packet.getFrom()));
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.w(TAG,"send subscribed failed");
                }

                // The stranger map returned by the server is keyed by local part.
                String requestFromNameLocalPart = requestFromName.split("@")[0];
                HashMap<String, User> stgs = UserManager.getInstance().getStrangerFromServer(requestFromNameLocalPart);
                if (stgs != null) {
                    User stg = stgs.get(requestFromNameLocalPart);
                    if (stg != null){
                        if(!UserManager.getInstance().contactersContainsKey(stg.getName())){
                            UserManager.getInstance().addOneUserIntoContacters(stg);
                        }

                        // The user is dropped from both the in-memory and the stored stranger
                        // lists once they are in contacts.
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
                            it.setAction(Constants.NOTICE_ACTION);
                            it.putExtra("aim_notify", notices.get(0));
                            sendBroadcast(it);
                        }
                    }else
                        Logger.i(TAG,"user is null");
                }else
                    Logger.i(TAG,"stgs is null");
            }else if(comming_from_me){
                Logger.i(TAG,"recv add friend request from "+packet.getFrom()+" when type is From");
                // A repeated request from a "from" entry is marked unread again so it shows up
                // once more.
                if(notices.size() == 0){
                    noticeManager.newFriendAddRequestNotice(UserManager.getStrJid(packet.getFrom()),msgBody);
                }else {
                    noticeManager.updateTimeById(notices.get(0).getId(), DateUtils.getCurDateStr());
                    noticeManager.updateReadStatusById(notices.get(0).getId(), "unread");
                    noticeManager.updateDispStatusById(notices.get(0).getId(), "display");
                    if(msgBody != null)
                        noticeManager.updateContentById(notices.get(0).getId(),msgBody);
                    Intent it = new Intent();
                    it.setAction(Constants.NOTICE_ACTION);
                    it.putExtra("aim_notify", notices.get(0));
                    sendBroadcast(it);
                }
            }else {
                // No relationship. Only zero or one existing notice is handled; with two or more,
                // nothing is changed or broadcast.
                Logger.e(TAG,"recv add friend request from "+packet.getFrom()+" when type is none");
                if(notices.size() == 0){
                    Logger.i(TAG,"there are nothing notices");
                    noticeManager.newFriendAddRequestNotice(UserManager.getStrJid(packet.getFrom()),msgBody);
                    // The notice count event is posted only here and in the visible repeat case
                    // below.
                    EventBusUtils.sendEvent(new NoticeCountEvent());
                }else if(notices.size() == 1){
                    Logger.i(TAG,"there is a notice");
                    Notice notice = notices.get(0);
                    Intent it = new Intent();
                    it.setAction(Constants.NOTICE_ACTION);
                    it.putExtra("aim_notify", notice);
                    // A repeated request. A visible notice is bumped to unread with the new text.
                    // A hidden one is passed to newFriendAddRequestNoticeUpdate instead of being
                    // shown.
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

    //线程池
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final String imRightAction = "asimCoreService.imright.action_" +Constants.pid;
    private MessageReliabilityWorker messageStore = null;
    private MessageStateHolder chatSessionStore= new MessageStateHolder();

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

    /**
     * loginType 3 is an automatic login. A usable saved server, or an auto login, logs in at once.
     * Discovery then runs in the background only to refresh the saved config, and its errors are
     * ignored. Otherwise discovery must succeed before any login.
     */
    private void login(int loginType) {
        Logger.i(TAG, "login,thread:" + Thread.currentThread().getName());
        ServerConfig server = AppConfigManager.getInstance().getServer();
        // type 3 is an automatic login
        boolean isAutoLogin = 3 == loginType;
        // && binds before ||, so an auto login goes ahead even when server is null.
        if (server != null && server.isEffective() || isAutoLogin) {
            Logger.i(TAG, "server address is  available or is auto login we login directly,is auto login:" + isAutoLogin);
            loginToServer(loginType);
            // The refreshed config is only saved here. The login already started keeps the config
            // it had.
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
            Logger.i(TAG, "server address is not available,query and parse.");
            Observable<ServerConfig> discover = AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(), false, false);
            try {
                // A null Observable means discovery could not start, which is reported as a
                // discovery failure.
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
                            // The in-progress login flag is cleared before any result is posted.
                            ConnectionManager.getInstance().setIsDoLogin(false);
                            String description = null;
                            boolean isServerUnreachable;
                            int resId;
                            int errorCode;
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
                                // An SSL message containing "invalid date of" gets the
                                // certificate-date text. Every other handshake failure gets the
                                // generic SSL text.
                                resId = !TextUtils.isEmpty(sslMessage) && sslMessage.contains("invalid date of")
                                        ? R.string.certificate_invalid_data : R.string.ssl_handshake_failed;
                                isServerUnreachable = false;
                                errorCode = -1;
                            } else if (e instanceof AKStrException) {
                                // The server supplied its own text and code, so no string resource
                                // is used.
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
                            // -1 means no server-supplied code, and the failure is reported as
                            // 911.
                            int code = errorCode == -1 ? 911 : errorCode;
                            EventBusUtils.sendEvent(new LoginResult(code, message));
                            Logger.w(TAG, "discover failed");
                        }

                        @Override
                        public void onNext(ServerConfig serverConfig) {
                            Logger.i(TAG, "on next-discover");
                            // The discovered config is installed in the login config before
                            // loginToServer reads it. A null or non-effective result counts as a
                            // failure.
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
     * Runs for 30 s on whatever thread executes it. After that, it ends the incoming unstable chat
     * if that chat is still active for the same pair and not accepted. An interrupt only cuts the
     * wait short; the check still runs.
     */
    class AcceptTimeoutTask implements Runnable {
        private String fromUser;
        private String peerJid;
        private String chatId;
        private AcceptTimeoutTask(String from_user,String pear_jid,String chat_id){
            fromUser=from_user;
            peerJid =pear_jid;
            chatId=chat_id;
        }
        public void run() {
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Once the active chat ID is cleared or changed, equalsIgnoreCase fails and the task
            // does nothing.
            if(chatId.equalsIgnoreCase(UnStableChatManager.getIntance().getmActiveUnstableChatID())
                    && UnStableChatManager.getIntance().hasActiveUnstableChat(fromUser,peerJid)
                    && !UnStableChatManager.getIntance().isAccpeted()) {
                // The active ID is cleared first, so any other timeout task for this chat finds no
                // match.
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
                hangUpUnstableChat(fromUser,peerJid,chatId);
            } else {
                Logger.i(TAG,"do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }

    /**
     * Like AcceptTimeoutTask, but it also requires isInviteResponseOutTime(chatId). It only
     * broadcasts the timeout and does not hang up.
     */
    class InviteResponseTimeoutTask implements Runnable {

        private String userJid;
        private String peerJid;
        private String chatId;

        public InviteResponseTimeoutTask(String user_jid, String peer_jid, String chat_id) {
            userJid=user_jid;
            peerJid=peer_jid;
            chatId=chat_id;
        }

        public void run() {
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(UnStableChatManager.getIntance().hasActiveUnstableChat(userJid, peerJid)
                    && chatId.equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())
                    && !UnStableChatManager.getIntance().isAccpeted()
                    && UnStableChatManager.getIntance().isInviteResponseOutTime(chatId)) {
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
            } else {
                Logger.i(TAG,"do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }
        }
    }

    /**
     * Matches stanzas carrying an "x" extension in the MUC user namespace.
     */
    private StanzaFilter mucUserFilter = new StanzaExtensionFilter("x","http://jabber.org/protocol/muc#user");

    /**
     * Hands the unfollow extension of the stanza to ChannelManager. The cast assumes any extension
     * found under this name and namespace is an UnfollowChannelExtension.
     */
    private StanzaListener unfollowListener = (stanza)->{
        UnfollowChannelExtension unfollowChannelExtension = (UnfollowChannelExtension) stanza.getExtension(UnfollowChannelExtension.elementName,
                UnfollowChannelExtension.namespace);
        ChannelManager.getSingleton().handleUnFollowPresence(unfollowChannelExtension);
    };

}
