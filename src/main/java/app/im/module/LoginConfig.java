/*
 * Keeps the login settings as plain mutable fields with no checks or defaults beyond Java's own:
 * each setter stores its argument as given, null included, and each getter hands the stored value
 * back. Nothing is synchronized or volatile, so an instance that several threads read and write
 * needs outside coordination.
 */
package app.im.module;

/**
 * The account and device settings the login uses, kept by AppConfigManager and saved in the app's
 * preferences: server, user name, password, login key and category, country code, data root path,
 * device uuid, the log collection flags, and the state of the current login.
 */
public class LoginConfig {

    private ServerConfig server;

    /**
     * username and password are stored separately, and nothing here ties them together or
     * validates either of them.
     */
    private String username;

    private String password;

    private String loginKey;

    /**
     * 登录方式
     */
    private int loginCategory;

    private String countryCode;

    /**
     * 数据根目录
     */
    private String rootPath;

    /**
     * 设备唯一标识
     */
    private String uuid;

    /**
     * Held as a String rather than a boolean, so its meaning depends on the values callers store;
     * nothing here parses it.
     */
    private String collect_log;

    /**
     * Also a String flag, kept exactly as stored.
     */
    private String reSendCollectLogNotice;

    /**
     * 登录后的数据是否已加载完成
     */
    private boolean complete;

    /**
     * 联系人是否已加载完成
     */
    private boolean contactersComplete;

    /**
     * Starts false and only setOnline changes it, so it holds whatever a caller last reported.
     */
    private boolean online;

    public ServerConfig getServer() {
        return server;
    }

    public void setServer(ServerConfig server) {
        this.server = server;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public void setLoginKey(String loginKey) {
        this.loginKey = loginKey;
    }

    /**
     * Defaults to 0 until set; the meaning of each number is decided by the code that sets it.
     */
    public int getLoginCategory() {
        return loginCategory;
    }

    public void setLoginCategory(int loginCategory) {
        this.loginCategory = loginCategory;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCollect_log() {
        return collect_log;
    }

    public void setCollect_log(String collect_log) {
        this.collect_log = collect_log;
    }

    public String getReSendCollectLogNotice() {
        return reSendCollectLogNotice;
    }

    public void setReSendCollectLogNotice(String reSendCollectLogNotice) {
        this.reSendCollectLogNotice = reSendCollectLogNotice;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setContactersComplete(boolean contactersComplete) {
        this.contactersComplete = contactersComplete;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
