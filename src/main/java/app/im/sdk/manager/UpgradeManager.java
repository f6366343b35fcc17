/*
 * Looks for a newer app build at an HTTPS endpoint, downloads the APK, verifies it by MD5 and
 * hands it to the system installer. startCheckUpgradeTask polls checkServerUpgrade on io threads
 * and posts an AppUpdateEvent when a newer version is offered. The UI then drives
 * startApkDownloadTask, followed by ensureUpgrade or cancelUpgrade. Both of those save the offered
 * bean as JSON in the "check_upgrade" row of simple_data, which later checks read back through
 * getLastUpgradeCheckBean to avoid re-prompting. The APK is cached under a file name built from
 * the version.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.crypto.Md5Util;
import ak.db.DataBaseHelper;
import ak.event.AppUpdateEvent;
import ak.event.ToastEvents;
import app.im.AppContext;
import app.im.R;
import app.im.module.AKStrException;
import ak.im.ui.activity.IBaseActivity;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.HttpUrlTools;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.ReceiveListener;
import app.net.DownloadClient;
import ak.rx.BaseObserver;
import ak.view.LoadingDialog;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

public enum UpgradeManager {

    Singleton;

    /**
     * Copied from the stored bean's checkTimestamp at each check; it stays -1 until a stored bean
     * is found.
     */
    private long lastCheckTime = -1;
    private String tag = "UpgradeManager";

    /**
     * channel and localVersion are filled lazily by their getters and then kept in the singleton.
     */
    private String channel;
    private String localVersion;
    private DataBaseHelper dbHelper;

    /**
     * Kept so that the next startCheckUpgradeTask call can dispose the previous polling
     * subscription.
     */
    private BaseObserver<Long> checkObserver;

    public static UpgradeManager getSingleton() {
        return Singleton;
    }

    public void init() {

    }

    private DataBaseHelper getDbHelper()
    {
        // A logout closes the helper kept here; then the one of the login that is running is fetched.
        if(dbHelper == null || dbHelper != dbHelper.getInstance())
        {
            Logger.w(tag,"dbhelper is null get again");
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }

        return dbHelper;
    }

    /**
     * Any earlier observer is disposed first, so only one periodic check runs at a time. The first
     * tick fires immediately, then every 14,400 s (4 h). isManual, set when the user asked for the check,
     * enables failure toasts and selects the manual event type.
     */
    public void startCheckUpgradeTask(boolean isManual, LoadingDialog dialog) {

        if(checkObserver != null && !checkObserver.isDisposed())
            checkObserver.dispose();

        // onNext runs on an io thread for every tick and does a blocking network check. A null
        // bean means there is nothing to announce. The dialog is dismissed on the first tick or on
        // error.
        checkObserver = new BaseObserver<Long>() {

            @Override
            public void onComplete() {
                Logger.i(tag,"check complete");
            }

            @Override
            public void onError(Throwable e) {
                if(dialog != null)
                    dialog.dismiss();
                Logger.w(tag,"check encounter error");
                if(e != null)
                    e.printStackTrace();
            }

            @Override
            public void onNext(Long second) {
                if(dialog != null)
                    dialog.dismiss();
                Logger.i(tag, "start check app upgrade,current time:" + DateUtils.getRightTime());
                UpgradeManager.UpgradeCheckBean checkBean = checkServerUpgrade(isManual);
                if(checkBean != null)
                {
                    String eventType = isManual ? AppUpdateEvent.TYPE_MANUAL_CHECK : AppUpdateEvent.TYPE_AUTO_CHECK;
                    EventBus.getDefault().post(new AppUpdateEvent(checkBean,eventType));
                }
            }
        };

        // interval never completes by itself, so polling stops only when checkObserver is
        // disposed.
        Observable.interval(0, 4 * 60 * 60, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(checkObserver);
    }

    /**
     * Returns the bean to announce, or null. Null means the fetch or parse failed, result_code
     * was non-zero, or the offered version is not newer; in those cases a toast appears only when isImmediately is set.
     */
    private UpgradeManager.UpgradeCheckBean checkServerUpgrade(boolean isImmediately)
    {
        UpgradeManager.UpgradeCheckBean result = null;
        // The previous stored decision is read before the fetch and used below to suppress
        // repeated automatic prompts.
        UpgradeCheckBean localCheckBean = getLastUpgradeCheckBean();

        if(localCheckBean != null)
        {
            lastCheckTime = localCheckBean.checkTimestamp;
        }

        UpgradeCheckBean b = null;
        String json = fetchUpgradeInfoFromServer();
        // A null or empty body skips parsing. fromJson also returns null for malformed JSON.
        b = !TextUtils.isEmpty(json) ? UpgradeCheckBean.fromJson(json) : null;

        if(b == null)
        {
            Logger.w(tag,"b is empty");
            // For a failed fetch, the network toast appears only on a manual check while the
            // connection is not effective; otherwise the failure is silent.
            if(isImmediately && !ConnectionManager.getInstance().isEffective())
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.getStrByResId(R.string.net_err_op_failed)));
        }
        else if(b.resultCode != 0)
        {
            // A non-zero result_code counts as "already latest". So does a reply with no
            // result_code, since resultCode then stays -1.
            if(isImmediately)
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.getStrByResId(R.string.is_latest_version)));
        }
        else
        {
            String localVersion = getLocalVersion();
            // A server version equal to or older than the local one yields no bean. For example,
            // server "1.9" against local "1.10" compares as older.
            if(compareVersions(b.version, localVersion) <= 0)
            {
                Logger.w(tag,"server version:" + b.version + ",local version:" + getLocalVersion());

                result = null;
                if(isImmediately)
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.getStrByResId(R.string.is_latest_version)));
            }
            else
            {
                Logger.i(tag,"result > 0 server version:" + b.version + ",local version:" + getLocalVersion());
                // Applies only to automatic checks. If the stored bean was cancelable and names
                // the same version, nothing is returned only when its checkTimestamp lies after
                // the current time; otherwise the version is announced again. Manual checks always
                // announce a newer version.
                if(!isImmediately && localCheckBean != null && localCheckBean.cancelable && localCheckBean.version.equals(b.version))
                {
                    // 如果上一次提示是可以取消的，并且上一次提示可升级的版本和当前可升级的版本相一致
                    long currentTime = DateUtils.getRightTime();
                    if(currentTime - localCheckBean.checkTimestamp < 0)
                    {
                        Logger.i(tag,"last check time:" + localCheckBean.checkTimestamp + ",current time:" + currentTime);
                        return result;
                    }
                }

                Logger.i(tag,"we get check info:" + b + ",local info:" + localCheckBean);
                result = b;
            }
        }

        return result;
    }

    /**
     * An existing file whose MD5 equals b.md5 is announced at once with AppUpdateEvent(b) and not
     * downloaded. A mismatched or missing file is downloaded to that same path.
     */
    public void startApkDownloadTask(UpgradeCheckBean b, ReceiveListener listener) {
        // 此处如果文件已存在，则可以勇敢的使用MD5的方式来判定。
        String localPath = getLocalApkFilePath(b.version);
        if(FileUtils.checkPathValid(localPath))
        {
            File f = new File(localPath);
            Logger.w(tag,"file had exist");
            String md5 = Md5Util.calculateMD5(f);
            if(!md5.equals(b.md5))
            {
                // deleteOnExit only schedules removal at JVM exit. The download below writes to
                // the same path now.
                f.deleteOnExit();
                downloadApk(new File(getLocalApkFilePath(b.version)), b, localPath,listener);
            }
            else
            {
                Logger.i(tag,"file is correct, do not need download upgrade it directly");
                EventBus.getDefault().post(new AppUpdateEvent(b));
            }
        }
        else
        {
            Logger.i(tag,"file doesn't exist,so start download it");
            downloadApk(new File(localPath), b, localPath,listener);
        }
    }

    /**
     * listener is handed to DownloadClient. onNext re-checks the file's existence and MD5, and
     * posts AppUpdateEvent(b) only on a match, so a differing file is only logged.
     */
    private void downloadApk(File f, UpgradeCheckBean b, String localPath,ReceiveListener listener) {
        Logger.i(tag,"download url:" + b.downloadUrl);
        DownloadClient c = new DownloadClient(b.downloadUrl,listener);

        c.startDownloadFile(f, new BaseObserver<Object>() {

            @Override
            public void onComplete() {
                Logger.i(tag,"download apk over");
            }

            @Override
            public void onError(Throwable e) {
                if(e != null)
                    e.printStackTrace();
                Logger.w(tag,"on error in download apk");
            }

            @Override
            public void onNext(Object o) {
                if(FileUtils.checkPathValid(localPath))
                {
                    File downloadedFile = new File(localPath);
                    String md5 = Md5Util.calculateMD5(downloadedFile);
                    if(!md5.equals(b.md5))
                    {
                        Logger.w(tag,"file may modified by other party,local md5:" + md5 + ",server md5:" + b.md5);
                    }
                    else
                    {
                        Logger.i(tag,"file is correct,upgrade after download");
                        EventBus.getDefault().post(new AppUpdateEvent(b));
                    }
                }
                else
                {
                    Logger.w(tag,"file does not exist");
                }
            }
        });
    }

    /**
     * Blocking GET with 5000 passed as the timeout. It returns the body decoded with the default
     * charset, or null when no bytes came back.
     */
    private String fetchUpgradeInfoFromServer() {

        String result = null;

        StringBuilder urlBuilder = new StringBuilder();

        // https://<host>:<port>/app/firmware/upgrade
        //   ?device_type=<type>&module=<application>&current_version=<version>
        urlBuilder.append("https://")
                .append(AppConfigManager.getInstance().getServer().getAppSrvHost())
                .append(":")
                .append(AppConfigManager.getInstance().getServer().getAppSrvPort())
                .append("/app/firmware/upgrade")
                .append("?")
                .append("device_type=Android")
                .append("&")
                .append("module=" + getChannel())
                .append("&")
                .append("current_version=" + getLocalVersion());

        Logger.i(tag, "before query,url:" + urlBuilder.toString());
        // 获取服务器数据

        byte[] bytes = HttpUrlTools.getBytesFromHttpsUrl(urlBuilder.toString(), 5000, null);
        if(bytes != null)
        {
            result = new String(bytes);
            Logger.i(tag, "get normal upgrade check result:" + result);
        }
        else
        {
            Logger.w(tag, "get null result bytes:" + bytes);
        }

        return result;
    }

    /**
     * Re-read from AKApplication while empty, then cached.
     */
    private String getChannel()
    {
        if(TextUtils.isEmpty(channel))
        {
            channel = AKApplication.getChannel();
        }

        return channel;
    }

    /**
     * Compares dotted versions part by part, numbers as numbers, so "1.10" is newer than "1.9".
     */
    private static int compareVersions(String a, String b)
    {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            // Missing parts count as "0", so "2" equals "2.0". Parts are compared numerically only
            // when both are 1 to 18 digits, which always fits a long; otherwise they are compared
            // as strings. For example, "10" against "9b" compares by characters and "10" sorts
            // first.
            String s = i < x.length ? x[i] : "0", t = i < y.length ? y[i] : "0";
            int c = s.matches("\\d{1,18}") && t.matches("\\d{1,18}")
                    ? Long.compare(Long.parseLong(s), Long.parseLong(t)) : s.compareTo(t);
            if (c != 0)
                return c;
        }
        return 0;
    }

    /**
     * Cached after the first read. For a version containing "dev", the first six characters are
     * joined to the text after the last ".". For example, "1.2.3-dev.45" becomes "1.2.3-45", which
     * no longer contains "dev" and stays stable on later calls.
     */
    private String getLocalVersion()
    {
        if(localVersion == null)
        {
            localVersion = AppConfigManager.getInstance().getVersion();
        }

        if(localVersion.contains("dev"))
        {
            localVersion = localVersion.substring(0,6) + localVersion.substring(localVersion.lastIndexOf(".") + 1);
        }

        return localVersion;
    }

    /**
     * Reads the row keyed "check_upgrade", and a null value or unparsable JSON gives null. A bean
     * read back has resultCode -1 because the stored JSON has no result_code; checkServerUpgrade
     * uses only its version, cancelable and checkTimestamp.
     */
    public UpgradeCheckBean getLastUpgradeCheckBean()
    {
        UpgradeCheckBean b = getDbHelper().queryForObject(new DataBaseHelper.RowMapper<UpgradeCheckBean>() {
            @Override
            public UpgradeCheckBean mapRow(Cursor cursor, int i)
            {
                String val = cursor.getString(cursor.getColumnIndex("value"));
                if(val == null)
                {
                    Logger.w(tag,"nothing data check time");
                    return null;
                }
                return UpgradeCheckBean.fromJson(val);
            }
        }, "SELECT * FROM simple_data WHERE key=?", new String[]{"check_upgrade"});

        if(b == null)
        {
            Logger.w(tag,"data is null");
        }

        return b;
    }

    /**
     * No separator is inserted between the cache path and the name. For example, "<cache>" plus
     * "1.2" gives "<cache>1.2.apk".
     */
    public String getLocalApkFilePath(String version)
    {
        String globalCachePath = FileUtils.getGlobalCachePath();
        return globalCachePath + version + ".apk";
    }

    /**
     * On io threads, the APK is checked against bean.md5 and must be larger than 1024 bytes. A
     * failing file is deleted, and an AKStrException carries the broken-APK text to a toast in
     * onError. On success, the installer opens through a file-provider URI with read permission
     * granted, and then the bean is stored.
     */
    public void ensureUpgrade(UpgradeCheckBean bean, IBaseActivity activity)
    {
        Observable.create(emitter -> {
            emitter.onNext(bean);
            emitter.onComplete();
        }).map(b -> {

            UpgradeCheckBean originalBean = (UpgradeCheckBean)b;

            String localPath = getLocalApkFilePath(originalBean.version);
            File file = new File(localPath);

            if(FileUtils.checkFileValid(localPath, originalBean.md5) && file.length() > 1024)
            {
                return originalBean;
            }
            else
            {
                FileUtils.deleteFile(localPath);
                throw new AKStrException(activity.getString(R.string.apk_is_broken));
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new BaseObserver<UpgradeCheckBean>() {

            @Override
            public void onComplete()
            {
                Logger.i(tag,"ensure  upgrade complete");
            }

            @Override
            public void onError(Throwable e) {
                if(e != null)
                {
                    e.printStackTrace();

                    if(e instanceof AKStrException)
                    {
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(((AKStrException) e).des));
                    }
                }

                Logger.w(tag,"ensure upgrade on error");
            }

            @Override
            public void onNext(UpgradeCheckBean checkBean)
            {
                Context context = AppContext.get();

                // bean is the same object that reaches onNext as checkBean, so either gives the
                // same path.
                Uri uri = AKeyChatUtils.getUriByFileProvider(context,new File(getLocalApkFilePath(bean.version)));

                Intent i = new Intent();
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setAction(Intent.ACTION_VIEW);
                String type = "application/vnd.android.package-archive";
                Logger.i(tag, "openFile Type:" + type);
                i.setDataAndType(uri, type);
                context.startActivity(i);
                updateCheckInfoIntoDB(bean);
            }
        });
    }

    /**
     * Off the main thread, deletes the cached APK and stores the bean. A stored cancelable bean
     * for the same version feeds the suppression check in checkServerUpgrade.
     */
    public void cancelUpgrade(UpgradeCheckBean bean)
    {
        Observable.create(emitter -> {
            emitter.onNext(bean);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new BaseObserver<Object>() {

            @Override
            public void onComplete()
            {
                Logger.i(tag,"ensure cancel upgrade");
            }

            @Override
            public void onError(Throwable e) {
                if(e != null)
                {
                    e.printStackTrace();
                }

                Logger.w(tag,"cancel upgrade on error");
            }

            @Override
            public void onNext(Object o) {
                FileUtils.deleteFile(getLocalApkFilePath(bean.version));
                updateCheckInfoIntoDB(bean);
            }
        });
    }

    /**
     * The bean's JSON fills the value column of the "check_upgrade" key.
     */
    private ContentValues buildCheckInfoValues(UpgradeCheckBean b)
    {
        ContentValues values = new ContentValues();
        values.put("key","check_upgrade");
        JSONObject object = UpgradeCheckBean.upgradeCheckBeanToJson(b);
        values.put("value", object.toJSONString());

        return values;
    }

    /**
     * Update-or-insert means repeated calls rewrite one "check_upgrade" row instead of adding
     * another.
     */
    public void updateCheckInfoIntoDB(UpgradeCheckBean b)
    {
        if(getDbHelper().isExistsByField("simple_data", "key", "check_upgrade"))
        {
            getDbHelper().update("simple_data",buildCheckInfoValues(b), "key=?",new String[]{"check_upgrade"});
        }
        else
        {
            getDbHelper().insert("simple_data",buildCheckInfoValues(b));
        }
    }

    /**
     * The same JSON keys describe both the server reply and the copy persisted in simple_data, so
     * one parser serves both.
     */
    public static class UpgradeCheckBean
    {
        public boolean cancelable = false;

        /**
         * Stays -1 unless result_code is present. Only 0 lets checkServerUpgrade offer the
         * version.
         */
        private int resultCode = -1;
        private static String KEY_CHECK_TIME="checkTime";
        private static String KEY_FIRMWARE_URL="firmware_url";
        private static String KEY_VERSION="version";
        private static String KEY_MODULE="moudle";
        private static String KEY_MD5="md5";
        private static String KEY_RELEASE_NOTES="release_notes";
        private static String KEY_FORCE_UPGRADE="force_upgrade";
        private static String KEY_IS_CANCEL ="is_cancel";
        private long checkTimestamp;

        private String downloadUrl;

        public String version;
        public boolean forceUpgrade;

        private String moduleName;
        public String releaseNotes;

        public String md5;

        private static String TAG = UpgradeManager.class.getSimpleName() + ".UpgradeCheckBean";

        /**
         * Null, empty or unparsable input gives null. A non-zero result_code returns a bean with
         * only resultCode set. Otherwise the fields come from "info" when present, else from the
         * top level. firmware_url, version, the module key and md5 are read unconditionally and
         * are null when absent.
         */
        private static UpgradeCheckBean fromJson(String json) {

            JSONObject o = null;

            UpgradeCheckBean checkBean = null;

            if(TextUtils.isEmpty(json))
            {
                Logger.w(TAG,"your json is null get null bean");
                return null;
            }

            try
            {
                o = JSONObject.parseObject(json);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            if(o == null)
            {
                return null;
            }

            checkBean = new UpgradeCheckBean();
            if (o.containsKey("result_code"))
            {
                checkBean.resultCode =  o.getIntValue("result_code");
                if(checkBean.resultCode != 0)
                {
                    Logger.w(TAG,"result code is not 0,return ");
                    return checkBean;
                }
            }

            if(o.containsKey(KEY_CHECK_TIME))
            {
                // Stored copies carry checkTime, so the original check time survives a save and
                // reload. A reply without it is stamped with the current time.
                checkBean.checkTimestamp = o.getLong(KEY_CHECK_TIME);
            }
            else
            {
                checkBean.checkTimestamp = DateUtils.getRightTime();
            }

            JSONObject info_json = o.containsKey("info") ? o.getJSONObject("info") : o;

            checkBean.downloadUrl = info_json.getString(KEY_FIRMWARE_URL);
            checkBean.version = info_json.getString(KEY_VERSION);
            checkBean.moduleName = info_json.getString(KEY_MODULE);
            checkBean.md5 = info_json.getString(KEY_MD5);

            // optional
            if(info_json.containsKey(KEY_RELEASE_NOTES))
                checkBean.releaseNotes = info_json.getString(KEY_RELEASE_NOTES);

            if(info_json.containsKey(KEY_FORCE_UPGRADE))
                checkBean.forceUpgrade = info_json.getBoolean(KEY_FORCE_UPGRADE);

            // getBooleanValue yields false when is_cancel is null, keeping the default of not
            // cancelable.
            if(info_json.containsKey(KEY_IS_CANCEL))
                checkBean.cancelable = info_json.getBooleanValue(KEY_IS_CANCEL);

            return checkBean;
        }

        @Override
        public String toString() {
            return "UpgradeCheckBean{" +
                    "checkTimestamp=" + checkTimestamp +
                    ", mDownloadUrl='" + downloadUrl + '\'' +
                    ", mVersion='" + version + '\'' +
                    ", mModle='" + moduleName + '\'' +
                    ", mMd5='" + md5 + '\'' +
                    '}';
        }


        /**
         * Writes every persisted field except resultCode, in the layout fromJson reads back, and
         * returns null for a null bean.
         */
        public static JSONObject upgradeCheckBeanToJson(UpgradeCheckBean checkBean)
        {
            JSONObject o = null;

            if(checkBean == null)
            {
                Logger.w(TAG,"your bean is null get null obj");
                return null;
            }

            o = new JSONObject();
            o.put(KEY_CHECK_TIME, checkBean.checkTimestamp);
            o.put(KEY_FIRMWARE_URL, checkBean.downloadUrl);
            o.put(KEY_VERSION, checkBean.version);
            o.put(KEY_MODULE, checkBean.moduleName);
            o.put(KEY_MD5, checkBean.md5);
            o.put(KEY_RELEASE_NOTES, checkBean.releaseNotes);
            o.put(KEY_FORCE_UPGRADE, checkBean.forceUpgrade);
            o.put(KEY_IS_CANCEL, checkBean.cancelable);
            return o;

        }
    }
}
