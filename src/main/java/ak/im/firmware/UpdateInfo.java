/*
 * Holds the details of one firmware release: checksum, version, download URL and creation time,
 * parsed from the info part of an upgrade reply.
 */
package ak.im.firmware;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：UpdateInfo<br>
 */

public class UpdateInfo {
    private String md5;
    private String version;
    private String url;
    private long createDate;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCreate_date() {
        return createDate;
    }

    public void setCreate_date(long create_date) {
        this.createDate = create_date;
    }

    @Override
    public String toString() {
        return "UpdateInfo [md5=" + md5 + ", version=" + version + ", url="
                + url + ", create_date=" + createDate + "]";
    }

    public static UpdateInfo parseJson(String json) throws JSONException {

        // A null string gives null rather than an exception; any other input must be a JSON
        // object.
        if(json == null){
            return null;
        }
        UpdateInfo info = new UpdateInfo();
        JSONObject obj = new JSONObject(json);

        info.setMd5(obj.getString("md5"));
        info.setVersion(obj.getString("version"));
        // The JSON key firmware_url fills the url field. All four keys are required, and
        // create_date must be numeric, or a JSONException is thrown.
        info.setUrl(obj.getString("firmware_url"));
        info.setCreate_date(obj.getLong("create_date"));
        return info;
    }
}
