package ak.im.service;

import ak.aidl.IUnStableCallService;
import ak.application.AKApplication;
import ak.event.BurnAfterReadEvent;
import ak.event.MessageEvent;
import ak.event.RefreshEvent2;
import ak.event.ToastEvents;
import app.im.R;
import app.im.BroadcastActions;
import app.im.module.ChatMessage;
import app.im.module.MessageStateHolder;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.settings.ABKeySettingActivity;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import ak.messaging.BulkDestroyReceiptHandler;
import ak.messaging.BulkRemoteDestroyHandler2;
import ak.messaging.BurnReceiptHandler;
import ak.messaging.CipherDestroyReceiptHandler;
import ak.messaging.ConfigHolder;
import ak.messaging.DeleteSessionHandler;
import ak.messaging.Executable;
import ak.messaging.GroupAvatarUploadHandler;
import ak.messaging.GroupBurnReceiptHandler;
import ak.messaging.GroupMessageReadReceiptsHandler;
import ak.messaging.GroupRemoteDestroyMessageHandler;
import ak.messaging.JidRemoteDestroyHandler;
import ak.messaging.MessageReadReceiptsHandler;
import ak.messaging.MessageReliabilityWorker;
import ak.messaging.RawEncryptedMessageHandler;
import ak.messaging.RemoteDestroyMessageHandler;
import ak.messaging.SendRoomDestroyReceiptHandler;
import ak.messaging.UnstableMessageReadReceiptsHandler;
import app.smack.ChannelSubscribePresenceExtension;
import app.smack.UnfollowChannelExtension;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {
    public static long startTime;
    /**
     * The process value from BroadcastActions.pid is appended, so a sender must build exactly the
     * same string to reach this receiver. This action uses a "_" separator and
     * ACTION_RESTART_LOGIN does not.
     */
    public static final String ACTION_IM_RIGHT = "asimCoreService.imright.action_" + BroadcastActions.pid;
    public static final String ACTION_RESTART_LOGIN = "asimCoreService.restartlogin.action" + BroadcastActions.pid;
    long lastTime;
    private Handler handler = null;
    /**
     * Work submitted here runs one task at a time, in submission order.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private MessageReliabilityWorker reliabilityWorker = null;
    private MessageStateHolder messageStateHolder = new MessageStateHolder();
    /**
     * This filter matches only Message and Presence stanzas. acceptAllFilter matches every stanza.
     */
    StanzaFilter messageOrPresenceFilter = stanza -> stanza instanceof Message || stanza instanceof Presence;
    StanzaFilter acceptAllFilter = stanza -> true;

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
            if (ACTION_RESTART_LOGIN.equals(action)) {// restart login
                executeLoginTask(3);
            } else if (BroadcastActions.STOP_SERVICE_ACTION.equals(action)) {
                // These flags are set before stopSelf so they are already in place when the
                // service tears down. needKillProcess defaults to true when the extra is absent,
                // while the field itself starts as false.
                needRestart = false;
                needClearUsername = intent.getBooleanExtra("stop_service_need_clear_username", false);
                needClearPwd = intent.getBooleanExtra("stop_service_need_clear_pwd", false);
                needClearData = intent.getBooleanExtra("stop_service_need_clear_data", false);
                needKillProcess = intent.getBooleanExtra("need_kill_process", true);
                AKCoreService.this.stopSelf();
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                EventBusUtils.sendEvent(RefreshEvent2.getInstance("cmr-action"));
                // Before the first login, only ACTION_IM_RIGHT is broadcast. The refresh event
                // above is still sent on every connectivity change.
                if (!AKApplication.isAppHadLogin()) {
                    Logger.i("AKCoreService", "not init Complete-in-connectity-changed.");
                    AKCoreService.this.sendAKBroadcast(ACTION_IM_RIGHT);
                    return;
                }

                // A login already in progress owns reconnection, so this broadcast is ignored
                // rather than starting a competing attempt.
                if (ConnectionManager.getInstance().isDoLogin()) {
                    Logger.i("AKCoreService", "IS doing login");
                    return;
                }

                XMPPTCPConnection conn = ConnectionManager.getInstance().getConnection();
                // With no physical network, the service is only marked offline, because a
                // reconnect could not succeed. With a network but a connection that is not
                // effective, a reconnect is tried.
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
            } else if (BroadcastActions.RECONNECT_ACTION.equals(action)) {
                // This flag is read before the state is examined, so it reflects whether a login
                // was running when the broadcast arrived.
                boolean ignorethisRcv = ConnectionManager.getInstance().isDoLogin(); //when I logon,Xmpp disconnected, need cancel the login task end re-login
                Logger.i("AKCoreService", "ignorethisRcv:" + ignorethisRcv);
                String reconnect_state = intent.getStringExtra("reconnect_state");
                Logger.i("AKCoreService", "receive reconnection action,status:" + reconnect_state);
                // The "reconnect_state" extra must be present, because calling equals on a missing
                // extra throws before any branch runs. A value other than the three handled states
                // does nothing.
                if (reconnect_state.equals("xmpp.disconnected")) {
                    MessageReliabilityWorker.getInstance().waitingForOnline();
                    // A disconnect during an ongoing login abandons that login: the server is
                    // marked not effective and the login flag is cleared, and after 3000 ms
                    // ACTION_RESTART_LOGIN is re-broadcast, which lands in the restart-login
                    // branch above. The early return keeps anything else from being queued for
                    // this broadcast.
                    if (ignorethisRcv) {
                        Logger.i("AKCoreService", "ignorethisRcv :" + ignorethisRcv + "when I logon,Xmpp disconnected, need cancel the login task end re-login");
                        AppConfigManager.getInstance().getServer().setEffective(false);
                        ConnectionManager.getInstance().setIsDoLogin(false);
                        AKCoreService.this.asimCoreServicePostRunner(() -> sendAKBroadcast(ACTION_RESTART_LOGIN), 3000);
                        return;
                    }
                } else if (reconnect_state.equals("xmpp.connected")) {
                    // Listeners are registered only once. Later connects only re-attach the MUC
                    // invite listener, using the connection fetched now, since it may differ from
                    // the one that was in use when the listeners were first registered.
                    if (chatListenersRegistered == false) {
                        registerChatListeners();
                    } else {
                        AKCoreService.this.addMucInviteListener(ConnectionManager.getInstance().getConnection());
                    }
                    // This releases the CPU lock taken in the "xmpp.connecting" branch, so every
                    // connecting broadcast is expected to be followed by a connected one.
                    ConnectionManager.getInstance().cpuUnlock();
                    Logger.i("UserManager", "CONNECTED 2");

                    task = restorePendingLogUpload();
                    resendCollectLogNotice();
                } else if (reconnect_state.equals("xmpp.connecting")) {
                    Logger.i("AKCoreService", "rcv connecting");
                    MessageReliabilityWorker.getInstance().waitingForOnline();
                    ConnectionManager.getInstance().cpuLock();
                    AppConfigManager.getInstance().setOnline(false);
                    Logger.i("AKCoreService", "start ConnThread; reconn");
                    AKCoreService.this.tryReconnect("xmpp_reconnect");
                }
            } else if (BroadcastActions.AKEY_BINDING_CHANGED_ACTION.equals(action) || ABKeySettingActivity.BINDING_CHANGED_ACTION.equals(action)) { //change binding ak / login success need disconnect
                // Batch decryption is queued on the receiving side only when a bound key is
                // attached and a user is logged in. Otherwise the binding change has no effect
                // here.
                if (AKeyManager.getInstance().getAttachedBindingAKey() != null) {
                    if (UserManager.getInstance().getUserMe() != null) {
                        Logger.i("AKCoreService", "now binding akey attached, start batch decryption task.");
                        MessageManager.addHandlerIntoRecver(new RawEncryptedMessageHandler(context));
                    }
                }
            } else if (BroadcastActions.SEND_READ_RECEIPT_ACTION.equals(action)) { //send read receipt
                //send read receipt if switch on.
                if (!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
                    Logger.w("AKCoreService", "switch is off,do not send read receipts");
                    return;
                }

                String peerJid = intent.getStringExtra("immessage.receipts.key.peer");
                String chatType = intent.getStringExtra("message.prop.type.chat");
                ArrayList<String> msgIds = intent.getStringArrayListExtra("immessage.receipts.key.messages");
                // Single and channel chats share one handler. The group handler receives only the
                // message ids and no peer.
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
            } else if (BroadcastActions.REMOTE_DESTROY_ACTION.equals(action)) {
                ChatMessage tosenddestroymsg = intent.getParcelableExtra("immessage.remotedestroy.key.message");
                String chatType = tosenddestroymsg.getChatType();
                if ("single".equals(chatType) || "unstable".equals(chatType) || "channel".equals(chatType)) {
                    Logger.i("AKCoreService", "send remote destroy:" + chatType);
                    task = new RemoteDestroyMessageHandler(tosenddestroymsg);
                } else if (tosenddestroymsg.getChatType().equals("group")) {
                    task = new GroupRemoteDestroyMessageHandler(tosenddestroymsg);
                }
            } else if (BroadcastActions.BULK_REMOTE_DESTROY_ACTION.equals(action)) {
                String userJid = intent.getStringExtra("name");
                String chatType = intent.getStringExtra("message.prop.type.chat");
                ArrayList<String> msgIds = intent.getStringArrayListExtra("destroy_msgs_id_list_key");
                task = new BulkRemoteDestroyHandler2(chatType, userJid, msgIds);
            } else if (BroadcastActions.SEND_BURN_RECEIPT_ACTION.equals(action)) {
                //send burn receipt.
                if (!AppConfigManager.getInstance().getPrivacyDestroySwitch()) {
                    Logger.w("AKCoreService", "switch is off,do not send burn receipts");
                    return;
                }
                ChatMessage msg = intent.getParcelableExtra("immessage.receipts.key.message");
                String chatType = msg.getChatType();
                if ("single".equals(chatType) || "unstable".equals(chatType) || "channel".equals(chatType)) {
                    task = new BurnReceiptHandler(msg);
                } else if ("group".equals(msg.getChatType())) {
                    Logger.w("AKCoreService", "group chat messge burn,msg id:" + msg.toString());
                    task = new GroupBurnReceiptHandler(msg);
                }
            } else if (BroadcastActions.SEND_FILE_ACTION.equals(action)) {
                ChatMessage msg = intent.getParcelableExtra("immessage.sendfile.key.message");
                //check xmpp connection.
                XMPPConnection conn = ConnectionManager.getInstance().getConnection();
                // Execution continues after the error event is posted, so the file send task is
                // still created and queued.
                if (conn == null || !conn.isAuthenticated()) {
                    msg.setStatus("error");
                    EventBus.getDefault().post(new MessageEvent(msg, false, false));
                }
                Logger.d("AKCoreService", "send file action in single chat");
                // Sending a file counts as activity in an active unstable chat, which refreshes
                // its last-activity time.
                if (UnStableChatManager.getIntance().getmActiveUnstableChatID() != null) {
                    UnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                }
                task = AKCoreService.this.createFileSendTask(msg);
            } else if (BroadcastActions.SEND_MESSAGE_ACTION.equals(action)) {
                task = AKCoreService.this.createSendTask((ChatMessage) intent.getParcelableExtra("immessage.sendmessage.key.message"), false);
            } else if (BroadcastActions.UPLOAD_GROUP_INFO_ACTION.equals(action)) {
                String groupName = intent.getStringExtra("immessage.group.key.group.name");
                String avatarPath = intent.getStringExtra("immessage.group.key.group.info");
                task = new GroupAvatarUploadHandler(groupName, avatarPath);
            } else if (Intent.ACTION_MEDIA_SHARED.equals(action)) {
                if (null == FileUtils.getSDCardRootDirectory()) {
                    Logger.d("AKCoreService", "sdcard switch to mass storage mode at time:" + DateUtils.getCurDateStr() + ",which effect our APP");
                    EventBus.getDefault().post(new ToastEvents(AKCoreService.this.getString(R.string.sdcard_swtich_to_mass_storage)));
                } else {
                    Logger.d("AKCoreService", "sdcard switch to mass storage mode at time:" + DateUtils.getCurDateStr() + ",which don't effect our APP");
                }
            } else if (BroadcastActions.SHOW_TOAST_ACTION.equals(action)) {
                // -1 marks an absent resource id. A resource id takes precedence, and the string
                // extra is used only when no id was sent.
                int toastStringRes = intent.getIntExtra("toast_content_key", -1);
                if (-1 != toastStringRes) {
                    AKCoreService.this.showToastById(toastStringRes, Toast.LENGTH_SHORT);
                    return;
                }
                String msg = intent.getStringExtra("toast_content_string_key");
                if (null != msg) AKCoreService.this.showToast(msg, Toast.LENGTH_SHORT);
            } else if (BroadcastActions.DELETE_SESSION_ACTION.equals(action)) {
                String with = intent.getStringExtra("delete_session_key");
                if (null != with) {
                    // The delete handler is queued first. After that, this device's own
                    // burn-after-read messages in the session are hidden locally, and a burn event
                    // is posted for each one.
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
            } else if (BroadcastActions.DELETE_CONTACT_MSG_ACTION.equals(action)) {
                String userJid = intent.getStringExtra("delete_contact_msg_key");
                if (userJid != null) {
                    MessageManager.addHandlerIntoSender(new JidRemoteDestroyHandler(userJid));
                } else {
                    Logger.w("AKCoreService", "userJid is null,user jid");
                }
            } else if (BroadcastActions.SESSION_DELETE_RECEIPT_ACTION.equals(action)) {
                Logger.d("AKCoreService", "send bulk remote destroy receipt.");
                // The defaults differ from the JID variant below: the session receipt defaults to
                // status 1 and version 0, while the JID receipt always sends status 0 and defaults
                // to version 1, with empty first-in-list and packet id values.
                MessageManager.addHandlerIntoSender(new BulkDestroyReceiptHandler(intent.getStringArrayListExtra("session_delete_receipt_action_key")
                        , "bulk_destroy_type_session", intent.getIntExtra("delete_receipt_statue", 1),
                        intent.getIntExtra("remote_destroy_version", 0), "", intent.getStringExtra("FIRST_IN_LIST"), intent.getStringExtra("packetID")));
            } else if (BroadcastActions.JID_DELETE_RECEIPT_ACTION.equals(action)) {
                Logger.i("AKCoreService", "send jid bulk remote destroy receipt.");
                MessageManager.addHandlerIntoSender(new BulkDestroyReceiptHandler(intent.getStringArrayListExtra("jid_delete_receipt_action_key")
                        , "bulk_destroy_type_jid", 0,
                        intent.getIntExtra("remote_destroy_version", 1), intent.getStringExtra("jid_delete_receipt_fromhd"), "", ""));
            } else if (BroadcastActions.ROOM_DESTROY_RECEIPT_ACTION.equals(action)) {
                Logger.i("AKCoreService", "send room remote destroy receipt.");
                MessageManager.addHandlerIntoSender(new SendRoomDestroyReceiptHandler(intent.getStringExtra("mucroom"),
                        intent.getStringExtra("src"), intent.getStringExtra("id")));
            } else if (BroadcastActions.STOP_APP_ACTION.equals(action)) {
                Logger.d("AKCoreService", "recv stop app action.");
                // The cause shares the "toast_content_key" extra with the toast action. -1 (extra
                // absent) is reported as "unknown"; any other value is reported as "conflict".
                int cause = intent.getIntExtra("toast_content_key", -1);
                int pidDebug = intent.getIntExtra("asim_app_pid_key", -1);
                if (-1 == cause) {
                    AKCoreService.this.shutdownOnError("unknown", -1, pidDebug);
                    return;
                }
                AKCoreService.this.shutdownOnError("conflict", cause, pidDebug);
            } else if (BroadcastActions.DELETE_ALL_CIPHER_MSG_ACTION.equals(action)) {
                MessageManager.addHandlerIntoSender(new CipherDestroyReceiptHandler(intent.getStringExtra("delete_all_cipher_msg_action")));
            }
            // This is the single exit for queued work: branches that set task reach the sender
            // queue here. Branches that return early, or that leave task null (such as an unknown
            // chat type), queue nothing.
            if (task != null) {
                MessageManager.addHandlerIntoSender(task);
            }
        }
    };

    // After 30 seconds, hangs up the unstable chat if the invite was not accepted.
    class AcceptTimeoutTask implements Runnable {
        private String userJid;
        private String peerJid;
        private String inviteId;

        private AcceptTimeoutTask(String userJid, String peerJid, String invite_id) {
            this.userJid = userJid;
            this.peerJid = peerJid;
            this.inviteId = invite_id;
        }

        /**
         * The sleep blocks whichever thread runs this task for 30 s. An interrupt only ends the
         * wait early and the checks still run. The hang-up happens only if this invite is still
         * the active one (compared ignoring case; a null active id never matches), the same user
         * and peer pair is still active, and the call was not accepted. The active id is cleared
         * before the broadcast and the hang-up.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String activeId = UnStableChatManager.getIntance().getmActiveUnstableChatID();
            if (inviteId.equalsIgnoreCase(activeId) &&
                    UnStableChatManager.getIntance().hasActiveUnstableChat(userJid, peerJid) &&
                    UnStableChatManager.getIntance().isAccpeted() == false) {
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, inviteId);
                hangUpUnstableChat(this.userJid, this.peerJid, this.inviteId);
            } else {
                Logger.i("AKCoreService", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }

    // After 30 seconds, reports a timeout if the invite got no response.
    class InviteResponseTimeoutTask implements Runnable {
        private String userJid;
        private String peerJid;
        private String inviteId;

        public InviteResponseTimeoutTask(String userJid, String peerJid, String invite_id) {
            this.userJid = userJid;
            this.peerJid = peerJid;
            this.inviteId = invite_id;
        }

        /**
         * This task does the same wait as AcceptTimeoutTask, but the id comparison is
         * case-sensitive, and it also requires the manager to report this invite as timed out. It
         * clears the active id and broadcasts the timeout but does not hang up.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (UnStableChatManager.getIntance().hasActiveUnstableChat(userJid, peerJid) &&
                    inviteId.equals(UnStableChatManager.getIntance().getmActiveUnstableChatID()) &&
                    UnStableChatManager.getIntance().isAccpeted() == false &&
                    UnStableChatManager.getIntance().isInviteResponseOutTime(inviteId)) {
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, inviteId);
            } else {
                Logger.i("AKCoreService", "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
            }

        }
    }

    AtomicReference<ConfigHolder> loginWorkerRef = new AtomicReference<>();

    /**
     * This flag guards registerChatListeners so it runs once. Later connectivity and connect
     * events only re-add the MUC invite listener.
     */
    private boolean chatListenersRegistered = false;
    /**
     * This filter matches stanzas that carry an "x" element in the MUC user namespace.
     */
    private StanzaFilter mucUserFilter = new StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user");
    private StanzaListener unfollowChannelListener = packet -> {
        UnfollowChannelExtension unFollow = (UnfollowChannelExtension) packet.getExtension(
                UnfollowChannelExtension.ELEMENT,
                UnfollowChannelExtension.NAMESPACE);
        ChannelManager.getSingleton().handleUnFollowPresence(unFollow);
    };

    private StanzaListener followChannelListener = packet -> {
        ChannelSubscribePresenceExtension follow = (ChannelSubscribePresenceExtension) packet.getExtension(
                ChannelSubscribePresenceExtension.ELEMENT,
                ChannelSubscribePresenceExtension.NAMESPACE);
        ChannelManager.getSingleton().handleFollowPresence(follow);
    };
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
            AKCoreService.this.unstablechat_heart_(userJid, peerJid, id);
        }


        @Override
        public void unstablechat_destroy(String userJid, String peerJid, String id) throws RemoteException {
            AKCoreService.this.unstablechat_destroy_(userJid, peerJid, id);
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

    private UnStableChatStatusReceiver unstableChatStatusReceiver = null;
    /**
     * needRestart stays true until a stop-service broadcast clears it. The clear flags stay false
     * unless that broadcast sets them.
     */
    private boolean needRestart = true;
    private boolean needClearUsername = false;
    private boolean needClearPwd = false;
    private boolean needClearData = false;
    private boolean needKillProcess = false;
    private boolean isStopped = false;
}
