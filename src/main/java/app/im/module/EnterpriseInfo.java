/*
 * Holds one enterprise's discovery server and file-storage settings and converts them to and from
 * a fastjson string. toJsonString writes each field under a static key, and loadEnterpriseInfo
 * reads the same keys back, so both sides must use identical key names. loadEnterpriseInfo catches
 * its own errors and returns null or a partly filled object instead of throwing. EnterpriseManager
 * calls it for each stored entry and uses chooseTimestamp to pick the current enterprise.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

public class EnterpriseInfo {
    public String enterpriseId;
    public String enterpriseName;
    public String enterpriseDescription;
    public String enterpriseLogoUrl;
    public String isFixedWanIP;
    public String discoverServerIP;
    public String discoverServerPort;
    public String cloudVendor;
    public String uploadUrl;
    public String downloadUrlPrefix;
    public String fileBucketName;
    /**
     * EnterpriseManager makes the entry with the largest value the current enterprise.
     */
    public long chooseTimestamp;
    /**
     * The key constants are static but not final, so reassigning one changes the key used by both
     * serialization and parsing for every instance.
     */
    public static String keyId = "id";
    public static String keyName = "name";
    public static String keyDesc = "desc";
    public static String keyLogoUrl = "logo_url";
    public static String keyIsFix = "is_fix";
    public static String keyIp = "ip";
    public static String keyPort = "port";
    public static String keyTime = "time";
    public static String keyCloudVendor = "cloud_vendor";
    public static String keyUploadUrl = "upload_url";
    public static String keyDownloadPrefix = "download_prefix";
    public static String keyFileBucketName = "file_bucket_name";

    public EnterpriseInfo(String enterpriseID){
        this.enterpriseId = enterpriseID;
    }

    public String toJsonString(){
        JSONObject obj = new JSONObject();
        obj.put(keyId, enterpriseId);
        obj.put(keyName, enterpriseName);
        obj.put(keyDesc,enterpriseDescription);
        obj.put(keyLogoUrl,enterpriseLogoUrl);
        obj.put(keyIsFix,isFixedWanIP);
        obj.put(keyIp,discoverServerIP);
        obj.put(keyPort,discoverServerPort);
        // Written as a number and read back with getLong.
        obj.put(keyTime, chooseTimestamp);
        obj.put(EnterpriseInfo.keyCloudVendor, this.cloudVendor);
        obj.put(EnterpriseInfo.keyUploadUrl, this.uploadUrl);
        obj.put(EnterpriseInfo.keyDownloadPrefix, this.downloadUrlPrefix);
        obj.put(EnterpriseInfo.keyFileBucketName, this.fileBucketName);
        // fastjson omits null values from the output by default, so null fields are absent from
        // the string and come back null when it is loaded.
        return obj.toJSONString();
    }
    public static EnterpriseInfo loadEnterpriseInfo(String info){
        // Stays null if parsing fails before the constructor call below.
        EnterpriseInfo enterpriseInfo = null;
        try {
            JSONObject obj = JSONObject.parseObject(info);
            String enterpriseID = obj.getString(EnterpriseInfo.keyId);
            // Once created, the object is returned even if a later read throws, so callers can
            // receive a partly filled result.
            enterpriseInfo = new EnterpriseInfo(enterpriseID);
            enterpriseInfo.enterpriseName = obj.getString(EnterpriseInfo.keyName);
            enterpriseInfo.enterpriseDescription = obj.getString(EnterpriseInfo.keyDesc);
            enterpriseInfo.enterpriseLogoUrl = obj.getString(EnterpriseInfo.keyLogoUrl);
            enterpriseInfo.isFixedWanIP = obj.getString(EnterpriseInfo.keyIsFix);
            enterpriseInfo.discoverServerIP = obj.getString(EnterpriseInfo.keyIp);
            enterpriseInfo.discoverServerPort = obj.getString(EnterpriseInfo.keyPort);
            // A missing time key makes getLong return null, and unboxing that into the long field
            // throws. The outer catch then returns the object with the storage fields unset.
            enterpriseInfo.chooseTimestamp = obj.getLong(EnterpriseInfo.keyTime);
            // The storage fields are read in their own try, so an error among them keeps the core
            // fields already set.
            try {
                enterpriseInfo.cloudVendor = obj.getString(EnterpriseInfo.keyCloudVendor);
                enterpriseInfo.uploadUrl = obj.getString(EnterpriseInfo.keyUploadUrl);
                enterpriseInfo.downloadUrlPrefix = obj.getString(EnterpriseInfo.keyDownloadPrefix);
                enterpriseInfo.fileBucketName = obj.getString(EnterpriseInfo.keyFileBucketName);
            } catch (Exception e) {
               e.printStackTrace();
            }
        } catch (Exception e) {
        e.printStackTrace();
        }
        return enterpriseInfo;
    }

    @Override
    public String toString() {
        return "EnterpriseInfo{" +
                "enterpriseID='" + enterpriseId + '\'' +
                ", enterpriseName='" + enterpriseName + '\'' +
                ", enterpriseDescription='" + enterpriseDescription + '\'' +
                ", enterpriseLogoUrl='" + enterpriseLogoUrl + '\'' +
                ", isFixedWanIP='" + isFixedWanIP + '\'' +
                ", discoverServerIP='" + discoverServerIP + '\'' +
                ", discoverServerPort='" + discoverServerPort + '\'' +
                ", cloudVendor='" + cloudVendor + '\'' +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", downloadUrlPrefix='" + downloadUrlPrefix + '\'' +
                ", fileBucketName='" + fileBucketName + '\'' +
                ", chooseTimestamp=" + chooseTimestamp +
                '}';
    }
}
