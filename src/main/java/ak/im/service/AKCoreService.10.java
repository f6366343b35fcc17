package ak.im.service;
import ak.event.ChatMessageSavedEvent;
import ak.event.EventMessage;
import ak.event.LocalDataLoadedEvent;
import ak.event.MessageEvent;
import ak.event.PublicInfoUpdatedEvent;
import ak.event.RefreshEvent2;
import ak.event.SendCardEvent;
import ak.event.SendReportEvent;
import ak.event.SendResultEvent;
import ak.event.ToastEvents;
import ak.event.TypedEvent;
import app.im.AppContext;
import app.im.R;
import app.im.Constants;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.MessageStateHolder;
import app.im.module.SessionDeleteExtension;
import app.im.module.SingleChatDeleteExtension;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import app.utils.AKeyChatUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import ak.messaging.Executable;
import ak.messaging.MessageRecvReceiptsHandler;
import ak.messaging.MessageReliabilityWorker;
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
import ak.rx.BaseObserver;
import app.smack.LoginResult;
import app.smack.CleanUnreadExtension;
import app.smack.ClearAllMessageExtension;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

@SuppressWarnings("AlibabaAvoidCommentBehindStatement")
@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {
    /**
     * The action string ends with Constants.pid, so the action name differs per pid value.
     */
    public static final String imRightAction = "asimCoreService.imright.action_" + Constants.pid;
    private static final String TAG = "AKCoreService";
    private Context context;
    private Handler handler = null;
    private boolean connected = false;
    /**
     * A single-thread executor runs submitted tasks one at a time, in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(); // 线程池，只执行单线程
    private MessageReliabilityWorker messageStore = null;
    private MessageStateHolder chatSessionStore = new MessageStateHolder();
    StanzaFilter messageOrPresenceFilter = stanza -> (stanza instanceof org.jivesoftware.smack.packet.Message) || (stanza instanceof org.jivesoftware.smack.packet.Presence);
    StanzaFilter acceptAllFilter = stanza -> true;

    /**
     * 临时会话接听超时检查
     */
    class AcceptTimeoutTask implements Runnable {

        private String fromUser;
        private String peerJid;
        private String chatId;

        private AcceptTimeoutTask(String u, String to, String chatId) {
            fromUser = u;
            peerJid = to;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                // Blocks the calling thread for 30 seconds before checking. An interrupt only logs
                // and ends the wait early, so the check still runs.
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The chat is only hung up if all three still hold after the wait: the active unstable
            // chat ID still equals this task's chatId (ignoring case), the same user pair still
            // has an active chat, and the call has not been accepted. If the call was accepted or
            // replaced during the wait, nothing happens.
            if (chatId.equalsIgnoreCase(UnStableChatManager.getIntance().getmActiveUnstableChatID()) &&
                    UnStableChatManager.getIntance().hasActiveUnstableChat(fromUser, peerJid) &&
                    !UnStableChatManager.getIntance().isAccpeted()) {
                // The active ID is cleared before the broadcast and hang-up. After that, incoming
                // unstable messages carrying this session ID no longer match the active session in
                // createReceiveTask.
                UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
                hangUpUnstableChat(fromUser, peerJid, chatId);
            } else {
                Logger.i(TAG, "do not need check CheckAcceptOutTime or is not AcceptOutTime");
            }
        }
    }

    private boolean shutdownStarted = false;

    public static long lastActiveTime2 = 0;
    long lastActiveTime;

    /**
     * Only the first call acts, because shutdownStarted is never reset. Later calls return without
     * a toast or a kill. A reason other than "unknow" or "conflict" shows no toast but still leads
     * to the kill.
     */
    private void shutdownOnError(String reason, int msgIdForUser, final int pid) {
        if (!shutdownStarted) {
            shutdownStarted = true;
            if ("unknow".equals(reason)) {
                showToastById(R.string.unknow_error_asim_will_exit, 1);
            } else if ("conflict".equals(reason)) {
                showToastById(msgIdForUser, 1);
            }
            // The 2000 ms timer runs on the io scheduler, so the toast is already on screen before
            // the process is killed.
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
                            // The stop request is sent before the kill, and
                            // MobclickAgent.onKillProcess runs before killProcess in both
                            // branches.
                            AppContext.sendStopService(false, false, true);
                            // A pid of -1 means this process is killed. Any other value is passed
                            // to killProcess as given.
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

    private boolean reconnecting = false;

    private String localUserId = null;


    /**
     * init login parameter
     */
    private void checkLoginPreconditions(int loginType) {
        // The user name and activity time are recorded before the network check, so they are set
        // even when login does not start.
        localUserId = AppConfigManager.getInstance().getUsername();
        lastActiveTime = System.currentTimeMillis();
        Logger.i(TAG, "check-user name:" + localUserId);
        if (AKeyChatUtils.isNetWorkAvailableInPhysical()) {
            startLoginProgress(loginType);
        } else {
            // 返回网络不可用事件
            Logger.w(TAG, "network is unavailable");
            EventBusUtils.sendEvent(new LoginResult(913, null));
            // The login-in-progress flag is cleared so a later login attempt is not blocked.
            // LoginResult 913 is posted to report this case.
            ConnectionManager.getInstance().setIsDoLogin(false);
        }
    }

    // 检查服务器是否有效，否则退出登入
    private void checkServerAvailable() {
        // This method only reports failure, with LoginResult 911, and clears the login flag. It
        // never starts a login itself.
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
            // 注册多个handler
            registerOnlineHandlers();
            // Offline messages are sent only after the online handlers have been registered above.
            MessageReliabilityWorker.getInstance().sendOffLineMessage();
            EventBusUtils.sendEvent(RefreshEvent2.getInstance("start-on-line"));
        }

    }

    private void registerOnlineHandlers() {
        // The keep-alive alarm is scheduled first. The rejoin, presence, unstable-push and
        // log-upload handlers are then queued in this order.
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

        // A null result means there is nothing to restore, so no handler is queued for it.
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
        // Text takes precedence over the resource ID. With no text, a resId of 0 or less shows
        // nothing.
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
        Thread.currentThread().setName("send-card-event-" + Thread.currentThread());
        // createSendTask returns null for chat types it does not handle, so only a non-null task
        // is queued.
        Executable exe = createSendTask(event.message, event.retry);
        if (exe != null) {
            MessageManager.addHandlerIntoSender(exe);
        }
    }

    public void onEventAsync(SendReportEvent event) {
        Thread.currentThread().setName("send-report-message-event-" + Thread.currentThread());
        ChatMessage msg = event.message;
        Group group = event.group;
        MessageManager.addHandlerIntoSender(new SendReportMessageHandler(event.serverJid, msg, group));
    }

    /**
     * Handles single, unstable and channel (one-to-one handler) and group. Any other chat type
     * returns null.
     */
    private Executable createSendTask(ChatMessage msg, boolean retry) {
        Executable task = null;
        String msgType = msg.getChatType();
        if ("single".equals(msgType) || "unstable".equals(msgType)
                || "channel".equals(msgType)) {
            // Single and channel results update the normal store, and unstable results update the
            // unstable store. The last-activity time is refreshed for every type here, not just
            // unstable.
            task = new SendTextMsgHandler(msg, retry, (message, event) -> {
                if ("single".equals(msgType) || "channel".equals(msgType)) {
                    MessageManager.getInstance().updateIMMessage(message);
                } else if ("unstable".equals(msgType)) {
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
        } else if ("group".equals(msgType)) {
            task = new SendGroupTextMsgHandler(msg, retry, (message, event) -> {
                // For group sends only status and timestamp are updated, passing null and -1 for
                // the remaining arguments.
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

    private Executable createReceiveTask(org.jivesoftware.smack.packet.Message packet, String localJid) {
        return new RecvTextMsgHandler(packet,
                msg -> {
                    // msgId stays -1 for chat types other than single, channel or unstable, and
                    // becomes the message ID "-1" below.
                    long msgId = -1;
                    String msgType = msg.getChatType();
                    boolean is_unstable_message = "unstable".equals(msgType);
                    if ("single".equals(msgType) || "channel".equals(msgType)) {
                        // 判断这个消息是否属于活跃的临时会话
                        if (!UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), localJid)) {
                            // 存储
                            msgId = MessageManager.getInstance().saveIMMessageWithoutSession(msg);
                            Logger.i(TAG, "message is single RECEIVE::" + msg.getId());
                        } else {
                            // A non-zero last-activity time means the unstable chat has exchanged
                            // traffic. The message is saved and a receipt is queued, but it
                            // returns before dispatch and MessageEvent, so no notification is
                            // shown.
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
                        // A session ID equal to the active one saves the message to the unstable
                        // store, resets the received heartbeat count to 0, and refreshes the
                        // activity time.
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
                            if (!UnStableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), localJid)) {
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
                    msg.setId(msgId + "");

                    if ("channel".equals(msgType)) {
                        AKeyChatUtils.dispatchChannelMsg(localJid,true);
                    } else {
                        AKeyChatUtils.dispatchSingleMsg(localJid, is_unstable_message , true);
                    }
                    EventBus.getDefault().post(new MessageEvent(msg, true, false));
                    String from = msg.getWith();
                    // 针对阅后即焚和小助手消息，发送已接收和已读消息
                    Logger.i(TAG, "we get message with:" + from);
                    // The non-short-circuit | and & evaluate every operand, so isAKeyAssistant and
                    // the privacy switch are always read. Receipts go out only for received
                    // messages when the chat is unstable, the privacy switch is on, or the sender
                    // is the assistant.
                    boolean autoSendReadStatus = is_unstable_message
                            | AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch();
                    autoSendReadStatus = autoSendReadStatus | AKeyChatUtils.isAKeyAssistant(from);
                    if (autoSendReadStatus & "recv_message".equals(msg.getDir())) {
                        MessageManager.addHandlerIntoSender(new MessageRecvReceiptsHandler(msg));
                    }
                }
        );
    }

    private Executable createGroupReceiveTask(String chatServerJid, String localJid, org.jivesoftware.smack.packet.Message stanza) {
        return new RecvGroupTextMsgHandler(stanza, msg -> {
            long msgId;
            msgId = MessageManager.getInstance().saveIMMessageWithoutSession(msg);
            // Notices and MessageEvent are posted only when the save returned a positive row ID.
            // Otherwise only a warning is logged.
            if (msgId > 0) {// 如果数据保存成功才发送消息
                msg.setId(msgId + "");
                NoticeManager.getInstance().dispatchGroupMsg(chatServerJid, localJid, false);
                // Only one at-notice is dispatched per message, whichever of the three conditions
                // matches first.
                if ("attention".equals(msg.getmAttention()) && "recv_message".equals(msg.getDir())) {
                    NoticeManager.getInstance().dispatchGroupAtMsg(chatServerJid, localJid, msg);
                } else if (msg.getmBeAtJidsList() != null && msg.getmBeAtJidsList().size() > 0) {
                    NoticeManager.getInstance().dispatchGroupAtMsg(chatServerJid, localJid, msg);
                } else if ("replyMe".equals(msg.getReplyInfo())) {
                    NoticeManager.getInstance().dispatchGroupAtMsg(chatServerJid, localJid, msg);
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
        String msgType = msg.getChatType();
        if ("group".equals(msgType)) {
            task = new SendGroupFileMsgHandler(context, false, msg,
                    new SentProgressListener() {
                        @Override
                        public void onSentResult(ChatMessage msg, SendResultEvent event) {
                            // A null msg skips the store update, but a non-null event is still
                            // forwarded.
                            if (msg != null) {
                                // Messages with status error_not_support_sendfile are removed from
                                // history instead of being updated.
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
        } else if ("single".equals(msgType) || "unstable".equals(msgType)
                || "channel".equals(msgType)) {
            task = new SendFileMsgHandler(context, false, false, msg
                    , new SentProgressListener() {
                @Override
                public void onSentResult(ChatMessage msg, SendResultEvent event) {
                    Logger.d(TAG, "send file result in single chat");
                    if (msg.getChatType().equals(("unstable"))) {// 假如是临时单聊的话，那么首先要确认这条消息是不是已经发送的
                        Logger.d(TAG, "send file  in unstable chat");
                        // If the unstable message is no longer stored, it returns before posting
                        // any error MessageEvent or forwarding the SendResultEvent.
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

    public void onEventAsync(ChatMessageSavedEvent event) {
        if (event != null) {
            ChatMessage msg = event.message;
            String type = msg.getType();
            // text, card, articles and webpage go through createSendTask with retry set to true.
            // Every other type is treated as a file send.
            boolean isText = "text".equals(type) | "card".equals(type) | "articles".equals(type);
            if ("webpage".equals(type) | isText) {
                MessageManager.addHandlerIntoSender(createSendTask(msg, true));
            } else {
                MessageManager.addHandlerIntoSender(createFileSendTask(msg));
            }
        }
    }

    public void onEventAsync(LocalDataLoadedEvent event) {
        sendAKBroadcast(Constants.refreshGroupInfoAction);
        sendAKBroadcast(Constants.refreshGroupListAction);
        sendAKBroadcast(Constants.refreshNoticeAction);
        // Refresh broadcasts go out before the stanza listeners are registered.
        registerListeners();
    }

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
        // Smack runs synchronous stanza listeners in arrival order on the connection's processing
        // path, so slow work here delays later stanzas.
        ConnectionManager.getInstance().getConnection().addSyncStanzaListener(cleanUnreadPresenceListener, presenceFilter);
    }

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

    private void addPrivatePropPresenceListener() {
        // Unlike the other filters, any presence type matches, as long as the private-info
        // property is present.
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
}
