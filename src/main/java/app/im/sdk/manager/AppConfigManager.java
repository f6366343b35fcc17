/*
 * Keeps the app's process-wide configuration in one lazily built instance: login credentials and
 * the server address in SharedPreferences files, enterprise entries as JSON strings, security and
 * privacy settings, and per-user flags as key/value rows of a database table. The constructor
 * reads the preference files into a login config and loads the enterprises. Security values,
 * privacy values and per-user rows each need their own load call before their getters return
 * stored data. Server discovery yields an Observable that replays a cached effective server or
 * resolves and parses a new one. Lock-mode changes upload the security config, then persist or
 * reload it depending on the upload result.
 */
package app.im.sdk.manager;

import ak.codec.Base64Codec;
import util.EmptyStrings;
import ak.db.DataBaseHelper;
import ak.event.SecurityConfigEvent;
import ak.messaging.ResultCallback2;
import app.im.AppContext;
import app.im.module.DiscoverException;
import app.im.module.EnterpriseInfo;
import app.im.module.KeyValueEntry;
import app.im.module.LoginConfig;
import app.im.module.PrivacyConfig;
import app.im.module.SecurityConfig;
import app.im.module.ServerConfig;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.Logger;
import app.utils.NtpClient;
import app.utils.StringUtils2;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AppConfigManager {

    /**
     * Read by loadSecurityConfig: while false, the stored auto-scan switch is overridden to false.
     */
    private boolean supportABKey = false;
    private String passcode;
    private boolean scanning = false;
    /**
     * Plain flag with unsynchronized accessors, unlike the neighbouring scanning flag.
     */
    private boolean stopDownloadOver = false;
    private boolean signUp = false;
    /**
     * Defaults to true here and in clearSimpleData. The per-user row read by loadSimpleData and
     * the global sync response both overwrite it.
     */
    private boolean supportPlainMode = true;
    /** 是否禁止修改用户个人信息 */
    private boolean forbiddenModifyBasicInfo = false;
    /**是否支持群添加水印*/
    private boolean supportGroupWatermark = false;

    /**
     * Cached helper; getDatabaseHelper replaces it whenever it is null or no longer the helper's
     * current instance.
     */
    private DataBaseHelper dbHelper;

    /**
     * 允许用户自动被添加到用户好友目录中，否则为拒绝自动被添加好友
     */
    private boolean allowAutoAddFriend;

    /**
     * @return the allowAutoAddFriend
     */
    public boolean isAllowAutoAddFriend() {
        return allowAutoAddFriend;
    }

    /**
     * @param allowAutoAddFriend the allowAutoAddFriend to set
     */
    public void setAllowAutoAddFriend(boolean allowAutoAddFriend) {
        this.allowAutoAddFriend = allowAutoAddFriend;
    }

    /**
     * 延迟ping计数，由reduceDelayPing递减
     */
    private long delayPing = 0;

    /**
     * Start of the password-keeping window in milliseconds, compared in isPwdInvalid. It is set
     * from the per-user row or from DateUtils.getRightTime(), and reset to 0 by clearSimpleData.
     */
    private transient long pwdSetDate;

    /**
     * Created lazily on the first get or set. Until a token is set, the getter returns one random
     * UUID string that stays the same on later calls.
     */
    private AtomicReference<String> accessToken;
    public String getAccessToken(){
        if(accessToken==null){
            accessToken = new AtomicReference<>(UUID.randomUUID().toString());
        }
        return  accessToken.get();
    }
    public void setAccessToken(String token){
        if(accessToken==null){
            // The holder is created before the set so the set has an object to write to; the
            // random value is overwritten at once.
            accessToken = new AtomicReference<>(UUID.randomUUID().toString());
        }
        accessToken.set(token);
    }

    /**
     * @return the supportPlainMode
     */
    public boolean isSupportPlainMode() {
        return supportPlainMode;
    }

    public void setSupportGroupWatermark(boolean supportGroupWatermark) {
        this.supportGroupWatermark = supportGroupWatermark;
    }

    /**
     * @return the supportGroupWatermark
     */
    public boolean isSupportGroupWatermark() {
        return supportGroupWatermark;
    }
    /**
     * @param supportPlainMode the supportPlainMode to set
     */
    public void setSupportPlainMode(boolean supportPlainMode) {
        this.supportPlainMode = supportPlainMode;
    }

    /**
     * @return the forbiddenModifyBasicInfo
     */
    public boolean isForbiddenModifyBasicInfo() {
        return forbiddenModifyBasicInfo;
    }

    /**
     * @param forbiddenModifyBasicInfo the forbiddenModifyBasicInfo to set
     */
    public void setForbiddenModifyBasicInfo(boolean forbiddenModifyBasicInfo) {
        this.forbiddenModifyBasicInfo = forbiddenModifyBasicInfo;
    }

    /**
     * Returns true while the counter is above zero, decrementing it by one per call. For example,
     * after setDelayPing(2) the counter is 10, so ten calls return true and the eleventh returns
     * false.
     */
    public boolean reduceDelayPing() {
        boolean resultRet = false;
        if (delayPing > 0){
            delayPing--;
            resultRet = true;
        }
        return resultRet;
    }

    public void setDelayPing(long delayPingTmp){
        // Any value of 3 or less, including zero and negatives, becomes 10; 5 stays 5.
        if (delayPingTmp <= 3){
            delayPing = 10;
        } else {
            delayPing = delayPingTmp;
        }
    }

    public boolean isSignUp() {
        return signUp;
    }

    public void setSignUp(boolean signUp) {
        this.signUp = signUp;
    }


    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    /**
     * 获取随机数
     */
    public int getImgNumber() {
        Random random = new Random();
        // nextInt(3) yields 0, 1 or 2, each equally likely.
        int imgNum = random.nextInt(3);
        return imgNum;
    }

    /**
     * The holder class is initialised on the first call, so the private constructor runs once per
     * process, under the JVM's class-initialisation lock.
     */
    public static AppConfigManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**上次保存的app版本*/
    private int oldAppVersion = 0;
    /**
     * @return the mOldAppVersion
     */
    public synchronized int getOldAppVersionFromSharedPref() {
        // 0 marks the field as not read yet. If the stored value is also 0 or missing, every call
        // reads the preference again.
        if(oldAppVersion != 0){
            return oldAppVersion;
        }
        oldAppVersion = simpleDataPrefs.getInt("simple_data_app_ver_key",0);
        return oldAppVersion;
    }

    /**
     * @param mOldAppVersion the mOldAppVersion to set
     */
    public synchronized void setmOldAppVersion(int mOldAppVersion) {
        // The field changes at once; apply() writes the preference asynchronously.
        oldAppVersion = mOldAppVersion;
        simpleDataPrefs.edit().putInt("simple_data_app_ver_key", mOldAppVersion).apply();
    }

    /**
     * 用于登录的配置信息
     */
    private LoginConfig loginConfig;

    /**
     * Returns the held object itself, so changes a caller makes to it are seen by this manager and
     * written by saveLoginConfig.
     */
    public LoginConfig getmLoginCfg() {
        return loginConfig;
    }

    public app.im.module.EnterpriseManager getmEnterpriseCfg() {
        return enterpriseConfig;
    }

    /**
     * 企业配置信息
     */
    private app.im.module.EnterpriseManager enterpriseConfig;
    /**
     * 安全配置信息
     */
    private SecurityConfig securityConfig;
    /**
     * 隐私信息
     */
    private PrivacyConfig privacyConfig;

    /**
     * The context and preference files are set up before loadLoginConfig, because it reads two of
     * the files and may call generateDeviceUuid, which needs the context.
     */
    private AppConfigManager() {
        Logger.w("AppConfigManager", "AppConfigManager is initialized");
        context = AppContext.get();

        appPrefs = context.getSharedPreferences("asim_im_settings_pref", Context.MODE_PRIVATE);
        simpleDataPrefs = context.getSharedPreferences("simple_data", Context.MODE_PRIVATE);
        enterprisePrefs = context.getSharedPreferences("enterprise_pref", Context.MODE_PRIVATE);
        recvSettingPrefs = context.getSharedPreferences("asim_recv_setting_pref", Context.MODE_PRIVATE);
        recvAsimIdPrefs = context.getSharedPreferences("asim_recv_asimid_pref", Context.MODE_PRIVATE);

        loadLoginConfig();
        init();
    }

    /**
     * Re-reads the enterprise file and replaces the security config with a new, unloaded one.
     * After this call, loadSecurityConfig must run again before its getters reflect stored values.
     */
    public synchronized void init() {
        loadEnterpriseConfig();
        securityConfig = new SecurityConfig();
    }

    private synchronized void prepareEnterpriseUpdate() {

    }

    /**
     * Writes the server string to the simple-data file first, in its own commit, then the
     * credentials to the app file. The password is blanked when pwdSaveValidDate is 0, or when it
     * is positive and isPwdInvalid reports expiry. With the default of -1 it is kept. For example,
     * with 7 days set 8 days ago, the stored password becomes empty.
     */
    public synchronized void saveLoginConfig() {
        SharedPreferences.Editor editor = appPrefs.edit();
        saveServerInfo();
        editor.putString("username", loginConfig.getUsername());
        boolean clearPwd = false;

        if(pwdSaveValidDate == 0) { //永不保存
            clearPwd = true;
        } else if(pwdSaveValidDate > 0) {
            clearPwd = isPwdInvalid();
        }
        if(clearPwd) {
            editor.putString("password", EmptyStrings.getEmptyString());
        } else {
            editor.putString("password", loginConfig.getPassword());
        }
        editor.putString("countrycode", loginConfig.getCountryCode());
        editor.putString("data_root_path", loginConfig.getRootPath());
        editor.putString("asim_app_uuid", loginConfig.getUuid());
        editor.putString("login_key", loginConfig.getLoginKey());
        editor.putInt("login_category", loginConfig.getLoginCategory());

        // commit() writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    /**
     * app公用info
     */
    protected synchronized void saveServerInfo() {
        // With no server in the login config nothing is written, and the previously stored server
        // string stays.
        SharedPreferences.Editor editor = simpleDataPrefs.edit();
        ServerConfig serverConfig = loginConfig.getServer();
        if (serverConfig != null) {
            editor.putString("simple_data_server_info_key", serverConfig.getSeverData());
            editor.commit();
        }
    }

    /**
     * Uploads the in-memory security config; uploadAndSyncSecurityConfig decides from the callback
     * result whether to persist or restore it.
     */
    public synchronized void uploadSecurityConfig(ResultCallback2 cb, String title) {
        securityConfig.uploadConfig(cb, title);
    }

    /**
     * The passcode goes to the app preference file. The switches, lock mode and pattern go through
     * PrivateInfoManager under the same key names that loadSecurityConfig reads back.
     */
    public synchronized void saveSecurityConfig() {
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString("security_cfg_sec_mode_passcode", securityConfig.getSecModePasscode());
        editor.commit();

        PrivateInfoManager.getInstance().setPrivacySwitch(securityConfig.isSecModeSwitchHide(), "secModeSwitchHidden");
        PrivateInfoManager.getInstance().setPrivacySwitch(securityConfig.isAutoClose(), "securityModeAutoClose");
        PrivateInfoManager.getInstance().setPrivacySwitch(securityConfig.isScanABKey(), "autoScanABKey");
        PrivateInfoManager.getInstance().setLockMode(securityConfig.getLockMode());
        PrivateInfoManager.getInstance().setPatternUnlockCode(securityConfig.getPatternUnlockCode());

        Logger.i("AppConfigManager", "getUsername() is " +  getUsername());
    }

    /**
     * A missing server string or missing keys leave defaults: country code "86", login category 1
     * and null for the other strings.
     */
    private synchronized void loadLoginConfig() {
        loginConfig = new LoginConfig();
        ServerConfig serverConfig = ServerConfig.loads(simpleDataPrefs.getString("simple_data_server_info_key", null));

        if (serverConfig != null) {
            // A server restored from disk is marked not effective, so startDiscover's cache branch
            // does not reuse it until an effective server is placed in memory.
            serverConfig.setEffective(false);
        }

        loginConfig.setServer(serverConfig);
        loginConfig.setUsername(appPrefs
                .getString("username", null));
        loginConfig.setLoginKey(appPrefs.getString("login_key", null));
        loginConfig.setLoginCategory(appPrefs.getInt("login_category", 1));
        loginConfig.setCountryCode(appPrefs
                .getString("countrycode", "86"));
        loginConfig.setPassword(appPrefs.getString("password",
                null));
        loginConfig.setRootPath(appPrefs.getString("data_root_path", null));
        loginConfig
                .setUuid(appPrefs.getString("asim_app_uuid", generateDeviceUuid().toString()));
        loginConfig.setCollect_log(appPrefs.getString("collect_log", null));
        loginConfig.setReSendCollectLogNotice(appPrefs.getString("resend_collect_log_notice",null));
        // Both completion flags start false on every load.
        loginConfig.setComplete(false);
        loginConfig.setContactersComplete(false);
    }

    /**
     * Hands the whole enterprise file, keyed as saveEnterpriseConfig writes it with JSON string
     * values, to the enterprise manager.
     */
    private void loadEnterpriseConfig() {
        enterpriseConfig = new app.im.module.EnterpriseManager();
        Map enterprises = enterprisePrefs.getAll();
        enterpriseConfig.loadEnterprise(enterprises);
    }

    /**
     * Adds the entry, makes it current, then rewrites the whole enterprise file so the choice
     * survives a restart.
     */
    public void chooseOneEnterprise(EnterpriseInfo info) {
        prepareEnterpriseUpdate();
        enterpriseConfig.addOneEnterpriseInfo(info);
        enterpriseConfig.setCurrentEnterprise(info);
        saveEnterpriseConfig();
    }

    /**
     * Makes the enterprise just chosen the account's: its server, already set on the login
     * config, is stored so that the next start restores it instead of the old one.
     */
    public synchronized void applyChosenEnterprise() {
        saveServerInfo();
    }

    public void saveEnterpriseConfig() {
        if (enterpriseConfig == null) {
            Logger.w("AppConfigManager", "enterprise config is null cancel enterprise");
            return;
        }
        ConcurrentMap<String, EnterpriseInfo> enterpriseInfos = enterpriseConfig.getmEnterpriseMap();
        if (enterpriseInfos == null) {
            Logger.w("AppConfigManager", "enterprises is null cancel enterprise");
            return;
        }

        Set<String> enterpriseInfoKey = enterpriseInfos.keySet();
        Iterator<String> it = enterpriseInfoKey.iterator();
        SharedPreferences.Editor editor = enterprisePrefs.edit();
        // Clearing before the puts makes the file mirror the map exactly, so an enterprise removed
        // from the map is also removed from disk. Entries with an empty key or a null value are
        // skipped.
        editor.clear();
        while (it.hasNext()) {
            String key = it.next();
            EnterpriseInfo info = enterpriseInfos.get(key);
            if (StringUtils2.isEmptyString(key) || info == null){
                continue;
            }
            editor.putString(key, info.toJsonString());
        }
        editor.commit();
    }

    /**
     * Until this runs, privacyConfig is null. Several getters then return true (or "" for the ID
     * number), while the others dereference it directly.
     */
    public void loadPrivacyConfig() {
        privacyConfig = PrivateInfoManager.getInstance().getPrivacyConfig();
        Logger.i("AppConfigManager","privacy cfg:" + privacyConfig.toString());
    }

    public synchronized void loadSecurityConfig() {
        securityConfig.setSecModePasscode(appPrefs.getString("security_cfg_sec_mode_passcode",
                null));

        boolean secModeSwitchHide = PrivateInfoManager.getInstance().getPrivacySwitch("secModeSwitchHidden");
        securityConfig.setSecModeSwitchHide(secModeSwitchHide);

        boolean securityModeAutoClose = PrivateInfoManager.getInstance().getPrivacySwitch("securityModeAutoClose");
        securityConfig.setAutoClose(securityModeAutoClose);

        boolean autoScanABKey =
                PrivateInfoManager.getInstance().getPrivacySwitch(
                        "autoScanABKey");
        // getInstance() returns this same object, so this reads the supportABKey field.
        if(!AppConfigManager.getInstance().isSupportABKey()){
            //不存在AB终端则取消扫描
            autoScanABKey = false;
        }
        securityConfig.setScanABKey(autoScanABKey);

        // Lock mode and pattern are read last through loadAppLockConfig, which is also callable on
        // its own.
        loadAppLockConfig();

        Logger.i("AppConfigManager","mSecurityCfg cfg:" + securityConfig.toString());
    }

    public synchronized void loadAppLockConfig() {
        int lockMode = PrivateInfoManager.getInstance().getLockMode();
        securityConfig.setLockMode(lockMode);

        String patternCode = PrivateInfoManager.getInstance().getPatternUnlockCode();
        securityConfig.setPatternUnlockCode(patternCode);
    }

    /**
     * Updated in memory and committed to the app preference file together, so getCollect_log and a
     * later loadLoginConfig agree.
     */
    public synchronized void saveCollect_log(String collect_log) {
        loginConfig.setCollect_log(collect_log);
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString("collect_log", loginConfig.getCollect_log());
        editor.commit();
    }

    public synchronized String getCollect_log() {
        return loginConfig.getCollect_log();
    }

    public synchronized void saveReSendCollectLogNotice(String resend_collect_log_notice) {
        loginConfig.setReSendCollectLogNotice(resend_collect_log_notice);
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString("resend_collect_log_notice", resend_collect_log_notice);
        editor.commit();
    }

    public synchronized String getReSendCollectLogNotice(){
        return loginConfig.getReSendCollectLogNotice();
    }

    public synchronized String getUsername() {
        return loginConfig.getUsername();
    }

    public synchronized String getCountryCode() {
        return loginConfig.getCountryCode();
    }

    public synchronized String getPassword() {
        return loginConfig.getPassword();
    }

    public synchronized boolean isOnline() {
        return loginConfig.isOnline();
    }

    /**
     * Memory only; loadLoginConfig never restores an online flag.
     */
    public synchronized void setOnline(boolean online) {
        loginConfig.setOnline(online);
    }

    public synchronized String getRootPath() {
        return loginConfig.getRootPath();
    }

    public synchronized ServerConfig getServer() {
        return loginConfig.getServer();
    }

    /**
     * app私有info
     */
    private SharedPreferences appPrefs;
    private Context context;
    private SharedPreferences simpleDataPrefs;
    private SharedPreferences enterprisePrefs;
    /** 接收配置信息 */
    private SharedPreferences recvSettingPrefs;

    /**接收ASIMID*/
    private SharedPreferences recvAsimIdPrefs;

    private static class SingletonHolder {
        static AppConfigManager INSTANCE = new AppConfigManager();
    }

    public synchronized String getResource() {
        // Format is manufacturer, device name and stored UUID joined by dots.
        return Build.MANUFACTURER + "." + android.os.Build.DEVICE + "." + loginConfig.getUuid();
    }

    public synchronized String getDeviceID() {
        return loginConfig.getUuid();
    }

    public synchronized void setUsername(String username) {
        loginConfig.setUsername(username);
    }

    /**
     * Memory only until saveLoginKeyAndCategory or saveLoginConfig commits it.
     */
    public void setLoginKey(String loginKey){
        loginConfig.setLoginKey(loginKey);
    }

    public void saveLoginKeyAndCategory(){
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString("login_key", loginConfig.getLoginKey());
        editor.putInt("login_category", loginConfig.getLoginCategory());

        editor.commit();
    }

    public void setLoginCategory(int loginCategory){
        loginConfig.setLoginCategory(loginCategory);
    }

    /**
     * Unlike the synchronized getters, these two guard against a missing login config, returning
     * null and 0.
     */
    public String getLoginKey(){
        return loginConfig == null ? null : loginConfig.getLoginKey();
    }

    public int getLoginCategory(){
        return loginConfig == null ? 0 : loginConfig.getLoginCategory();
    }

    public synchronized void setCountryCode(String countryCode) {

        loginConfig.setCountryCode(countryCode);
    }

    public synchronized void setCountryName(String countryName) {
    }

    public synchronized void setPassword(String password) {
        loginConfig.setPassword(password);
    }

    /**
     * Stores the password regardless of pwdSaveValidDate, unlike saveLoginConfig, which may blank
     * it.
     */
    public synchronized void savePassword(String password) {
        setPassword(password);
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString("password", password);
        editor.commit();
    }

    /**
     * Only the stored copy is blanked; the in-memory password stays for the running session.
     */
    public synchronized void clearPwdInSharedPref() {
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString("password", EmptyStrings.getEmptyString());
        editor.commit();
    }

    public synchronized void setRootPath(String rootPath) {

        loginConfig.setRootPath(rootPath);
    }

    public synchronized void setPrivacyShowSwitch(boolean show) {
        // Changes only the object obtained from PrivateInfoManager; nothing in this class writes
        // these privacy values to preferences.
        privacyConfig.setShowReceipts(show);
    }

    public synchronized void setPrivacySearchAsimId(boolean search) {
        privacyConfig.setSearchAsimIds(search);
    }

    public synchronized void setPrivacyMessageNoticeVoice(boolean open) {
        privacyConfig.setMessageNoticeVoice(open);
    }

    public synchronized void setPrivacySearchPhoneNum(boolean search) {
        privacyConfig.setSearchPhoneNums(search);
    }

    public synchronized void setPrivacyDestroySwitch(boolean destroy) {
        privacyConfig.setDestroyReceipts(destroy);
    }

    public synchronized void setPrivacyRecvAndReadSwitch(boolean recvAndRead) {
        privacyConfig.setRecvAndReadReceipts(recvAndRead);
    }

    public synchronized void setNoShotCount(long shotCount) {
        privacyConfig.setNoShotCount(shotCount);
    }


    public synchronized void setRemoteDestroyCount(long destroyCount) {
        privacyConfig.setRemoteDestroyCount(destroyCount);
    }

    public synchronized void setUnstableCount(long unstableCount) {
        privacyConfig.setUnstableCount(unstableCount);
    }

    public synchronized void setSipCount(long sipCount) {
        privacyConfig.setSipCount(sipCount);
    }

    public void setIDNO(String idNO) {
        privacyConfig.setIdNO(idNO);

    }

    /**
     * Before loadPrivacyConfig has run, this and the next three getters answer true.
     */
    public synchronized boolean getPrivacyDestroySwitch() {
        if (privacyConfig == null) {
            Logger.w("AppConfigManager", "private cfg is null-d-r-s");
            return true;
        }
        return privacyConfig.isDestroyReceipts();
    }

    public synchronized boolean getPrivacyRecvAndReadSwitch() {
        if (privacyConfig == null) {
            Logger.w("AppConfigManager", "private cfg is null-r-r-s");
            return true;
        }
        return privacyConfig.isRecvAndReadReceipts();
    }

    public synchronized boolean getPrivacyMessageNoticeVoiceSwitch() {
        if (privacyConfig == null) {
            Logger.w("AppConfigManager", "private cfg is null-v-s");
            return true;
        }
        return privacyConfig.isMessageNoticeVoice();
    }

    public synchronized boolean getPublicSwitch() {
        if (privacyConfig == null) {
            Logger.w("AppConfigManager", "private cfg is null-p-s");
            return true;
        }
        return privacyConfig.isPublicSwitch();
    }

    /**
     * Requires loadPrivacyConfig to have run; there is no default here as in the guarded getters.
     */
    public synchronized long getNoShotCount() {
        return privacyConfig.getNoShotCount();
    }

    public synchronized long getRemoteDestroyCount() {
        return privacyConfig.getRemoteDestroyCount();
    }

    /**
     * Returns "" before the privacy config is loaded.
     */
    public String getIDNO() {
        if (privacyConfig == null) {
            return "";
        }
        return privacyConfig.getIdNO();
    }

    public synchronized long getUnstableCount() {
        return privacyConfig.getUnstableCount();
    }

    public synchronized long getSipCount() {
        return privacyConfig.getSipCount();
    }

    public synchronized boolean getTouchId() {
        return privacyConfig.isTouchId();
    }

    public synchronized void setPublicSwitch(boolean isOn) {
        privacyConfig.setPublicSwitch(isOn);
    }

    public synchronized boolean getPrivacyShowSwitch() {
        return privacyConfig.isShowReceipts();
    }

    public synchronized boolean getSearchAsimId() {
        return privacyConfig.isSearchAsimIds();
    }

    public synchronized boolean getSearchPhoneNum() {
        return privacyConfig.isSearchPhoneNums();
    }

    /**
     * Generate a value suitable for use in
     * to uniquely identify the instance of the application
     * on a given device
     *
     * @return a UUID generated from the hardware identifiers
     */
    private UUID generateDeviceUuid() {
        // nameUUIDFromBytes is deterministic, so the same hardware id gives the same UUID on every
        // call, while the random fallback differs each time. Below API 23 the permission check is
        // skipped and the telephony branch is taken directly.
        UUID uniqueId;

        try {
            UUID uuid = UUID.randomUUID();

            // get android id of the hardware device as a Settings.Secure.ANDROID_ID
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // For any ANDROID_ID other than this constant, the ANDROID_ID is used directly; a
            // device without one gets the random UUID.
            if (androidId == null) {
                uniqueId = uuid;
            } else if (!"9774d56d682e549c".equals(androidId)) {
                // android id is not the special value, use this identifier
                uniqueId = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
            } else {
                //Try to check permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.w("AppConfigManager", "permission denied");
                    // Without the phone-state permission, the constant id itself is hashed as the
                    // identifier.
                    uniqueId = UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
                } else {
                    // use the telephony device id when it is available
                    final String theDeviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    if (theDeviceId != null) {
                        uniqueId = UUID.nameUUIDFromBytes(theDeviceId.getBytes("UTF-8"));
                    } else {
                        // fall back to the randomly generated UUID
                        uniqueId = uuid;
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this branch is not expected to
            // run.
            throw new RuntimeException(e);
        }

        return uniqueId;
    }

    /**
     * Returns the time from the NTP client, or -1 when the request fails within its 5000 ms
     * timeout.
     */
    public long getInternetTime() {
        long result = -1;
        long internetTime = 0;
        NtpClient ntpClient = new NtpClient();
        if (ntpClient.requestTime("time.nist.gov", 5 * 1000)) {
            internetTime = ntpClient.getNtpTime();
            Logger.i("AppConfigManager", "local time: " + DateUtils.getCurDateLong() + ", and the internet time: " + internetTime);
            result = internetTime;
        } else {
            Logger.e("AppConfigManager", "get internet time failed");
        }
        return result;
    }

    /**
     * 获取应用版本号
     */
    public String getVersion() {
        String version = "Unknown";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;

            // A build suffix after " + " is dropped and "b" appended; for example "3.2.1 + 45"
            // becomes "3.2.1b".
            if (version.contains(" + ")) {
                int index =  version.indexOf(" + ");
                version = version.substring(0, index) + "b";
            }

        } catch (PackageManager.NameNotFoundException e) {
            version = "Unknown";
        }

        return version;
    }

    /**
     * These four static answers are fixed in code and read no configuration.
     */
    public static boolean isSupportRegisterUser() {
        return true;
    }

    public static boolean isSupportPush() {
        return true;
    }

    public static boolean isSupportNews() {
        return false;
    }


    public static boolean isSupportSmsService() {
        return true;
    }

    public synchronized boolean isSupportABKey() {
        return supportABKey;
    }

    public synchronized void setSupportABKey(boolean supportABKey) {
        this.supportABKey = supportABKey;
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    public synchronized void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public boolean isProjectMode() {
        // Reads the same "simple_data" file as simpleDataPrefs through a new lookup; false when
        // the key is absent.
        return context.getSharedPreferences("simple_data", Context.MODE_PRIVATE).getBoolean("is_project_mode", false);
    }

    public boolean isIsstopdownloadover() {
        return stopDownloadOver;
    }

    public void setIsstopdownloadover(boolean isstopdownloadover) {
        this.stopDownloadOver = isstopdownloadover;
    }

    public synchronized boolean isScanABKey(){
        return securityConfig.isScanABKey();
    }

    public synchronized void setScanABKey(boolean scanABKey){
        securityConfig.setScanABKey(scanABKey);
    }

    public synchronized boolean isSecurityAutoClose(){
        return securityConfig.isAutoClose();
    }

    public synchronized void setSecurityAutoClose(boolean securityAutoClose){
        securityConfig.setAutoClose(securityAutoClose);
    }

    public synchronized int getLockMode(){
        // Answers 3, the mode closeLockSwitch sets, when no security config exists. Lock mode 0 is
        // what openABKeyLockSwitch sets and 1 is what openPatternLockSwitch sets.
        return securityConfig == null ? 3 : securityConfig.getLockMode();
    }

    public synchronized void setLockMode(int lockMode){
        securityConfig.setLockMode(lockMode);
    }

    public synchronized String getPatternUnlockCode(){
        return securityConfig.getPatternUnlockCode();
    }

    public synchronized void setPatternUnlockCode(String patternUnlockCode){
        securityConfig.setPatternUnlockCode(patternUnlockCode);
    }


    /**
     * Acts only when the current mode is 0. It passes enable false, so a failed upload still saves
     * the closed state locally.
     */
    public void closeABKeyLockSwitch(){
        int lockMode = getLockMode();
        //只有ABK锁屏模式才会关闭
        if(lockMode == 0){
            setLockMode(3);
            setPatternUnlockCode("");
            uploadAndSyncSecurityConfig(false);
        }
    }

    public void openABKeyLockSwitch(){
        setLockMode(0);
        setPatternUnlockCode("");
        // With enable true, a failed upload reloads the stored security config, undoing the
        // in-memory change made here.
        uploadAndSyncSecurityConfig(true);
    }

    public void openPatternLockSwitch(String pattern){
        // The pattern is set before the mode, and both are in memory before the upload reads them.
        setPatternUnlockCode(pattern);
        setLockMode(1);
        uploadAndSyncSecurityConfig(true);
    }

    public synchronized void closeLockSwitch(){
        setPatternUnlockCode("");
        setLockMode(3);
        uploadAndSyncSecurityConfig(true);
    }

    /**
     * Callback rules: on success, the in-memory config is persisted. On failure with enable true,
     * stored values are reloaded and a SecurityConfigEvent is posted for subscribers. On failure
     * with enable false, the in-memory values are persisted anyway.
     */
    private void uploadAndSyncSecurityConfig(final boolean enable) {
        AppConfigManager.getInstance()
                .uploadSecurityConfig(
                        new ResultCallback2() {

                            @Override
                            public void onResult(boolean resp) {
                                if(resp) {//上传成功
                                    AppConfigManager.this.saveSecurityConfig();
                                } else {//恢复
                                    if(enable) {
                                        AppConfigManager.getInstance()
                                                .loadSecurityConfig();
                                        EventBus.getDefault()
                                                .post(new SecurityConfigEvent());
                                    } else {
                                        AppConfigManager.this.saveSecurityConfig();
                                    }
                                }
                            }
                        }, "appLock");
    }
    public synchronized boolean isSecModeSwitchHide() {
        return securityConfig.isSecModeSwitchHide();
    }

    public synchronized void setSecModeSwitchHide(boolean secModeSwitchHide) {
        securityConfig.setSecModeSwitchHide(secModeSwitchHide);
    }

    /**
     * Returns null with a printed stack trace when no server is known. For one storage type the
     * URL points at the app server with "fid=" left open for the caller to append; otherwise the
     * server's own download prefix is returned.
     */
    public synchronized String getDownloadUrl() {
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null) {
            new Exception(
                    "server is null return return empty download url").printStackTrace();
            return null;
        }
        if ("seaweedfs".equals(server.getCloudFS())) {
            return  "https://" + server.getAppSrvHost() + ":" + server.getAppSrvPort() + "/app/seaweedfsdownload?fid=";
        }
        return server.getQiniuDownloadUrlPrefix();

    }

    /**
     * Every "%2C" in the article id becomes a comma, so "12%2C34" yields "article_id=12,34". The
     * username is Base64-encoded, then hex-encoded, before being appended.
     */
    public String getArticleUrlPrefix(String articleId) {
        ServerConfig server = getServer();
        if (server == null) {
            new Exception(
                    "server is null return return empty download url").printStackTrace();
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("https://").append(server.getAppSrvHost()).append(":").append(server.getAppSrvPort())
                .append("/app/show_article?").append("article_id=").append(articleId.replace("%2C", ","))
                .append("&username=");
        String userId = getUsername();
        try {
            userId = Base64Codec.encodeBytes(userId.getBytes("utf-8"));
            userId = EmptyStrings.stringToHex(userId);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        builder.append(userId);
        return builder.toString();
    }

    /**
     * A bucket name exists only for one storage type; any other type, or no server, gives null.
     */
    public synchronized String getFileBucketName(){
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null) {
            new Exception(
                    "server is null return return empty file bucket name url").printStackTrace();
            return null;
        } else if ("qiniu".equals(server.getCloudFS())) {
            return server.getQiniuFileBucketName();
        }
        return null;
    }

    /**
     * 获取华为推送token
     */
    public synchronized String getHWPushToken() {
        // Stored in the simple-data file, not per user; the setter below writes asynchronously
        // with apply().
        return simpleDataPrefs.getString("hw_push_token", null);
    }

    /**
     * 保存华为推送token
     */
    public synchronized void setHWPushToken(String token) {
        simpleDataPrefs.edit().putString("hw_push_token", token).apply();
    }

    /**
     *  1，如果需要使用缓存，而且缓存有效，则返回缓存的服务器
     *  2，否则开始新的服务器的解析
     */
    public Observable<ServerConfig> startDiscover(final String mac,
                                                  boolean withCache, boolean isSaveServer) {
        // With withCache set and an effective server in memory, the Observable emits that server
        // once and completes without network work.
        ServerConfig server = AppConfigManager.getInstance().getServer();
        Observable<ServerConfig> observableServer = null;

        if (withCache && server != null && server.isEffective()) {
            observableServer = Observable
                    .create(new ObservableOnSubscribe<ServerConfig>() {
                        @Override
                        public void subscribe(
                                ObservableEmitter<ServerConfig> emitter) {
                            emitter.onNext(server);
                            emitter.onComplete();
                        }
                    });
        } else {
            Logger.i("AppConfigManager", "start resolve server address in normal branch-async");
            // The address asked for (the chosen enterprise's) comes first, then a discovery host
            // from the local file, then the built-in default.
            String discoverServer = TextUtils.isEmpty(mac) ? AKeyChatUtils.discoverServerFromLocal() : mac;
            if(TextUtils.isEmpty(discoverServer)){
                discoverServer = "service.discover.example";
            }else{
                Logger.i("AppConfigManager", "load discover info from local file");
            }
            // If discoverServer returns null, this is null too, the save step is skipped, and the
            // method returns null.
            observableServer = flatMapStringServerInfoTo(EnterpriseManager
                    .getInstance().discoverServer(discoverServer));
            //保存服务器信息
            if (isSaveServer && observableServer != null) {
                // The save runs for each emitted server, on whatever thread emits it, storing it
                // in memory and in the simple-data file.
                observableServer = observableServer
                        .map(new Function<ServerConfig, ServerConfig>() {

                            @Override
                            public ServerConfig apply(@NonNull ServerConfig connectInfo) throws Exception {
                                AppConfigManager.getInstance().setAndSaveServerInfo(connectInfo);
                                return connectInfo;
                            }
                        });
            }
        }
        return observableServer;
    }

    public Observable<ServerConfig> flatMapStringServerInfoTo(Observable<String> source) {
        if (source == null) {
            return null;
        }
        // Each JSON string is parsed on its own. A string that does not parse or is not effective
        // ends the whole stream with a DiscoverException of kind UNKNOW.
        return source.flatMap(new Function<String, ObservableSource<ServerConfig>>() {

            @Override
            public ObservableSource<ServerConfig> apply(@NonNull final String json) throws Exception {
                return Observable.create(new ObservableOnSubscribe<ServerConfig>() {
                    @Override
                    public void subscribe(ObservableEmitter<ServerConfig> serverEmitter) {
                        ServerConfig connectInfo = ServerConfig.loads(json);
                        if (connectInfo != null && connectInfo.isEffective()) {
                            serverEmitter.onNext(connectInfo);
                            serverEmitter.onComplete();
                        } else {
                            serverEmitter.onError(new DiscoverException(null, DiscoverException.UNKNOW));
                        }
                    }
                });
            }
        });
    }

    /**
     * Together these decide whether loadSimpleData may skip: it skips only when data is loaded and
     * the login username equals the user it was loaded for.
     */
    private transient boolean simpleDataLoaded;
    private transient String simpleDataUser;

    /**
     * At logout: the next login loads its own user's simple data, and a key that user has no row
     * for keeps its default instead of the former user's value.
     */
    public void clearSimpleData() {
        // Restores the same defaults as the field initialisers. A pwdSaveValidDate of -1 makes
        // saveLoginConfig keep the password. simpleDataUser is left as is, since the cleared flag
        // alone forces a reload.
        simpleDataLoaded = false;
        allowAutoAddFriend = false;
        forbiddenModifyBasicInfo = false;
        supportPlainMode = true;
        pwdSaveValidDate = -1;
        pwdSetDate = 0;
    }
    /*
     * 加载简单的配置数据，加载成功后不再重复加载
     */
    public void loadSimpleData(){
        // Loads once per user (clearSimpleData resets it at logout; a login as another user, e.g.
        // after a refused login, loads again). The flag is set only after a query for a non-empty
        // username, so a call made before login is retried on the next call.
        if(simpleDataLoaded && TextUtils.equals(getUsername(), simpleDataUser)){
            Logger.i("AppConfigManager", "had login simple data do not load again");
            return;
        }
        String user = getUsername();
        if(TextUtils.isEmpty(user)){
            Logger.w("AppConfigManager", "user name is null do not load it");
        }else{
            // Called before the query because the loop below assigns the same fields this resets.
            clearSimpleData();
            StringBuilder sql = new StringBuilder();
            ArrayList<String> keys = new ArrayList<String>();
            keys.add("auto_add_friend");
            keys.add("asdsddweer");
            keys.add("123sdffds");
            keys.add("1AD-23-S12");
            keys.add("A346D942128980C3");
            int count = keys.size();
            // The five keys are fixed literals, giving a query of the form SELECT * FROM
            // simple_data WHERE key='auto_add_friend' or key=... for each of them.
            sql.append("SELECT * FROM ").append("simple_data").append(" WHERE ");
            String field = "key";
            for(int i = 0; i < count; i++){
                sql.append(field).append("=");
                sql.append("'").append(keys.get(i)).append("'");
                if(i < count - 1){
                    sql.append(" or ");
                }
            }
            Logger.i("AppConfigManager", "load configure data-sql:" + sql.toString());
            // This user's database: the helper kept here may be the one a refused login opened.
            List<KeyValueEntry> entries = DataBaseHelper.getDataBaseHelper().queryForList((rs, index) -> {
                // A null row yields an entry with a null key, which matches none of the branches
                // below and is ignored.
                KeyValueEntry entry = new KeyValueEntry<String, String>();
                if(rs != null){
                    String key = rs.getString(rs.getColumnIndex("key"));
                    String value = rs.getString(rs.getColumnIndex("value"));
                    entry.setKey(key);
                    entry.setValue(value);
                    Logger.i("AppConfigManager", "we get sync info,type:" + key + ",ver_code:" + value);
                }
                return entry;
            }, sql.toString(), null);

            if(entries != null && entries.size() > 0){
                for(KeyValueEntry entry : entries){
                    if(entry != null){
                        String key = (String) entry.getKey();
                        if("auto_add_friend".equals(key)){
                            // Values are text as updateSimpleData writes them. parseBoolean gives
                            // false for anything but "true" in any case, while parseInt and
                            // parseLong throw NumberFormatException on non-numeric text, ending
                            // the load before the flag is set.
                            setAllowAutoAddFriend(Boolean.parseBoolean((String) entry.getValue()));
                        }else if("asdsddweer".equals(key)){
                            setForbiddenModifyBasicInfo(Boolean.parseBoolean((String) entry.getValue()));
                        }else if("123sdffds".equals(key)){
                            setPwdSaveValidDate(Integer.parseInt((String) entry.getValue()));
                        }else if("1AD-23-S12".equals(key)){
                            setPwdSetDate(Long.parseLong((String) entry.getValue()));
                        }else if("A346D942128980C3".equals(key)){
                            setSupportPlainMode(Boolean.parseBoolean((String) entry.getValue()));
                        }
                    }
                }
            }
            // Set only after every row is applied, so a load that throws is retried on the next
            // call.
            simpleDataUser = user;
            simpleDataLoaded = true;
        }
    }

    /**
     * 保存从服务器同步下来的全局配置信息
     */
    public int handleSyncGlobalConfigureResponse(
            Akeychat.GlobalParamsSyncResponse globalParamsSyncResponse) {
        // Each field is applied only when present in the response. The stored text comes from
        // string concatenation, for example "true" or "false".
        if (globalParamsSyncResponse.hasAutoAddFriend()) {
            allowAutoAddFriend = globalParamsSyncResponse.getAutoAddFriend();
            updateSimpleData("auto_add_friend", allowAutoAddFriend+EmptyStrings.getEmptyString());
        }
        if (globalParamsSyncResponse.hasForbiddenEditUserBasicinfo()) {
            forbiddenModifyBasicInfo = globalParamsSyncResponse.getForbiddenEditUserBasicinfo();
            updateSimpleData("asdsddweer", forbiddenModifyBasicInfo + EmptyStrings.getEmptyString());
        }
        if(globalParamsSyncResponse.hasSupportPlainMode()) {
            boolean isSecOn = AKeyManager.isSecurity();
            boolean oldSupportPlainMode = supportPlainMode;
            supportPlainMode = globalParamsSyncResponse.getSupportPlainMode();
            // Example: plain mode was allowed (true), the response now says false, and security
            // mode is off, so security mode is opened. If security mode is already on, nothing is
            // forced.
            if(!isSecOn && oldSupportPlainMode && !supportPlainMode) { //之前支持转普通，现在不支持了，且当前是普通模式，则强制转安全模式
                AKeyManager.getInstance().openSecMode(AppContext.get());
            }
            updateSimpleData("A346D942128980C3", supportPlainMode + EmptyStrings.getEmptyString());
        }
        // The version code is recorded under "global_conf" even when the response carries none of
        // the three fields; the method returns 0 on every path.
        SyncManager.getSingleton().updateSyncInfo("global_conf", globalParamsSyncResponse.getVersioncode());
        return 0;
    }

    private DataBaseHelper getDatabaseHelper() {
        // A logout closes the helper kept here; then the one of the login that is running is fetched.
        if(dbHelper == null || dbHelper != dbHelper.getInstance()){
            Logger.w("AppConfigManager", "db helper is null get it from database-helper");
            dbHelper = DataBaseHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

    /**
     * Upsert by key: an existing row is updated, otherwise one is inserted. The return value is
     * whatever the helper's update or insert returns.
     */
    public long updateSimpleData(String key, String value){
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        if(getDatabaseHelper().isExistsByField("simple_data", "key", key)){
            return getDatabaseHelper().update("simple_data", values, "key=?", new String[]{key});
        }else{
            return getDatabaseHelper().insert("simple_data", values);
        }
    }

    /*
     * 在登录状态下， 默认是一直保存密码
     */
    private transient int pwdSaveValidDate = -1;

    public int getPwdSaveValidDate() {
        return pwdSaveValidDate;
    }

    public boolean isPwdInvalid() {
        boolean invalid = false;
        if(pwdSaveValidDate > 0) {
            // Days become milliseconds: 7 days gives 604,800,000 ms, and the password counts as
            // expired once pwdSetDate plus that is earlier than the corrected current time.
            long pwdValidTime = pwdSaveValidDate * 24 * 60 * 60 * 1000L;
            long currentTime = DateUtils.getRightTime();
            return pwdSetDate + pwdValidTime < currentTime;
        }
        // A zero or negative setting never counts as expired here; saveLoginConfig handles 0 on
        // its own.
        return invalid;
    }

    public void setPwdSaveValidDate(int pwdSaveValidDate) {
        this.pwdSaveValidDate = pwdSaveValidDate;
    }

    public int getPwdSetDate() {
        return pwdSaveValidDate;
    }

    public void setPwdSetDate(long date) {
        pwdSetDate = date;
    }

    public Observable<Long> updatePwdSaveValidDate(final int validDate) {
        // timer(0) emits 0L once, on RxJava's computation scheduler by default, so the database
        // writes run off the subscribing thread and only once subscribed.
        return Observable.timer(0, TimeUnit.MILLISECONDS).map(
                new Function<Long, Long>() {
                    @Override
                    public Long apply(@NonNull Long aLong) throws Exception {
                        setPwdSaveValidDate(validDate);
                        // A value of 0 also blanks the stored password immediately instead of
                        // waiting for the next saveLoginConfig.
                        if(validDate == 0) {
                            AppConfigManager.this.clearPwdInSharedPref();
                        }
                        updateSimpleData("123sdffds", validDate+EmptyStrings.getEmptyString());
                        if(validDate > 0) { //设置时间
                            // Only a positive value restarts the expiry window from now; 0 or a
                            // negative value leaves the stored start time unchanged.
                            setPwdSetDate(DateUtils.getRightTime());
                            updateSimpleData("1AD-23-S12", pwdSetDate+EmptyStrings.getEmptyString());
                        }
                        return aLong;
                    }
                });
    }

    public String getSelectOpenFileAppInfo(String appKey){
        StringBuilder sql = new StringBuilder();
        ArrayList<String> keys = new ArrayList<String>();
        keys.add(appKey);
        int count = keys.size();
        sql.append("SELECT * FROM ").append("simple_data").append(" WHERE ");
        String field = "key";
        for(int i = 0; i < count; i++){
            sql.append(field).append("=");
            String keyName = keys.get(i);
            // 转义单引号，避免拼接出错误的SQL
            sql.append("'").append(keyName == null ? null : keyName.replace("'", "''")).append("'");
            if(i < count - 1){
                sql.append(" or ");
            }
        }
        Logger.i("AppConfigManager", "load configure data-sql:" + sql.toString());
        List<KeyValueEntry> entries = getDatabaseHelper().queryForList((rs, index) -> {
            KeyValueEntry entry = new KeyValueEntry<String, String>();
            if(rs != null){
                String key = rs.getString(rs.getColumnIndex("key"));
                String value = rs.getString(rs.getColumnIndex("value"));
                entry.setKey(key);
                entry.setValue(value);
                Logger.i("AppConfigManager", "we get sync info,type:" + key + ",ver_code:" + value);
            }
            return entry;
        }, sql.toString(), null);

        if(entries != null && entries.size() > 0){
            for(KeyValueEntry entry : entries){
                if(entry != null){
                    String key = (String) entry.getKey();
                    // Returns the value of the first row whose key equals appKey, or null when
                    // there is no such row.
                    if(appKey.equals(key)){
                        return (String) entry.getValue();
                    }
                }
            }
        }
        return null;
    }
    /*
     * 加载简单的配置数据
     */
    public ArrayList<String> getSimpleData(ArrayList<String>keys){
        // Returns only values, in the order the database returns the rows rather than the order of
        // keys, and null rather than an empty list when nothing is found.
        StringBuilder sql = new StringBuilder();
        ArrayList<String> values = null;
        int count = keys.size();
        sql.append("SELECT * FROM ").append("simple_data").append(" WHERE ");
        String field = "key";
        for(int i = 0; i < count; i++){
            sql.append(field).append("=");
            String keyName = keys.get(i);
            // 转义单引号，避免拼接出错误的SQL
            sql.append("'").append(keyName == null ? null : keyName.replace("'", "''")).append("'");
            if(i < count - 1){
                sql.append(" or ");
            }
        }
        Logger.i("AppConfigManager", "load configure data-sql:" + sql.toString());
        List<KeyValueEntry> entries = getDatabaseHelper().queryForList((rs, index) -> {
            KeyValueEntry entry = new KeyValueEntry<String, String>();
            if(rs != null){
                String key = rs.getString(rs.getColumnIndex("key"));
                String value = rs.getString(rs.getColumnIndex("value"));
                entry.setKey(key);
                entry.setValue(value);
                Logger.i("AppConfigManager", "we get sync info,type:" + key + ",ver_code:" + value);
            }
            return entry;
        }, sql.toString(), null);

        if(entries != null){
            count = entries.size();
            if(count > 0){
                for(KeyValueEntry entry : entries){
                    if(entry != null){
                        if(values == null){
                            values = new ArrayList<String>(count);
                        }
                        values.add((String) entry.getValue());
                    }
                }
            }
        }
        return values;
    }

    public void setAndSaveServerInfo(ServerConfig connectInfo) {
        // The server is placed in memory first, because saveServerInfo reads it back from the
        // login config.
        saveServerIntoRAM(connectInfo);
        saveServerInfo();
    }

    public void saveServerIntoRAM(ServerConfig connectInfo) {
        // Memory only; a restart restores the previous server unless saveServerInfo runs after
        // this.
        loginConfig.setServer(connectInfo);
    }

}
