/*
 * Holds one login session record (session id, account, device name, platform, app version,
 * resource, IP and last login time) as plain strings and passes it between Android components as a
 * Parcel. writeToParcel writes the eight fields in a fixed order and CREATOR reads them back in
 * that same order through the setters, so adding a field means inserting it at the same place on
 * both sides. getCreator returns the same static CREATOR instance. No field is checked or parsed,
 * so the last login time stays text.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;

public class OnlineSession implements Parcelable {
    private String sessionid; //会话id
    private String username; //用户账号
    private String devicename; //设备名
    private String platform; //平台
    private String appversion; //appversion
    private String resource; //resource
    private String ip; //登录ip
    private String lastlogintime; //最后登录时间

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getAppversion() {
        return appversion;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLastlogintime() {
        return lastlogintime;
    }

    public void setLastlogintime(String lastlogintime) {
        this.lastlogintime = lastlogintime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order (sessionid first, lastlogintime last) is the contract createFromParcel relies
        // on; reordering one side alone shifts every later value into the wrong field.
        dest.writeString(sessionid);
        dest.writeString(username);
        dest.writeString(devicename);
        dest.writeString(platform);
        dest.writeString(appversion);
        dest.writeString(resource);
        dest.writeString(ip);
        dest.writeString(lastlogintime);
    }

    public static final Creator<OnlineSession> CREATOR = new Creator<OnlineSession>() {
        @Override
        public OnlineSession createFromParcel(Parcel in) {
            // Each readString consumes the next written string, so these setter calls must follow
            // writeToParcel's sequence exactly.
            OnlineSession onlineSession = new OnlineSession();
            onlineSession.setSessionid(in.readString());
            onlineSession.setUsername(in.readString());
            onlineSession.setDevicename(in.readString());
            onlineSession.setPlatform(in.readString());
            onlineSession.setAppversion(in.readString());
            onlineSession.setResource(in.readString());
            onlineSession.setIp(in.readString());
            onlineSession.setLastlogintime(in.readString());

            return onlineSession;
        }

        @Override
        public OnlineSession[] newArray(int size) {
            return new OnlineSession[size];
        }
    };

    /**
     * Gives access to the same CREATOR instance as the static field.
     */
    public static Creator<OnlineSession> getCreator() {
        return CREATOR;
    }

    @Override
    public String toString() {
        // String concatenation turns an unset field into the text "null" inside the quotes, for
        // example ip='null', so unset fields stay visible in logs.
        return "OnlineSession{" +
                "sessionid='" + sessionid + '\'' +
                ", username='" + username + '\'' +
                ", devicename='" + devicename + '\'' +
                ", platform='" + platform + '\'' +
                ", appversion='" + appversion + '\'' +
                ", resource='" + resource + '\'' +
                ", ip='" + ip + '\'' +
                ", lastlogintime='" + lastlogintime + '\'' +
                '}';
    }
}
