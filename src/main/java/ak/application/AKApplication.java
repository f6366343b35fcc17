/*
 * Acts as the process-wide Android application object: it keeps every activity in a shared static
 * list, tracks when the app moves between foreground and background, and brings up the core
 * service, storage paths, image loading, crash reporting and push registration. onCreate stops
 * early in any process whose name contains a colon, so only the main process runs the asynchronous
 * startup block. attachBaseContext runs in every process and installs multidex, the RxJava error
 * handler and the lifecycle tracker. The inner ActivityTracker counts started activities. When
 * that count reaches zero, a five-minute timer is armed that disconnects the connection unless the
 * app is exempt from battery optimizations; the next qualifying start cancels the timer and may
 * queue the app lock for the next resumed activity. Static helpers expose the activity list, push
 * type, channel, version code and process checks to the rest of the program.
 */
package ak.application;

import ak.db.DataBaseHelper;
import ak.event.BackgroundSwitchEvent;
import ak.rx.BaseObserver;
import app.im.AppContext;
import app.im.Constants;
import app.im.R;
import app.im.module.ABKey;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.BadgeManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.FileDownloadManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.ReOperationManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.IBaseActivityProvider;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.settings.ModifyPasswordActivity;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.InternetTimeManager;
import app.utils.Logger;
import app.utils.ShareUtils;
import ak.messaging.SendUnStableChatCtrlMsgHandler;
import app.smack.PushClientIq;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.request.target.ViewTarget;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.mipush.sdk.MiPushClient;

import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.Jid;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.ThreeTeeCallActivity;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Implements the HMS connection callbacks so that a successful connection leads straight to a push
 * token request, while failures are only logged.
 */
public class AKApplication extends Application implements
        HuaweiApiClient.ConnectionCallbacks,
        HuaweiApiClient.OnConnectionFailedListener {
    private static final String TAG = "AKApplication";
    /**
     * Starts true, so the very first activity start counts as entering the foreground. It is
     * volatile so that writes from lifecycle callbacks are visible to readers on other threads.
     */
    public static volatile boolean inBackground = true;
    /**
     * Shared, unsynchronized list of live activities in creation order. ActivityTracker appends on
     * create and removes on destroy; the loops that finish activities iterate over a copy.
     */
    private static List<Activity> activities = new LinkedList<>();
    private static boolean appDebug = false;
    public static Context appContext;
    public static String currentChatUser = null;
    /**
     * Set when the class is loaded, so the checkTimeDiff calls in onCreate measure elapsed time
     * from that moment.
     */
    public static long startTime = System.currentTimeMillis();
    /**
     * Stays false in secondary processes, because onCreate returns before reaching the line that
     * sets it.
     */
    public static boolean isMainProcess = false;
    public static String processName;
    public static HuaweiApiClient huaweiApiClient;
    private static String channel = null;
    private static String asimPackageName = null;
    /**
     * Zero until logProcessInfo runs inside the startup block. isRunningInMainProcess compares
     * against it, so it must be assigned before push initialization.
     */
    public static int pid;
    /**
     * Volatile login flag, cleared by clearAllManagerInstance. While it is true, every activity
     * start posts a BackgroundSwitchEvent.
     */
    private static volatile boolean appHadLogin = false;//检测是否登陆
    /**
     * Created in attachBaseContext. forceShowLock writes its forceLock flag, so that call depends
     * on attachBaseContext having run.
     */
    static ActivityTracker activityTracker;
    /**
     * Starts false, so a cold launch shows no lock. startBackgroundTimer sets it true on each
     * background entry, and ActivityTracker reads it on start and on resume.
     */
    private static boolean needShowAppLock = false;
    /**
     * Holds the pending background-disconnect timer, so a later foreground entry or a repeated
     * background entry can dispose it.
     */
    private static BaseObserver backgroundTimerObserver;
    /**
     * Filled once by getPushType and reused afterwards; getPushType assigns only "huawei" or
     * "xiaomi".
     */
    private static String pushType;//推送类型 华为：huawei 小米：xiaomi

    /**
     * Called by ActivityTracker when an activity other than UserConflictActivity starts while
     * inBackground is true; it cancels any pending background disconnect.
     */
    static void onEnterForeground() {
        disposeBackgroundTimer();
    }

    /**
     * Called by ActivityTracker each time its started-activity count falls to zero or below.
     */
    static void onEnterBackground() {
        startBackgroundTimer();
    }


    public AKApplication() {
        // Published at construction, before attachBaseContext. Static helpers that query
        // appContext for package data only work once the base context has been attached.
        appContext = this;
    }

    public static boolean isAppDebug() {
        return appDebug;
    }

    /**
     * Sets appDebug to false. This is the flag's only writer and it starts false, so the
     * debug-only image loader logging stays off.
     */
    private void disableDebug() {
        appDebug = false;
    }

    public static List<Activity> getActivityList() {
        return activities;
    }

    public static String getsCurrentChatUser() {
        return currentChatUser;
    }

    public static void setsCurrentChatUser(String currentChatUser) {
        AKApplication.currentChatUser = currentChatUser;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Glide stores its request under this resource id instead of the view's plain tag, which
        // leaves setTag free for the app's own use.
        ViewTarget.setTagId(R.id.glide_tag_id);
        int myPid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String processName = null;
        // Finds this process's name by matching its pid in the running-process list. If no entry
        // matches, the name stays null.
        List<ActivityManager.RunningAppProcessInfo> rs = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : rs) {
            if (info.pid == myPid) {
                processName = info.processName;
                AKApplication.processName = processName;
                break;
            }
        }
        // A colon in the process name marks a secondary process declared with a private suffix;
        // such processes skip all remaining startup. A null or empty name is treated as the main
        // process.
        if (!TextUtils.isEmpty(processName) && processName.contains(":")) {
            Logger.w("AKApplication", "other progress do not continue:" + processName);
            return;
        }
        Logger.i(TAG, "we get progress name:" + processName);
        isMainProcess = true;
        AKeyChatUtils.checkTimeDiff(System.currentTimeMillis() - startTime, "from application init and application create start");
        // The core service is started on the calling thread before the asynchronous block is
        // scheduled, so it does not wait for the rest of startup.
        startCoreService();
        // A zero-delay timer on a new thread runs the rest of startup off the main thread. Until
        // it runs, internetTimeManager is null: getRightTime falls back to device time and
        // initInternetTime does nothing. logProcessInfo must stay ahead of initPushService,
        // because it sets the pid that the main-process check reads.
        Observable.timer(0, TimeUnit.SECONDS, Schedulers.newThread()).subscribe(l -> {
            internetTimeManager = InternetTimeManager.getInstance();
            AppConfigManager.getInstance().setSupportABKey(ABKey.isSupportABKey(this));
            logProcessInfo();
            initRootPath();
            initImageLoader();
            initCrashReport();
            ShareUtils.initSocializeSharePlatform();
            initPushService();
            disableDebug();
            Logger.i(TAG, "application is debug :" + appDebug);
            Logger.i(TAG, "akeychat version : " + AppConfigManager.getInstance().getVersion() + ",numbercode:" + getAppVersionCode());
            onPostInit();
        });
        // Sets Logger to Log.ERROR on the main thread, while the startup block may still be
        // pending on its own thread.
        Logger.setLogLevel(Log.ERROR);
        AKeyChatUtils.checkTimeDiff(System.currentTimeMillis() - startTime, "from application init and application create over");
    }

    /**
     * Empty hook that the startup block calls last.
     */
    private void onPostInit() {

    }

    /**
     * Runs only when isRunningInMainProcess agrees, which needs pid already set. getPushType
     * chooses HMS on EMUI devices and MiPush everywhere else.
     */
    private void initPushService() {
        if (this.isRunningInMainProcess()) {
            if ("huawei".equals(getPushType())) {
                HMSAgent.init(this);
                HMSAgent.connect(null, null);
                // The token callback only logs the result code it receives.
                HMSAgent.Push.getToken(i -> Logger.i(TAG, "get token end:" + i));
            } else {
                MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
                if (TextUtils.isEmpty("YOUR_MIPUSH_APP_ID") || TextUtils.isEmpty("YOUR_MIPUSH_APP_KEY")) {
                    Logger.w(TAG, "empty id or key,do not register mi push service:" + "YOUR_MIPUSH_APP_ID" + "," + "YOUR_MIPUSH_APP_KEY");
                }
            }
        }
    }

    private InternetTimeManager internetTimeManager;

    /**
     * True after an upgrade, when the stored previous version code is lower than the current one.
     * If the version lookup fails it yields -1, which makes this false for any stored code of -1
     * or higher.
     */
    public static boolean isNeedShowGuideView() {
        return AppConfigManager.getInstance().getOldAppVersionFromSharedPref() < getAppVersionCode();
    }


    private void startCoreService() {
        Intent intent = new Intent(this, AKCoreService.class);
        this.startService(intent);
    }

    /**
     * Requires both the cached pid and the package name to match. A secondary process, or a pid
     * still zero before logProcessInfo, gives false.
     */
    private boolean isRunningInMainProcess() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        String mainProcessName = this.getPackageName();
        int myPid = pid;
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.pid == myPid && mainProcessName.equals(processInfo.processName)) {
                return true;
            }
        }
        return false;
    }

    private void logProcessInfo() {
        AppConfigManager.getInstance();
        // Caches this process id for isRunningInMainProcess.
        pid = android.os.Process.myPid();
        Logger.i(TAG, "my pid :" + pid + ",available mem:");
    }


    private void initCrashReport() {
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        String username = AppConfigManager.getInstance().getUsername();
        // The crash report user id is set only when a non-empty username is already stored, so
        // reports from before login carry no user id.
        if (username != null && username.length() > 0) {
            CrashReport.setUserId(username);
        }
    }

    private void initImageLoader() {
        // Lower thread priority keeps image decoding from competing with the UI thread. LIFO order
        // loads the most recently requested images first. Only one decoded size of each image is
        // kept in memory, and disk cache names are MD5 hashes.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO);
        if (isAppDebug()) {
            builder.writeDebugLogs();
        }
        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * No SD card sets storageRootPath to null. On the first run, the current SD path is saved. If the
     * saved path differs and is no longer valid, this run uses the current SD path but leaves the
     * saved value unchanged.
     */
    private void initRootPath() {
        // A null result means no SD card root could be found; the storage root is then null for
        // this run.
        String sdcardPath = FileUtils.getSDCardRootDirectory();
        if (sdcardPath == null) {
            Constants.storageRootPath = null;
        } else {
            String saveMountPath = AppConfigManager.getInstance().getRootPath();
            if (saveMountPath == null) {
                Logger.i("AKApplication", "save sdcard path: " + sdcardPath);
                AppConfigManager.getInstance().setRootPath(sdcardPath);
                Constants.storageRootPath = sdcardPath;
            } else {
                Constants.storageRootPath = saveMountPath;
                if (!saveMountPath.equals(sdcardPath)) {
                    Logger.i("AKApplication", "sdcard path " + sdcardPath + " has changed, the saved path is " + saveMountPath);
                    if (!FileUtils.checkPathValid(saveMountPath)) {
                        Constants.storageRootPath = sdcardPath;
                    }
                } else {
                    Logger.i("AKApplication", "sdcard path " + sdcardPath + " has been saved.");
                }
            }
        }
        // This is appended to storageRootPath. For example, "/storage/emulated/0" becomes
        // "/storage/emulated/0/Android/data/<package>/.asim".
        Constants.appDataSubPath = "/Android/data/" + getAsimPackageName() + "/.asim";
        try {
            // Directories are created only when both the global cache path and the log path
            // resolve. The base folder is storageRootPath joined with appDataSubPath.
            if (FileUtils.getGlobalCachePath() != null && FileUtils.getGlobalLogPath() != null) {
                String path = Constants.storageRootPath + Constants.appDataSubPath;
                File folder = new File(path);
                FileUtils.createDir(folder);
                Logger.i(TAG, "create asim folder:" + path);
                String cacheFilePath = FileUtils.getGlobalCachePath();
                if (!TextUtils.isEmpty(cacheFilePath)) {
                    folder = new File(cacheFilePath);
                    FileUtils.createDir(folder);
                }
                String logFilePath = FileUtils.getGlobalLogPath();
                if (!TextUtils.isEmpty(cacheFilePath)) {
                    folder = new File(logFilePath);
                    FileUtils.createDir(folder);
                }
            } else {
                Logger.w(TAG, "some dir is null:" + FileUtils.getGlobalCachePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("AKApplication", "init root path encouter null pointer exception");
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(AppContext.get(), AppContext.get().getString(R.string.sdcard_not_mount), Toast.LENGTH_SHORT).show());
            Logger.e("AKApplication", "init root path encouter null pointer exception,after toast show");
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        long mst = System.currentTimeMillis();
        // MultiDex must be installed before any class from a secondary dex is loaded, which is why
        // it runs right after the base context attaches; the elapsed time is logged.
        MultiDex.install(this);
        Logger.i(TAG, "check multi-dex install time,time diff:" + (System.currentTimeMillis() - mst));
        // AppContext is initialized here, before onCreate, so the lifecycle tracker and startup
        // code can call AppContext.get().
        AppContext.getInstance().init(this);
        // A global handler logs RxJava errors that have no subscriber to receive them.
        // Without it, RxJava 2 rethrows them as UndeliverableException and the process crashes.
        RxJavaPlugins.setErrorHandler(throwable -> {
            throwable.printStackTrace();
            Logger.e(TAG, "undelivered rx error:" + throwable);
        });
        // Registered here rather than in onCreate, so activities are tracked even in processes
        // where onCreate returns early.
        registerActivityTracker();
    }

    /**
     * ActivityTracker calls this on every activity creation; the list does not reject duplicates.
     */
    public void addActivity(Activity ac) {
        activities.add(ac);
    }


    /**
     * Resets session state on logout. The login flag is cleared first, then the database helper,
     * config data, the user, group, session, connection and re-operation managers, active
     * downloads and sync are torn down in that order.
     */
    public static void clearAllManagerInstance() {
        Logger.i(TAG, "clearAllManagerInstance");
        appHadLogin = false;
        DataBaseHelper.destroy();
        AppConfigManager.getInstance().clearSimpleData();
        UserManager.getInstance().destroy();
        GroupManager.getInstance().destroy();
        SessionManager.getInstance().destroy();
        ConnectionManager.getInstance().destroy();
        ReOperationManager.getIntance().destory();
        FileDownloadManager.getInstance().stopallDownloadingFile();
        SyncManager.getSingleton().destroy();
    }

    @SuppressLint("NewApi")
    public boolean isActivityDestroyed(Activity activity) {
        boolean destroyed = true;
        if (activity != null) {
            Logger.i(TAG, "activity:" + activity.getLocalClassName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                destroyed = activity.isDestroyed();
            } else {
                if (activity instanceof IBaseActivityProvider) {
                    destroyed = ((IBaseActivityProvider) activity).getIBaseActivity().isDestroyOldVersion();
                }
            }
        }
        return destroyed;
    }

    /**
     * True when every listed activity other than the argument is destroyed. An empty list gives
     * true, and any exception gives false. Example: list [A, B], argument A, B still alive, result
     * false.
     */
    public boolean isActivitiesDestroyedExceptForActivity(Activity activity) {
        boolean destroyed = false;
        try {
            destroyed = true;
            for (Activity ac : activities) {
                Logger.i(TAG, "local class:" + ac.getLocalClassName());
                if (ac != activity && !isActivityDestroyed(ac)) {
                    destroyed = false;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            destroyed = false;
        }
        return destroyed;
    }

    /**
     * Same rule, but every MainActivity instance is skipped instead of one given activity.
     */
    public boolean isActivitiesDestroyedExceptMainActivity() {
        boolean destroyed = false;
        try {
            destroyed = true;
            for (Activity ac : activities) {
                if (ac instanceof MainActivity)
                    continue;
                if (!isActivityDestroyed(ac)) {
                    destroyed = false;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            destroyed = false;
        }
        return destroyed;
    }

    /**
     * Same rule, but every UserConflictActivity instance is skipped.
     */
    public boolean isActivitiesDestroyedExceptUserConflictActivity() {
        boolean destroyed = false;
        try {
            destroyed = true;
            for (Activity ac : activities) {
                if (ac instanceof UserConflictActivity)
                    continue;
                if (!isActivityDestroyed(ac)) {
                    destroyed = false;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            destroyed = false;
        }
        return destroyed;
    }

    @Override
    @SuppressLint("NewApi")
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.i(TAG, "level :" + level);
    }


    /**
     * Does nothing until the startup block has created internetTimeManager.
     */
    public void initInternetTime(long currTime) {
        if (internetTimeManager != null) {
            internetTimeManager.initInternetTime(currTime);
        }
    }

    public long getRightTime() {
        // Before the manager exists, the device clock from DateUtils is returned.
        return internetTimeManager == null ? DateUtils.getCurDateLong() : internetTimeManager.getRightTime();
    }

    public boolean isInternetTimeRight() {
        // Reports false until the manager exists.
        return internetTimeManager == null ? false : internetTimeManager.isInternetTimeRight();
    }


    /**
     * The exit type decides which activities survive. Type 1 keeps parentActivity; 2, 4 and 8 keep
     * MainActivity instances; 3 keeps UserConflictActivity; 6 keeps ModifyPasswordActivity; 16
     * finishes everything. Handled types return 0; any other value finishes nothing and returns
     * -1.
     */
    public int finishActivityForExitOrClearStack(int exitType, Activity parentActivity) {
        // Iterates over a copy, because the shared list is edited by the destroy callbacks. finish
        // only requests destruction, so entries stay in the shared list until onActivityDestroyed
        // removes them.
        List<Activity> listForExitCache = new ArrayList<>(activities);
        int res = -1;
        switch (exitType) {
            case 1:
                for (Activity ac : listForExitCache) {
                    if (ac == parentActivity) {
                    } else {
                        Logger.i(TAG, "finish activity:" + ac.getLocalClassName() + ",list size:" + listForExitCache.size());
                        ac.finish();
                    }
                }
                res = 0;
                break;
            case 2:
            case 8:
                for (Activity ac : listForExitCache) {
                    if (ac instanceof MainActivity) {
                    } else {
                        Logger.i(TAG, "finish activity:" + ac.getLocalClassName() + ",list size:" + listForExitCache.size());
                        ac.finish();
                    }
                }
                res = 0;
                break;
            case 3:
                for (Activity ac : listForExitCache) {
                    if (ac instanceof UserConflictActivity) {
                    } else {
                        Logger.i(TAG, "finish activity:" + ac.getLocalClassName() + ",list size:" + listForExitCache.size());
                        ac.finish();
                    }
                }
                res = 0;
                break;
            case 4:
                for (Activity activity : listForExitCache) {
                    if (activity instanceof MainActivity) {
                    } else {
                        Logger.i(TAG, "finish activity:" + activity.getLocalClassName() + ",list size:" + listForExitCache.size());
                        activity.finish();
                    }
                }
                res = 0;
                break;
            case 6:
                for (Activity activity : listForExitCache) {
                    if (activity instanceof ModifyPasswordActivity) {
                    } else {
                        Logger.i(TAG, "finish activity:" + activity.getLocalClassName() + ",list size:" + listForExitCache.size());
                        activity.finish();
                    }
                }
                res = 0;
                break;
            case 16:
                for (Activity ac : listForExitCache) {
                    Logger.i(TAG, "clear activity:" + ac.getLocalClassName() + ",list size:" + listForExitCache.size());
                    ac.finish();
                }
                res = 0;
                break;
            default:
                break;
        }
        return res;
    }


    /**
     * Asks every listed activity except the argument to finish. The tracker calls this when
     * MainActivity is created, before MainActivity itself is added.
     */
    private void finishOtherActivities(Activity activity) {
        List<Activity> otherActivities = new ArrayList<>(activities);
        if (otherActivities.size() > 0) {
            for (Activity otherActivity : otherActivities) {
                if (otherActivity != activity) {
                    otherActivity.finish();
                }
            }
        }
    }

    public void doPreparedWorkBeforeExit(int exitType, Activity parentActivity) {
        // The result code of the finish step is discarded.
        finishActivityForExitOrClearStack(exitType, parentActivity);
    }

    /**
     * Order matters here: push unregistration uses the still-open connection, then a cancel
     * message is sent for any active unstable chat, and only then is the connection destroyed.
     */
    public void disconnectXmppRelatedAndMiPush() {
        unregisterPush();
        // Both the chat id and the JID must be set. The message body is the chat id, the sender is
        // the current user's JID, and system-type properties mark it as a cancel, stamped with the
        // current time.
        if (UnStableChatManager.getIntance().getmActiveUnstableChatID() != null &&
                UnStableChatManager.getIntance().getmActiveUnstableChatJID() != null) {
            Jid recipient = UserManager.getJid(UnStableChatManager.getIntance().getmActiveUnstableChatJID());
            Message message = new Message(recipient);
            message.setBody(UnStableChatManager.getIntance().getmActiveUnstableChatID());
            message.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
            MessageManager.addProperty(message, "message.prop.type", "message.prop.type.sys");
            MessageManager.addProperty(message, "message.prop.sys.msgtype", "launch_unstablechat_cancle");
            MessageManager.addProperty(message, "message.prop.time", DateUtils.getFullDate(DateUtils.getCurDateLong()));
            SendUnStableChatCtrlMsgHandler sendUnStableChatCtrlMsgHandler = new SendUnStableChatCtrlMsgHandler(message);
            sendUnStableChatCtrlMsgHandler.execute();
        }
        ConnectionManager.getInstance().destroy();
    }

    /**
     * When a connection exists, a PushClientIq built with false and the push type is sent over it;
     * send failures are only logged. Local unregistration for the chosen push service follows
     * either way.
     */
    public static void unregisterPush() {
        XMPPConnection xmppConnection = ConnectionManager.getInstance().getConnection();
        if (xmppConnection != null) {
            PushClientIq pushClientIq = new PushClientIq(false, getPushType());
            try {
                xmppConnection.sendStanza(pushClientIq);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w("AKApplication", "cancel xiaomipush error");
            }
        }
        if ("huawei".equals(getPushType())) {
            deleteHuaweiPushToken();
        } else {
            // MiPush is unregistered only when AppConfigManager reports push support.
            if (AppConfigManager.isSupportPush()) {
                MiPushClient.unregisterPush(AppContext.get());
            }
        }
    }

    /**
     * Lazily cached. An exception leaves the value null, so the next call tries again.
     */
    public static String getAsimPackageName() {
        if (asimPackageName == null) {
            try {
                asimPackageName = appContext.getApplicationInfo().packageName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return asimPackageName;
    }


    /**
     * Returns -1 when the package lookup fails for any reason.
     */
    public static int getAppVersionCode() {
        int version = -1;
        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(getAsimPackageName(), PackageManager.GET_ACTIVITIES);
            version = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * A null or empty channel becomes the default. Only the exact value "0" triggers a manifest
     * read, and that read also maps a missing or "0" value back to the default.
     */
    public static String getChannel() {
        if (TextUtils.isEmpty(channel)) {
            channel = "akey.me";
        }
        if ("0".equals(channel)) {
            channel = readChannelFromManifest();
        }
        Logger.i("AKApplication", "we get app channel is:" + channel);
        return channel;
    }

    /**
     * Reads the UMENG_CHANNEL meta-data as a string first, then as an int. getInt returns 0 for a
     * missing key, which yields "0" and then the default. Example: integer meta-data 25 gives
     * "25".
     */
    private static String readChannelFromManifest() {
        String res = null;
        try {
            ApplicationInfo info = AppContext.get().getPackageManager().getApplicationInfo(getAsimPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            res = bundle.getString("UMENG_CHANNEL");
            if (res == null) {
                res = bundle.getInt("UMENG_CHANNEL") + "";
                Logger.i(TAG, "we get app channel is:" + res);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return TextUtils.isEmpty(res) || "0".equals(res) ? "akey.me" : res;
    }

    /**
     * Walks from the newest entry to the oldest and returns the first one that is neither null nor
     * finishing. Example: [A, B, C] with C finishing returns B.
     */
    public Activity getStackTopActivity() {
        List<Activity> stackActivities = new ArrayList<>(activities);
        // 栈顶Activity
        Activity topActivity = null;
        // 最后一个Activity的索引
        int lastActivityIndex = stackActivities.size() - 1;
        // 如果该Activity已经被结束了则获取它的前一个Activity
        for (int i = lastActivityIndex; i >= 0; i--) {
            topActivity = stackActivities.get(i);
            // 对于已经Finish了或者正在Finish的Activity我们不对他处理
            if (topActivity == null || topActivity.isFinishing()) {
                continue;
            } else {
                Logger.i(TAG, "Top Activity name is" + topActivity.toString());
                return topActivity;
            }
        }
        // If every entry is null or finishing, the oldest entry is returned even though it is
        // finishing; an empty list returns null.
        topActivity = stackActivities.isEmpty() ? null : stackActivities.get(0);
        return topActivity;
    }


    public static boolean isAppHadLogin() {
        return appHadLogin;
    }

    public static void setAppHadLogin(boolean appHadLogin) {
        AKApplication.appHadLogin = appHadLogin;
    }

    /**
     * Clears the app's own notifications, MiPush notifications and the launcher badge. The tracker
     * calls this on every foreground entry.
     */
    public static void clearAllNotices() {
        Context context = AppContext.get();
        NoticeManager.getInstance().clearAllMessageNotify();
        MiPushClient.clearNotification(context);
        BadgeManager.getSingleton().clearBadge(context);
    }


    private void registerActivityTracker() {
        activityTracker = new ActivityTracker();
        registerActivityLifecycleCallbacks(activityTracker);
    }

    /**
     * The next resume of CallActivity, ThreeTeeCallActivity or UnStableInCallScreen shows the lock
     * once, even when no lock is pending.
     */
    public static void forceShowLock() {
        activityTracker.forceLock = true;
    }

    /**
     * 进入后台后的任务
     */
    private static void startBackgroundTimer() {
        // The lock flag and inBackground are set before any timer decision. Disposing first
        // guarantees that at most one disconnect timer is pending.
        try {
            Logger.i(TAG, "we think our app into background");
            setIsNeedShowAppLock(true);
            inBackground = true;
            disposeBackgroundTimer();
            final TimeUnit unit = TimeUnit.MINUTES;
            // If the app is exempt from battery optimizations, no timer is armed and the
            // connection stays up while in the background.
            if (AKeyChatUtils.isIgnoringBatteryOptimizations()) {
                Logger.w(TAG, "allow it run");
            } else {
                //5 minutes,具体时间可自己调整
                long DEFAULT_SERVICE_ALIVE_TIME = 5;
                backgroundTimerObserver = new BaseObserver<Long>() {


                    @Override
                    public void onNext(Long aLong) {
                        Logger.i(TAG, "execute task of background");
                        // The disconnect is skipped during an active three-way call. The battery
                        // exemption is checked again when the timer fires, since it may have
                        // changed during the five minutes.
                        if (VoIpManager.getInstance().getCurrentThreeTeeCall() == null) {
                            if(AKeyChatUtils.isIgnoringBatteryOptimizations()){
                                Logger.w(TAG, "allow it run-do not disconnect");
                            }else{
                                ConnectionManager.getInstance().disconnect(null);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.w(TAG, "background task error");
                        if(e!=null){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onComplete() {
                        Logger.i(TAG, "one background timer sub is complete:" + (backgroundTimerObserver));
                    }
                };
                // Emits once after the delay on an io thread. Disposing the observer on foreground
                // entry cancels the disconnect.
                Observable.timer(DEFAULT_SERVICE_ALIVE_TIME, unit).subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io()).subscribe(backgroundTimerObserver);
                Logger.i(TAG, "enter background,sub:" + backgroundTimerObserver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no timer was armed or the current one is already disposed.
     */
    private static void disposeBackgroundTimer() {
        if (backgroundTimerObserver != null && !backgroundTimerObserver.isDisposed()) {
            backgroundTimerObserver.dispose();
        }
    }

    /**
     * Counts started activities to detect switches between foreground and background, and defers
     * the app lock from onActivityStarted to onActivityResumed. It is an inner class so it can
     * call the application's instance methods.
     */
    class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * Incremented on start and decremented on stop. A value of zero or less means no activity
         * is started.
         */
        int startedActivityCount = 0;
        /**
         * Set on foreground entry when the lock is needed; consumed by the next qualifying
         * onActivityResumed.
         */
        boolean pendingAppLock = false;
        /**
         * Set by forceShowLock and consumed only when a call screen resumes.
         */
        boolean forceLock = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // When MainActivity is created, all other listed activities are asked to finish before
            // it is added to the list.
            boolean finishAll = activity instanceof MainActivity;
            Logger.i(TAG, "activity created:" + activity.getLocalClassName() +
                    ",activity instanceof MainActivity:" + finishAll);
            if (finishAll) {
                finishOtherActivities(activity);
            }
            // Locale is re-applied at every creation so resources follow the TW/HK mapping in
            // updateLocale.
            updateLocale();
            addActivity(activity);

        }

        @Override
        public void onActivityStarted(Activity activity) {
            ++startedActivityCount;
            // If the core service is not running in the main process, it is started again from an
            // io thread through a zero-delay timer.
            boolean isServiceRunning = isCoreServiceRunning();
            Logger.i(TAG, "activity started:" + activity.getLocalClassName()
                    + ",count:" + startedActivityCount + ",is service destroyed:" + isServiceRunning);
            if (!isServiceRunning) {
                Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                        .subscribe(l -> {
                            Intent intent = new Intent(activity,
                                    AKCoreService.class);
                            startService(intent);
                        });
            }
            boolean IntoTheForeground = false;
            Logger.i(TAG, "activity started:" + activity.getLocalClassName()
                    + ",count:" + startedActivityCount);
            // UserConflictActivity does not count as foreground entry: inBackground stays true,
            // notices are not cleared and an armed disconnect timer keeps running.
            if (inBackground && !(activity instanceof UserConflictActivity)) {
                inBackground = false;
                IntoTheForeground = true;
                onEnterForeground();
                clearAllNotices();
                Logger.i(TAG, "we think our app into foreground");
            }
            boolean isLogin = isAppHadLogin();
            // Posted on every start while logged in, not only on a transition from the background.
            if (isLogin) {
                EventBusUtils.sendEvent(new BackgroundSwitchEvent("background-switch-to-foreground"));
            }
            boolean isStartPass = issNeedShowAppLock();
            Logger.i(TAG, "clear all message notice:" + IntoTheForeground + "," + isStartPass + ",is-logined:" + isLogin);
            // The lock is queued only on a real foreground entry with needShowAppLock set, and
            // never for AKeyLauncherActivity; onActivityResumed shows it.
            if (IntoTheForeground && isStartPass) {
                boolean isNotOnCreatePage = !(activity instanceof AKeyLauncherActivity);
                if (isNotOnCreatePage) {
                    pendingAppLock = true;
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            boolean needShowLock = issNeedShowAppLock();
            Logger.i(TAG, "check on-resume:" + pendingAppLock + "," + needShowLock + ",force:" + forceLock);
            // pendingAppLock is cleared only after the lock is started. If needShowAppLock was
            // reset in the meantime, the pending flag stays for a later resume.
            if (pendingAppLock && needShowLock) {
                AKeyManager.getInstance().runInBackgroundStartLock(activity);
                pendingAppLock = false;
            } else {//VOIP通话发生时在APP后台时强制锁屏
                if (forceLock && (activity instanceof CallActivity || activity instanceof ThreeTeeCallActivity
                        || activity instanceof UnStableInCallScreen)) {
                    forceLock = false;
                    AKeyManager.getInstance().runInBackgroundStartLock(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The check is zero or below, so a count that has gone negative still counts as
            // background, and each such stop re-arms the timer.
            --startedActivityCount;
            if (startedActivityCount <= 0) {
                onEnterBackground();
            }
            Logger.i(TAG, "activity stop:" + activity.getLocalClassName() + ",count:" + startedActivityCount);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // remove returns false when the activity was not tracked; the result is only logged.
            boolean ret = getActivityList().remove((activity));
            Logger.i(TAG, "activity destroyed:" + activity.getLocalClassName() + ",ret:" + ret);
        }
    }

    public static String getAppName() {
        PackageManager pm = appContext.getPackageManager();
        ApplicationInfo info = appContext.getApplicationInfo();
        return (String) (pm.getApplicationLabel(info));
    }


    public static int getAppIconResourceId() {
        ApplicationInfo info = appContext.getApplicationInfo();
        return info.icon;
    }

    public static boolean checkPermission(Context context, String permission) {
        boolean result = false;
        // From Android M, Context.checkSelfPermission is called through reflection, and any
        // reflection failure reports not granted. Earlier versions ask PackageManager about this
        // package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class<?> clazz = Class.forName("android.content.Context");
                Method method = clazz.getMethod("checkSelfPermission", String.class);
                int rest = (Integer) method.invoke(context, permission);
                if (rest == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            }
        } else {
            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        }

        return result;
    }

    public static List<Activity> getAkeyActivities() {
        return activities;
    }

    public static void closeCallActivity() {
        // Only the first CallActivity found is finished.
        if (activities != null) {
            for (Activity a : activities) {
                if (a instanceof CallActivity) {
                    a.finish();
                    break;
                }
            }
        }
    }


    public static boolean isMainActivityExist() {
        // Logs a warning when no MainActivity is tracked.
        if (activities != null) {
            boolean isMainActivityExist = false;
            for (Activity akActivity : activities) {
                if (akActivity instanceof MainActivity) {
                    isMainActivityExist = true;
                    break;
                }
            }
            if (!isMainActivityExist) Logger.w(TAG, "main activity do not exist");
            return isMainActivityExist;
        } else {
            Logger.w(TAG, "we check main activity exist,list is null");
            return false;
        }
    }

    public static int getAkeyActivityCount() {
        return activities == null ? 0 : activities.size();
    }

    public static boolean issNeedShowAppLock() {
        return needShowAppLock;
    }

    public static void setIsNeedShowAppLock(boolean needShowAppLock) {
        AKApplication.needShowAppLock = needShowAppLock;
    }


    public static String getProperty(String key, String defaultValue) {
        String resultValue = defaultValue;
        try {
            // Reads the hidden android.os.SystemProperties.get through reflection. Any failure,
            // including a Throwable, returns defaultValue.
            Class<?> classClass = Class.forName("android.os.SystemProperties");
            Method getMethod = classClass.getMethod("get", String.class, String.class);
            resultValue = (String) getMethod.invoke(classClass, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
        }
        return resultValue;
    }

    public static String getPushType() {
        // Decided once per process: an EMUI version property starting with "EmotionUI" gives
        // "huawei", and an empty or any other value gives "xiaomi".
        if (TextUtils.isEmpty(pushType)) {
            String emuiType = getProperty("ro.build.version.emui", "");
            Logger.i(TAG, "we get rom type:" + emuiType);
            if (emuiType.startsWith("EmotionUI")) {
                pushType = "huawei";
            } else {
                pushType = "xiaomi";
            }
        }
        return pushType;
    }

    // 连接华为PUSH开放平台
    @Override
    public void onConnected() {
        fetchHuaweiPushToken();
    }

    @Override
    public void onConnectionSuspended(int errorCode) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.w(TAG, "hms connection failed:" + result.getErrorCode());
    }

    /**
     * 获取华为推送下发通道平台准许使用的token
     */
    private void fetchHuaweiPushToken() {
        // Returns early when the static client is null or not connected. Otherwise the blocking
        // await runs on an io thread, and its result is not used here.
        if (!isConnected()) {
            Logger.e(TAG, "get token failed, HMS is disconnect.");
            return;
        }
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(l -> HuaweiPush.HuaweiPushApi.getToken(huaweiApiClient).await());
    }

    /**
     * 判断华为PUSH服务是否连接
     *
     * @return true：已连接，false：未连接
     */
    public static boolean isConnected() {
        return huaweiApiClient != null && huaweiApiClient.isConnected();
    }

    /**
     * 删除华为token
     */
    private static void deleteHuaweiPushToken() {
        // Runs on an io thread. It is skipped when no token is stored or there is no client;
        // exceptions are only logged.
        Observable.timer(0,TimeUnit.MILLISECONDS,Schedulers.io()).subscribe(l -> {
            try {
                String token = AppConfigManager.getInstance().getHWPushToken();
                if (TextUtils.isEmpty(token) || huaweiApiClient == null) {
                    Logger.w(TAG, "delete token's params is invalid.");
                    return;
                }
                HuaweiPush.HuaweiPushApi.deleteToken(huaweiApiClient, token);

            } catch (Exception exception) {
                Logger.w("PushLog", "delete token exception, " + exception.toString());
            }
        });
    }

    /**
     * Each country_code_list entry is split at '*'. The part before is the name, and the part
     * after, minus its first character, is compared with code. Example: entry "Name *X12" with
     * code "12" returns "Name". When nothing matches, the china_name string is returned.
     */
    public static String getCountryName(String code) {
        Context context = AppContext.get();
        String[] codes = context.getResources().getStringArray(R.array.country_code_list);

        for (int i = 0; i < codes.length; i++) {
            String[] names = codes[i].split("\\*");
            if (names[1].substring(1).equals(code)) {
                return names[0].trim();
            }
        }
        return context.getString(R.string.china_name);
    }

    private String currentLanguage;

    /**
     * Runs whenever the configuration language differs from currentLanguage. Taiwan or Hong Kong
     * country codes are replaced with Locale.CHINA, currentLanguage becomes "CN", and the
     * configuration is updated.
     */
    private void updateLocale() {
        Resources res = this.getResources();
        DisplayMetrics metric = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        if (!locale.getLanguage().equals(currentLanguage)) {
            if (locale.getCountry().equalsIgnoreCase("TW") || locale.getCountry().equalsIgnoreCase("HK")) {
                currentLanguage = "CN";
                conf.locale = Locale.CHINA;
            }
            res.updateConfiguration(conf, metric);
        }
    }

    public static void finishUserSelectActivity() {
        // Only the first UserListActivity found is finished.
        if (activities != null) {
            for (Activity ac : activities) {
                if (ac instanceof UserListActivity) {
                    ac.finish();
                    break;
                }
            }
        } else {
            Logger.w(TAG, "activity list is null");
        }
    }


    /**
     * 把当前应用程序切换到前台运行
     */
    public static void moveTaskToForeground() {
        Context context = AppContext.get();
        if (context == null) {
            Logger.w(TAG, "current context is null");
        } else {
            // Only the five most recent tasks are inspected. Of those, the last one whose top
            // activity belongs to this package is moved to the front together with the home
            // screen.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> rtis = activityManager.getRunningTasks(5);
            ActivityManager.RunningTaskInfo rti = null;
            for (ActivityManager.RunningTaskInfo ti : rtis) {
                if (ti.topActivity.getPackageName().equals(context.getPackageName())) {
                    rti = ti;
                }
            }
            if (rti != null) {
                activityManager.moveTaskToFront(rti.id, ActivityManager.MOVE_TASK_WITH_HOME);
            }
        }
    }

    /**
     * 判断AKCoreService服务是否运行
     *
     * @return true：服务已启动，false：服务未启动
     */
    public static boolean isCoreServiceRunning() {
        // Matches both the AKCoreService class name and a process name equal to the package name,
        // so the service only counts when it runs in the main process.
        Context context = AppContext.get();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices =
                activityManager.getRunningServices(Integer.MAX_VALUE);

        String serviceClassName = AKCoreService.class.getCanonicalName();
        String packageName = context.getPackageName();
        for (ActivityManager.RunningServiceInfo info : runningServices) {
            if (serviceClassName.equals(info.service.getClassName())
                    && info.process.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
