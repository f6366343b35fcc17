/*
 * Keeps the record of one finished two-party SIP call in three forms. The public constructor reads
 * a SipCall as it ends and works out who the other side was, whether the call connected and when
 * it started. dumps and loads turn the record into JSON and back under fixed snake_case keys.
 * writeToParcel and CREATOR do the same for a Parcel in one fixed field order. The private
 * constructor only gives loads and CREATOR an empty record to fill, so in a loaded record security
 * and chatType keep their defaults unless the JSON names them.
 */
package org.pjsip.pjsua2.app;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSONObject;

/**
 * The record of one finished two-party SIP call, kept as the content of a "sip_call" chat message
 * (dumps/loads) and carried in the message's parcel. Duration is in seconds, the start time in
 * milliseconds.
 */
public class CallLog implements Parcelable {

    private String caller;
    private String with;
    private boolean incoming;
    private boolean goThrough;
    private long duration;
    private long startime;
    private boolean video;
    /**
     * Neither constructor changes these defaults; only loads and the parcel can set other values.
     */
    private String security = "plain";
    private String chatType = "single";

    private CallLog() {
    }

    /**
     * Records call as it ends: connected or not, how long it was connected, and who the other side
     * was. A call that the local user did not start is incoming.
     */
    public CallLog(SipCall call) {
        caller = call.getCallUsername();
        String me = AppConfigManager.getInstance().getUsername();
        // A null caller counts as outgoing, so with then falls back to the callee.
        incoming = caller != null && !caller.equals(me);
        with = incoming ? caller : call.getCalleeUsername();
        goThrough = call.isConnected();
        // A call that never connected keeps duration 0, so its start time below is the moment this
        // record was made.
        duration = goThrough ? call.getCallConnectTime() : 0;
        video = call.isVideo;
        // The start time is worked back from now: a 90-second call recorded at 1,000,000 ms gives
        // 1,000,000 - 90,000 = 910,000 ms.
        startime = System.currentTimeMillis() - duration * 1000;
    }

    public String getCaller() {
        return caller;
    }

    public String getWith() {
        return with;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isGoThrough() {
        return goThrough;
    }

    public long getDuration() {
        return duration;
    }

    public long getStartime() {
        return startime;
    }

    public String getSecurity() {
        return security;
    }

    public String getChatType() {
        return chatType;
    }

    /**
     * The JSON text loads reads back.
     */
    public String dumps() {
        JSONObject o = new JSONObject();
        // These keys must match the ones loads reads; renaming one on either side loses that field
        // when it is read back.
        o.put("caller", caller);
        o.put("with", with);
        o.put("incoming", incoming);
        o.put("go_through", goThrough);
        o.put("duration", duration);
        o.put("start_time", startime);
        o.put("video", video);
        o.put("security", security);
        o.put("chat_type", chatType);
        return o.toJSONString();
    }

    /**
     * Reads the text of dumps. Returns null when content is not such a JSON object.
     */
    public static CallLog loads(String content) {
        JSONObject o;
        try {
            o = JSONObject.parseObject(content);
        } catch (Exception e) {
            Logger.w("CallLog", "bad call log:" + content);
            return null;
        }
        if (o == null) {
            return null;
        }
        CallLog log = new CallLog();
        log.caller = o.getString("caller");
        log.with = o.getString("with");
        // A missing key reads as false or 0 here rather than failing, so a partial object still
        // loads.
        log.incoming = o.getBooleanValue("incoming");
        log.goThrough = o.getBooleanValue("go_through");
        log.duration = o.getLongValue("duration");
        log.startime = o.getLongValue("start_time");
        log.video = o.getBooleanValue("video");
        if (o.getString("security") != null) {
            log.security = o.getString("security");
        }
        if (o.getString("chat_type") != null) {
            log.chatType = o.getString("chat_type");
        }
        return log;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in a fixed order, each boolean as one byte; createFromParcel must read
        // them back in exactly this order, or every later field is misread.
        dest.writeString(caller);
        dest.writeString(with);
        dest.writeByte((byte) (incoming ? 1 : 0));
        dest.writeByte((byte) (goThrough ? 1 : 0));
        dest.writeLong(duration);
        dest.writeLong(startime);
        dest.writeByte((byte) (video ? 1 : 0));
        dest.writeString(security);
        dest.writeString(chatType);
    }

    public static final Creator<CallLog> CREATOR = new Creator<CallLog>() {
        @Override
        public CallLog createFromParcel(Parcel source) {
            CallLog log = new CallLog();
            log.caller = source.readString();
            log.with = source.readString();
            log.incoming = source.readByte() != 0;
            log.goThrough = source.readByte() != 0;
            log.duration = source.readLong();
            log.startime = source.readLong();
            log.video = source.readByte() != 0;
            log.security = source.readString();
            log.chatType = source.readString();
            return log;
        }

        @Override
        public CallLog[] newArray(int size) {
            return new CallLog[size];
        }
    };
}
