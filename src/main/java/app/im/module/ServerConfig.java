/*
 * Holds the server endpoints, cloud-storage settings, feature flags and product details that loads
 * builds from one JSON configuration string, plus static discovery values that loads does not
 * touch. loads fills a new instance section by section, starting with xmpp, sip and appserver and
 * then reading the optional cloudfs, mcu, serverinfo, functioninfo, three and product_info
 * objects. It marks the instance effective only after every section has been read. Any exception
 * stops the parse where it occurs and leaves effective false, and fields already set stay on the
 * partial instance, so isEffective is the only signal that tells a complete parse from a failed
 * one.
 */
package app.im.module;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicReference;

import app.utils.Logger;

public class ServerConfig {
    private String xmppIp = null;
    /**
     * The xmpp, sip and appserver ports start at -1 and their hosts at null, and these values
     * remain whenever loads does not reach that section.
     */
    private int xmppPort = -1;
    private String xmppDomain = null;
    private String sipHost = null;
    private int sipPort = -1;
    private String stunHost = null;
    private String sipDomain = null;
    private String appSrvHost = null;
    private int appSrvPort = -1;
    private String severData;//服务器json
    private String svrUrltype = null;
    /**
     * loads sets this to the cloudfstype value when it equals "qiniu" and to "seaweedfs" for any
     * other type; it stays null when the JSON has no cloudfs key.
     */
    private String cloudFS;
    private String qiniuDumps;
    private String qiniuDumpBucketName;
    private String qiniuFileBucketName;
    private String qiniuPublicHtml;
    private String qiniuFile;
    private String qiniuOta;
    private String qiniuUploadUrlPrefix;
    private String qiniuDownloadUrlPrefix;
    private String mcuIp;
    /**
     * Kept as text and read with getString, unlike the int ports of the other servers.
     */
    private String mcuPort;
    private String mcuDomain;
    /**
     * Stays false until loads finishes every section, and is set back to false if any step throws.
     */
    private boolean effective = false;
    /**
     * The feature flags default to false, and loads leaves the optional ones false when their key
     * is missing; supportRegisterUser is the exception and becomes true when register_user is
     * absent.
     */
    private boolean supportSmsMsg;
    private boolean supportPushMsg;
    private boolean supportRegisterUser;
    private boolean videoMcu;
    /**
     * Unlike the -1 defaults above, tlsPort and appSrvHttpPort stay 0 when the sip tls_port or
     * appserver http_port key is absent.
     */
    private int tlsPort;
    private boolean supportNews;
    private boolean supportLdap;
    private int appSrvHttpPort;
    private String productName;
    private String productType;
    private String officialUrl;
    private String agreementUrl;
    private String providerName;
    private String providerShortName;
    private String howToUseUrl;
    /**
     * Each threeTee field is set only if its key exists in the three object; otherwise it keeps
     * its default, which is null, or 0 for the port.
     */
    private String threeTeeAccessKey;
    private String threeTeeSecretKey;
    private int threeTeePort;
    private String threeTeeIp;
    private String threeTeeDomain;
    private String videoProvider;
    private int turnServerPort;
    private String turnServerHost;
    private String enterpriseId;
    private String enterpriseName;
    private String enterpriseDes;
    private String enterpriseLogo;

    public String getTurnServerHost() {
        return turnServerHost;
    }

    public void setTurnServerHost(String turnServerHost) {
        this.turnServerHost = turnServerHost;
    }

    public int getTurnServerPort() {
        return turnServerPort;
    }

    public void setTurnServerPort(int turnServerPort) {
        this.turnServerPort = turnServerPort;
    }

    public boolean isVideoMcu() {
        return videoMcu;
    }

    public void setVideoMcu(boolean videoMcu) {
        this.videoMcu = videoMcu;
    }

    public String getVideoProvider() {
        return videoProvider;
    }

    public void setVideoProvider(String videoProvider) {
        this.videoProvider = videoProvider;
    }

    public int getAppSrvHttpPort() {
        return this.appSrvHttpPort;
    }

    /**
     * Takes an Integer, such as the value getInteger returns, and a null argument throws
     * NullPointerException when it is unboxed into the int field; the same holds for setTlsPort,
     * setAppSrvPort, setXmppPort and setSipPort.
     */
    public void setAppSrvHttpPort(Integer port) {
        this.appSrvHttpPort = port;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getOfficialUrl() {
        return officialUrl;
    }

    public void setOfficialUrl(String officialUrl) {
        this.officialUrl = officialUrl;
    }

    public String getAgreementUrl() {
        return agreementUrl;
    }

    public void setAgreementUrl(String agreementUrl) {
        this.agreementUrl = agreementUrl;
    }

    public String getProviderShortName() {
        return providerShortName;
    }

    public void setProviderShortName(String providerShortName) {
        this.providerShortName  = providerShortName;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getHowToUseUrl() {
        return howToUseUrl;
    }

    public void setHowToUseUrl(String howToUseUrl) {
        this.howToUseUrl = howToUseUrl;
    }

    public String getThreeTeeAccessKey() { return threeTeeAccessKey;}

    public void  setThreeTeeAccessKey(String threeTeeAccessKey) {this.threeTeeAccessKey = threeTeeAccessKey;}

    public String getThreeTeeSecretKey() { return threeTeeSecretKey;}

    public void  setThreeTeeSecretKey(String threeTeeSecretKey) {this.threeTeeSecretKey = threeTeeSecretKey;}

    public int getThreeTeePort() { return threeTeePort;}

    public void  setThreeTeePort(int threeTeePort) {this.threeTeePort = threeTeePort;}

    public String getThreeTeeIP() { return threeTeeIp;}

    public void  setThreeTeeIP(String threeTeeIp) {this.threeTeeIp = threeTeeIp;}

    public String getThreeTeeDomain() { return threeTeeDomain;}

    public void  setThreeTeeDomain(String threeTeeDomain) {this.threeTeeDomain = threeTeeDomain;}

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public void setEnterpriseName(String enterpriseName) {
        this.enterpriseName = enterpriseName;
    }

    public String getEnterpriseDes() {
        return enterpriseDes;
    }

    public void setEnterpriseDes(String enterpriseDes) {
        this.enterpriseDes = enterpriseDes;
    }

    public String getEnterpriseLogo() {
        return enterpriseLogo;
    }

    public void setEnterpriseLogo(String enterpriseLogo) {
        this.enterpriseLogo = enterpriseLogo;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public boolean isSupportNews() {
        return supportNews;
    }

    public void setSupportNews(boolean supportNews) {
        this.supportNews = supportNews;
    }

    public boolean isSupportLdap() {
        return supportLdap;
    }

    public void setSupportLdap(boolean supportLdap) {
        this.supportLdap = supportLdap;
    }

    public boolean isSupportSmsMsg() {
        return supportSmsMsg;
    }

    public void setSupportSmsMsg(boolean supportSmsMsg) {
        this.supportSmsMsg = supportSmsMsg;
    }

    public boolean isSupportPushMsg() {
        return supportPushMsg;
    }

    public void setSupportPushMsg(boolean supportPushMsg) {
        this.supportPushMsg = supportPushMsg;
    }

    public boolean isSupportRegisterUser() {
        return supportRegisterUser;
    }

    public void setSupportRegisterUser(boolean supportRegisterUser) {
        this.supportRegisterUser = supportRegisterUser;
    }

    public String getSeverData() {
        return severData;
    }

    public void setSeverData(String severData) {
        this.severData = severData;
    }

    public void setQiniuFile(String qiniuFile) {
        this.qiniuFile = qiniuFile;
    }

    public String getQiniuDumps() {
        return qiniuDumps;
    }

    public void setQiniuDumps(String qiniuDumps) {
        this.qiniuDumps = qiniuDumps;
    }

    public String getQiniuOta() {
        return qiniuOta;
    }

    public void setQiniuOta(String qiniuOta) {
        this.qiniuOta = qiniuOta;
    }

    public String getQiniuPublicHtml() {
        return qiniuPublicHtml;
    }

    public void setQiniuPublicHtml(String qiniuPublicHtml) {
        this.qiniuPublicHtml = qiniuPublicHtml;
    }

    public String getMcuIP(){
        return mcuIp;
    }
    public void setMcuIP(String str){
        mcuIp = str;
    }

    public void setMcuPort(String str){mcuPort = str;}
    public String getMcuPort(){return mcuPort;}

    public void setMcuDomain(String str){mcuDomain = str;}
    public String getMcuDomain(){return mcuDomain;}

    public String getQiniuFile(){
        return qiniuFile;
    }

    public String getQiniuDumpBucketName() {
        return qiniuDumpBucketName;
    }
    public void setQiniuDumpBucketName(String qiniuDumpBucketName) {this.qiniuDumpBucketName = qiniuDumpBucketName;}

    public String getQiniuFileBucketName() {
        return qiniuFileBucketName;
    }
    public void setQiniuFileBucketName(String qiniuFileBucketName) {this.qiniuFileBucketName = qiniuFileBucketName;}

    public String getQiniuUploadUrlPrefix() {
        return qiniuUploadUrlPrefix;
    }

    public void setQiniuUploadUrlPrefix(String qiniuUploadUrlPrefix) {
        this.qiniuUploadUrlPrefix = qiniuUploadUrlPrefix;
    }

    public String getQiniuDownloadUrlPrefix() {
        return qiniuDownloadUrlPrefix;
    }

    public void setQiniuDownloadUrlPrefix(String qiniuDownloadUrlPrefix) {
        this.qiniuDownloadUrlPrefix = qiniuDownloadUrlPrefix;
    }

    public String getCloudFS() {
        return cloudFS;
    }

    public void setCloudFS(String cloudFS) {
        this.cloudFS = cloudFS;
    }

    public boolean isEffective() {
        return effective;
    }

    public void setEffective(boolean effective) {
        this.effective = effective;
    }

    public String getSvrUrltype() {
        return svrUrltype;
    }

    public int getTlsPort() {
        return tlsPort;
    }

    public void setTlsPort(Integer port) { tlsPort = port; }

    public void setSvrUrltype(String svrUrltype) {
        this.svrUrltype = svrUrltype;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    public String getAppSrvHost() {
        return appSrvHost;
    }

    public void setAppSrvHost(String appSrvHost) {
        this.appSrvHost = appSrvHost;
    }

    public int getAppSrvPort() {
        return appSrvPort;
    }

    public void setAppSrvPort(Integer appSrvPort) {
        this.appSrvPort = appSrvPort;
    }

    public String getXmppIP() {
        return xmppIp;
    }

    public void setXmppIP(String xmppIp) {
        this.xmppIp = xmppIp;
    }

    public int getXmppPort() {
        return xmppPort;
    }

    public void setXmppPort(Integer xmppPort) {
        this.xmppPort = xmppPort;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public void setXmppDomain(String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }

    public String getSipHost() {
        return sipHost;
    }

    public void setSipHost(String sipHost) {
        this.sipHost = sipHost;
    }

    public int getSipPort() {
        return sipPort;
    }

    public void setSipPort(Integer sipPort) {
        this.sipPort = sipPort;
    }

    public String getStunHost() {
        return stunHost;
    }

    public void setStunHost(String stunHost) {
        this.stunHost = stunHost;
    }
    /**
     * These statics are shared by the whole process and are never read or written by loads or by
     * any instance; the AtomicReference makes each get see the latest set from any thread.
     */
    private static AtomicReference<String> discoverUrl = new AtomicReference<>();
    /**
     * The tmp values are plain static fields that are set and read directly, separate from the
     * atomic ones, and nothing in this class copies one into the other.
     */
    private static String tmpDiscoverUrl;
    private static AtomicReference<String> discoverPort = new AtomicReference<>();
    private static String tmpDiscoverPort;

    public static String getDiscoverUrl() {
        return discoverUrl.get();
    }

    public static String getTmpDiscoverUrl() {
        return tmpDiscoverUrl;
    }
    public static void setTmpDiscoverUrl(String url) {
        tmpDiscoverUrl = url;
    }

    public static void setDiscoverUrl(String url) {
        discoverUrl.set(url);
    }

    public static String getDiscoverPort() {
        return discoverPort.get();
    }

    public static String getTmpDiscoverPort() {
        return tmpDiscoverPort;
    }
    public static void setTmpDiscoverPort(String port) {
        tmpDiscoverPort = port;
    }

    public static void setDiscoverPort(String port) {
        discoverPort.set(port);
    }

    /**
     * 解析DiscoverInfo(json)
     *
     * @param result
     *            平台返回的配置信息
     */
    public static ServerConfig loads(String result) {
        // Each call builds a fresh instance and never reuses or changes an earlier configuration.
        ServerConfig serverConfig = new ServerConfig();
        // Stored before any parsing, so getSeverData returns the input even when it is empty or
        // malformed.
        serverConfig.setSeverData(result);
        try {
            // Empty or null input only logs a warning, and the instance comes back with effective
            // false and the -1 and null defaults.
            if (TextUtils.isEmpty(result)) {
                Logger.w("Server", "json is null");
            } else {
                // parseObject throws on malformed text, and the catch turns that into effective
                // false.
                JSONObject json = JSONObject.parseObject(result);

                {// 解析xmpp配置内容
                    // The xmpp, sip and appserver objects are read without a containsKey check, so
                    // these three sections are required. If one is missing, getJSONObject yields
                    // null, the next getString throws, and the parse fails.
                    JSONObject xmpp = json.getJSONObject("xmpp");
                    serverConfig.setXmppIP(xmpp.getString("ip"));
                    serverConfig.setXmppDomain(xmpp.getString("domain"));
                    // A missing port key gives a null Integer, which fails to unbox in the setter
                    // and aborts the parse with xmpp ip and domain already set.
                    serverConfig.setXmppPort(xmpp.getInteger("port"));
                }
                {// 解析sip配置内容
                    JSONObject sip = json.getJSONObject("sip");
                    serverConfig.setSipHost(sip.getString("ip"));
                    // The stun host is not a separate key; it takes the same sip ip as the sip
                    // host.
                    serverConfig.setStunHost(sip.getString("ip"));
                    serverConfig.setSipDomain(sip.getString("domain"));
                    serverConfig.setSipPort(sip.getInteger("port"));
                    // tls_port is optional, and without it tlsPort keeps 0.
                    if(sip.containsKey("tls_port")){
                        serverConfig.setTlsPort(sip.getInteger("tls_port"));
                    }
                }
                {// 解析appserver配置内容
                    JSONObject appServer = json.getJSONObject("appserver");
                    serverConfig.setAppSrvHost(appServer.getString("ip"));
                    serverConfig.setAppSrvPort(appServer.getInteger("port"));
                    serverConfig.setSvrUrltype("https://");
                    if (appServer.containsKey("http_port")) {
                        serverConfig.setAppSrvHttpPort(appServer.getInteger("http_port"));
                    }

                }
                // The cloudfs object is fetched before the containsKey test. When the key is
                // absent this is just null, the branch below is skipped, and cloudFS stays null.
                JSONObject cloudfs = json.getJSONObject("cloudfs");
                if (json.containsKey("cloudfs")) {
                    String cloudFSType = cloudfs.getString("cloudfstype");
                    // Only the exact string "qiniu" fills the bucket and URL fields. For example,
                    // "cloudfstype":"QINIU" or a missing type falls to the else branch, which sets
                    // cloudFS to "seaweedfs" and leaves every qiniu field null.
                    if ("qiniu".equals(cloudFSType)) {
                        serverConfig.setQiniuDumps(cloudfs.getString("dumps"));
                        serverConfig.setQiniuDumpBucketName(cloudfs.getString("dump_bucket_name"));
                        serverConfig.setQiniuFileBucketName(cloudfs.getString("file_bucket_name"));
                        serverConfig.setQiniuPublicHtml(cloudfs.getString("public_html"));
                        serverConfig.setQiniuFile(cloudfs.getString("file"));
                        serverConfig.setQiniuOta(cloudfs.getString("ota"));
                        serverConfig.setQiniuUploadUrlPrefix(cloudfs.getString("upload_url"));
                        serverConfig.setQiniuDownloadUrlPrefix(cloudfs.getString("download_url_prefix"));
                        serverConfig.setCloudFS(cloudFSType);
                    } else {
                        serverConfig.setCloudFS("seaweedfs");
                    }
                }
                if (json.containsKey("mcu")) {
                    JSONObject mcu = json.getJSONObject("mcu");
                    serverConfig.setMcuIP(mcu.getString("ip"));
                    serverConfig.setMcuDomain(mcu.getString("domain"));
                    // Both port and prot are accepted, and prot is applied second, so with
                    // {"port":"5060","prot":"5070"} mcuPort ends as "5070". If neither key is
                    // present, mcuPort stays null.
                    if (mcu.containsKey("port")) {
                        serverConfig.setMcuPort(mcu.getString("port"));
                    }
                    if (mcu.containsKey("prot")) {
                        serverConfig.setMcuPort(mcu.getString("prot"));
                    }
                    // The turn server settings come only from inside the mcu object; without mcu
                    // they stay 0 and null.
                    if (mcu.containsKey("turnserver_port")) {
                        serverConfig.setTurnServerPort(mcu.getInteger("turnserver_port"));
                    }
                    if (mcu.containsKey("turnserver_ip")) {
                        serverConfig.setTurnServerHost(mcu.getString("turnserver_ip"));
                    }
                }

                if (json.containsKey("serverinfo")) {
                    JSONObject serverInfo = json.getJSONObject("serverinfo");
                    // Covers a serverinfo key whose value is JSON null, which getJSONObject
                    // returns as null.
                    if (serverInfo != null) {
                        serverConfig.setEnterpriseId(serverInfo.getString("id"));
                        serverConfig.setEnterpriseName(serverInfo.getString("name"));
                        serverConfig.setEnterpriseDes(serverInfo.getString("description"));
                        serverConfig.setEnterpriseLogo(serverInfo.getString("logo_url"));
                    }
                }
                if (json.containsKey("functioninfo")) {
                    JSONObject functionInfo = json.getJSONObject("functioninfo");
                    if(functionInfo != null){
                        // smsmessage and pushmessage have no containsKey check. If either is
                        // missing, getBoolean returns null, the unboxing into the boolean setter
                        // throws, and the whole parse ends in the catch.
                        serverConfig.setSupportSmsMsg(functionInfo.getBoolean("smsmessage"));
                        serverConfig.setSupportPushMsg(functionInfo.getBoolean("pushmessage"));
                        if (functionInfo.containsKey("videomcu")) {
                            serverConfig.setVideoMcu(functionInfo.getBoolean("videomcu"));
                        }
                        if (functionInfo.containsKey("videomcu_provider")) {
                            serverConfig.setVideoProvider(functionInfo.getString("videomcu_provider"));
                        }
                        if (functionInfo.containsKey("top_article")) {
                            serverConfig.setSupportNews(functionInfo.getBoolean("top_article"));
                        }
                        if (functionInfo.containsKey("ldap")) {
                            serverConfig.setSupportLdap(functionInfo.getBoolean("ldap"));
                        }
                        // An absent register_user counts as allowed: the flag defaults to true
                        // here, unlike the other optional flags, which keep false.
                        serverConfig.setSupportRegisterUser(functionInfo.containsKey("register_user")?functionInfo.getBoolean("register_user"):true);
                    }
                }

                // Each key inside three is tested with containsKey before it is read, so a partial
                // three object just leaves the missing fields at their defaults.
                if (json.containsKey("three")) {
                    JSONObject threeTee = json.getJSONObject("three");
                    if (threeTee.containsKey("ka")) {
                        serverConfig.setThreeTeeAccessKey(threeTee.getString("ka"));
                    }
                    if (threeTee.containsKey("ks")) {
                        serverConfig.setThreeTeeSecretKey(threeTee.getString("ks"));
                    }
                    if (threeTee.containsKey("ip")) {
                        serverConfig.setThreeTeeIP(threeTee.getString("ip"));
                    }
                    if (threeTee.containsKey("domain")) {
                        serverConfig.setThreeTeeDomain(threeTee.getString("domain"));
                    }
                    if (threeTee.containsKey("port")) {
                        serverConfig.setThreeTeePort(threeTee.getInteger("port"));
                    }
                }

                if (json.containsKey("product_info")) {
                    JSONObject productInfo = json.getJSONObject("product_info");
                    if (productInfo != null) {
                        serverConfig.setAgreementUrl(productInfo.getString("agreement_url"));
                        serverConfig.setProviderName(productInfo.getString("provider_name"));
                        serverConfig.setProviderShortName(productInfo.getString("provider_shortname"));
                        serverConfig.setHowToUseUrl(productInfo.getString("android_how_to_use_url"));
                        serverConfig.setProductName(productInfo.getString("product_name"));
                        serverConfig.setProductType(productInfo.getString("product_type"));
                        serverConfig.setOfficialUrl(productInfo.getString("official_url"));
                    }
                }

                // Reached only when every section above has been read without an exception, which
                // makes effective true the mark of a complete parse.
                serverConfig.setEffective(true);
                // 配置中含有密钥，不输出原始json
                Logger.i("Server", "server json data loaded");
            }
        } catch (Exception e) {
            // Any failure lands here, including a missing required section or port, and fields set
            // before the failing line remain on the returned instance.
            e.printStackTrace();
            serverConfig.setEffective(false);
        }
        // Never returns null; callers always get an instance and tell success from failure only
        // through isEffective.
        return serverConfig;
    }
}
