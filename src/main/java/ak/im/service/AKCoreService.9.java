package ak.im.service;

import ak.application.AKApplication;
import ak.db.DbFiles;
import app.im.Constants;
import app.im.R;
import ak.im.listener.ConnectedListener;
import app.im.module.UnStableCallInfo;
import ak.im.receiver.KeepLiveReceiver;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.BadgeManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnStableChatManager;
import ak.im.ui.activity.settings.ABKeySettingActivity;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.HeartbeatTimer;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.ConfigHolder;
import ak.messaging.MessageReliabilityWorker;
import ak.messaging.SendUnStableChatCtrlMsgHandler;
import app.smack.AKLoginException;
import app.smack.LoginResult;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.io.File;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.login.LoginException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

/**
 * Sticky background service that drives XMPP login and reconnects, sends the unstable-chat control
 * messages and runs their 30 s timeouts, and on teardown either restarts itself or clears stored
 * account data.
 */
@SuppressLint("HandlerLeak")
public class AKCoreService extends Service {

    /**
     * Both action names end with Constants.pid. Senders must build the exact same string,
     * including the "_" that only this one has.
     */
    public static final String imRightAction = "asimCoreService.imright.action" + "_"
            + Constants.pid;
    public static final String restartLoginAction = "asimCoreService.restartlogin.action" + Constants.pid;
    /**
     * Static, and set at the start of every login attempt that passes the gate checks in
     * startLoginProgress.
     */
    public static long lastActiveTime2;

    private Context context;
    private Handler handler = null;
    private boolean connected = false;
    /**
     * Single thread, shut down in onDestroy. Anything submitted after that is rejected.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private MessageReliabilityWorker messageStore = null;


    StanzaFilter messageOrPresenceFilter = (stanza) -> (stanza instanceof Message || stanza instanceof Presence);


    StanzaFilter acceptAllFilter = (stanza) -> true;

    /**
     * Created lazily by executeLoginTask and destroyed in onDestroy, so one service instance runs
     * at most one login worker.
     */
    AtomicReference<ConfigHolder> loginWorkerRef = new AtomicReference<>();

    private UnStableChatStatusReceiver unStableChatStatusReceiver = null;

    private boolean restartOnDestroy = true;
    private boolean clearUsernameOnExit = false;
    private boolean clearPasswordOnExit = false;
    private boolean clearDataOnExit = false;
    private boolean killProcessOnExit = false;
    long lastActiveTime;

    /**
     * Replays a stored log-upload notice. Unparseable JSON is dropped silently. Keys missing from
     * it are passed on as null values.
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
     * The checks run in this order: a login already in progress, then the app in the background,
     * then a live connection. Only when all three pass does a type-3 login get queued.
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
     * isDoLogin is raised before the task is queued and only startLoginProgress lowers it again. A
     * second call while it is raised therefore queues nothing.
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
            // The worker holds at most one pending login. Queuing another would run a second login
            // right after the first.
            if (loginWorker.isWorkerEmpty())
                loginWorker.addHandler(() -> login(loginType));
            else
                Logger.w("AKCoreService", "there is a login task do not add it repeat");
        } else
            Logger.w("AKCoreService", "other br ,do not login,is logining");
    }

    /**
     * Every early return below lowers isDoLogin. Without that, tryReconnect and autoReLogin would
     * refuse to run afterwards.
     */
    private void startLoginProgress(int loginType) {
        Logger.i("AKCoreService", "start login progress,current thread:" + Thread.currentThread().getName());
        AppConfigManager.getInstance().loadSimpleData();
        // Type 2 refreshes the stored password validity. All other types are refused once the
        // password is marked invalid, and the saved password is wiped.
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
        // Taken only after the gate checks, so refused attempts do not update it.
        lastActiveTime2 = System.currentTimeMillis();
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // Unregistering first keeps repeated logins from stacking several ConnectedListener
        // instances.
        connectionManager.unregisterConnectionChangeListeners();
        connectionManager.registerConnectionChangeListener(new ConnectedListener());
        try {
            ConnectionManager.getInstance().reconnect(loginType == 2);
        } catch (Exception e) {
            Logger.i("AKCoreService", "login - exception");
            e.printStackTrace();
            // Lowered before any tryReconnect below, because tryReconnect gives up while a login
            // is flagged as running.
            ConnectionManager.getInstance().setIsDoLogin(false);
            boolean reconnect = AKApplication.isAppHadLogin();
            // Backoff before retrying: 200 ms in the foreground, 5000 ms in the background. It
            // blocks the login worker thread.
            long interval = 200;
            if (AKApplication.inBackground)
                interval = 5000;
            if (e instanceof SmackException.NoResponseException) {
                sleepQuietly(interval);
                AppConfigManager.getInstance().setOnline(false);
                // Only retries when the app has logged in before. A first-time login just reports
                // 502.
                if (reconnect)
                    tryReconnect("xmpp_reconnect");
                EventBusUtils.sendEvent(new LoginResult(502, getString(R.string.bad_network_environment)));
            } else if (e instanceof CertificateException) {
                // 483 is one of the stored codes that block every login type except 2. A
                // certificate failure therefore stops automatic reconnects until a type-2 login
                // runs. 914 below does not block them.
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
                // A retry is attempted only when a physical network exists. Otherwise 913 is
                // reported and nothing is retried.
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
        // Checked on every attempt, whether the login succeeded or failed. createUserDirs still
        // runs when timer init is interrupted.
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
     * Fires once, 30 s after the invite. The call is reported as timed out only if the same chat
     * is still active for this pair, not yet accepted, and the manager says the invite response is
     * overdue.
     */
    class InviteResponseTimeoutTask implements Runnable {

        private String userJid;
        private String peerJid;
        private String chatId;

        public InviteResponseTimeoutTask(String userJid, String peerJid, String chatId) {
            super();
            this.userJid = userJid;
            this.peerJid = peerJid;
            this.chatId = chatId;
        }


        @Override
        public void run() {
            try {
                // An interrupt does not cancel the task. The checks below just run early.
                Thread.sleep(30000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (UnStableChatManager.getIntance().hasActiveUnstableChat(userJid, peerJid)) {
                if (chatId.equals(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                    if (!UnStableChatManager.getIntance().isAccpeted()) {
                        if (UnStableChatManager.getIntance().isInviteResponseOutTime(chatId)) {
                            // Clearing the active id also stops AcceptTimeoutTask from acting,
                            // because its id comparison then fails.
                            UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                            akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
                            return;
                        }
                    }
                }
            }
            Logger.i("AKCoreService", "do not need check isInviteResponseOutTime or is not isInviteResponseOutTime");
        }

    }

    /**
     * Same 30 s wait as InviteResponseTimeoutTask. Here an unaccepted call is also cancelled
     * toward the peer.
     */
    class AcceptTimeoutTask implements Runnable {

        private String fromUser;
        private String peerJid;
        private String chatId;

        private AcceptTimeoutTask(String fromUser, String peerJid, String chatId) {
            super();
            this.fromUser = fromUser;
            this.peerJid = peerJid;
            this.chatId = chatId;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(30000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // This check comes first, so whichever timeout task clears the active id makes the
            // other one a no-op.
            if (chatId.equalsIgnoreCase(UnStableChatManager.getIntance().getmActiveUnstableChatID())) {
                if (UnStableChatManager.getIntance().hasActiveUnstableChat(fromUser, peerJid)) {
                    if (!UnStableChatManager.getIntance().isAccpeted()) {
                        UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
                        akUnstableChatBroadcast("callstate_recvring_outtime", peerJid, chatId);
                        hangUpUnstableChat(fromUser, peerJid, chatId);
                        return;
                    }
                }
            }
            Logger.i("AKCoreService", "do not need check CheckAcceptOutTime or is not AcceptOutTime");
        }
    }

    /**
     * Nothing is sent or broadcast when the manager builds no message. The UI sees
     * "callstate_calling" before the launch message is queued.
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
            // handler is set only in onCreate. Before that, no timeout threads are started and the
            // call never times out locally.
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

    private void hangUpUnstableChat(String userJid, String peerJid, String chatId) {
        Logger.i("AKCoreService", "unstablechat_hangup_ >");

        Message message = UnStableChatManager.getIntance().getUnStableChatCtrlMessage(chatId, peerJid, userJid,
                "launch_unstablechat_cancle");
        if (message != null) {
            Logger.i("AKCoreService", "unstablechat_hangup_ =====");
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(message));
            // messageStore exists only after onCreate. Tracking for this chat id stops once the
            // cancel message is queued.
            messageStore.cancelSYSReliability(chatId);
        }
        Logger.i("AKCoreService", "unstablechat_hangup_ <");
    }
    private void sendUnstableChatBusy(String userJid, String peerJid, String unstablechatId) {
        Message message = UnStableChatManager.getIntance().getUnStableChatCtrlMessage(unstablechatId, peerJid, userJid, "launch_unstablechat_busy");
        if(message != null){
            // Heartbeat receipt is switched off before the busy reply is queued.
            UnStableChatManager.getIntance().setRecvHeart(false);
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(message));
        }
    }

    public void unstablechat_heart_ (String userJid, String peerJid, String unstablechatId) {
            Message message = UnStableChatManager.getIntance().getUnStableChatCtrlMessage(unstablechatId, peerJid, userJid, "unstablechat_heart");
            if(message != null){
                    MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(message));
            }
    }

    public void unstablechat_destroy_ (String userJid, String peerJid, String unstablechatId) {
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

    private void sendUnstableChatConfig(String userJid, String peerJid, String chatId) {
        Message message = UnStableChatManager.getIntance().getUnStableChatCtrlMessage(chatId, peerJid, userJid, "launch_unstablechat_config");
        if (message != null) {
            // The destroy time is added before the message is queued, because the handler sends
            // the message as built.
            MessageManager.addProperty(message, "message.unstable.destroytime", UnStableChatManager.getIntance().getmSendSetTime());
            MessageManager.addHandlerIntoSender(new SendUnStableChatCtrlMsgHandler(message));
        }
    }


    private void registerUnstableChatReceiver() {
        // The null check keeps a single receiver instance registered. The context must already be
        // set.
        if (unStableChatStatusReceiver == null) {
            unStableChatStatusReceiver = new UnStableChatStatusReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Constants.unstableChatCallStateAction);
            context.registerReceiver(unStableChatStatusReceiver, filter);
        }
    }

    /**
     * Does nothing if the receiver was never registered.
     */
    private void unregisterUnstableChatReceiver() {
        if (unStableChatStatusReceiver != null) {
            context.unregisterReceiver(unStableChatStatusReceiver);
        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        Logger.i("AKCoreService", "onBind");
        return unstableChatCallback;
    }

    /**
     * Stop before start so a running timer is not doubled.
     */
    private void restartInternalTimer() {
        HeartbeatTimer.getInstance().stop();
        HeartbeatTimer.getInstance().start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i("AKCoreService", "core service create ");
        // Reset on every create. Only an explicit exit path is expected to turn it off.
        restartOnDestroy = true;
        MessageManager.initWorker();
        messageStore = MessageReliabilityWorker.getInstance();
        messageStore.initialize("message reliability");
        // Must be set before registerUnstableChatReceiver, which registers through context.
        this.context = this;
        // Clears a login flag that may be left over from a previous instance. Otherwise
        // autoReLogin would always be refused.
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
        // Runs on the message sender worker, which initWorker has started above.
        MessageManager.addHandlerIntoSender(() -> {
            restartInternalTimer();
            AKeyManager.getInstance().init();
        });
        registerUnstableChatReceiver();
        registerEventBus();
        // Runs last, after the receivers are registered.
        autoReLogin();
    }

    /**
     * Skipped in the background, when either stored credential is empty, while a login is running,
     * or when already online.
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

    private void scheduleKeepLiveAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager == null) {
            Logger.w("AKCoreService", "alar mgr is null");
        } else {
            Intent myIntent = new Intent(getApplicationContext(), KeepLiveReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // 5 * 60 * 1000 = 300000 ms on the elapsed-realtime clock, waking the device.
            long triggerAt = SystemClock.elapsedRealtime() + 5 * 60 * 1000;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
            }
            // onDestroy cancels this alarm by rebuilding an equal PendingIntent: same
            // KeepLiveReceiver intent and request code 0. Keep both sides in step.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, 5 * 60 * 1000, pendingIntent);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i("AKCoreService", "service start");
        // The system recreates the service after a kill, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i("AKCoreService", "onDestroy");
        unregisterUnstableChatReceiver();
        unregisterEventBus();
        // Teardown order: receivers and event bus first, then the workers, then the alarm, then a
        // restart or cleanup.
        executor.shutdown();
        ConfigHolder loginWorker = loginWorkerRef.get();
        if (loginWorker != null)
            loginWorker.destroy();
        messageStore.destroy();
        NoticeManager.getInstance().clearAllMessageNotify();
        unregisterReceiver(coreServiceReceiver);
        Intent myIntent = new Intent(getApplicationContext(), KeepLiveReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, 0);
        //取消闹钟
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.cancel(pendingIntent);
        if (restartOnDestroy) {
            // From API 26 on, a background app may not start a service and startService throws.
            // The try below also covers other failures.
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
            // The user name must still be stored here, because the encrypted database path is
            // derived from it. clearUsernameOnExit wipes it further down.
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
            AppConfigManager.getInstance().saveCollect_log(null);
            AppConfigManager.getInstance().saveReSendCollectLogNotice(null);
            // Persists the nulls set above.
            AppConfigManager.getInstance().saveLoginConfig();
            HeartbeatTimer.getInstance().stop();
            // Manager reset and process kill run on an io thread after onDestroy has returned.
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
        String str = (getString(strId));
        this.showToast(str, length);
    }

    private void showToastMessage(String msg) {
        this.showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Suppressed while the app is in the background.
     */
    public void showToast(String msg, int length) {
        if (!AKApplication.inBackground)
            Toast.makeText(context, msg, length).show();
    }

    /**
     * Does nothing before onCreate has created the handler.
     */
    public void asimCoreServicePostRunner(Runnable runnable, long time) {
        if (handler != null) {
            handler.postDelayed(runnable, time);
        }
    }

    /**
     * An interrupt ends the sleep early and is swallowed. The thread's interrupt status stays
     * cleared.
     */
    private void sleepQuietly(long interval) {
        try {
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
