/*
 * Holds one chat-history record as strings, plus an unread count and a public row id. setTimestamp
 * also fills time through DateUtils.getMDHM, so setTimestamp and setTime write the same field and
 * whichever runs later wins. isNull reports whether a required field is missing, and which fields
 * are required depends on type.
 */
package app.im.module;

import android.text.TextUtils;

import app.utils.DateUtils;

/**
 *
 *  聊天历史bean
 */
public class ChatHistoryBean {

    private String id;
    private String chatType;
    private String content;
    private String from;
    private String with;
    private String time;
    private String timestamp;
    private String destroy;
    private String type;
    private String dir;

    /**
     * Starts as the empty string, and its setter maps null to empty, so the getter never returns
     * null.
     */
    private String atOrAttenMsgSrc = "";


    private String atMsg;
    private String attention;
    private String replyInfo;

    public String getmReplyInfo() {
        return replyInfo;
    }

    public void setmReplyInfo(String mReplyInfo) {
        this.replyInfo = mReplyInfo;
    }

    /**
     * Public and set directly. toString does not print it.
     */
    public long rowId;
    private int unreadCount;


    public String getmAtOrAttenMsgSrc() {
        return atOrAttenMsgSrc;
    }

    public void setmAtOrAttenMsgSrc(String mAtOrAttenMsgSrc) {
        this.atOrAttenMsgSrc = mAtOrAttenMsgSrc == null ? "" : mAtOrAttenMsgSrc;
    }

    /**
     * is null pointer
     */
    public boolean isNull() {
        // Returns true when a required field is null. Screenshot and tips records need id,
        // chatType, from, with, time, type and dir. Every other type also needs destroy, so a tips
        // record with a null destroy passes while any other type with the same fields fails.
        // content and timestamp are never checked.
        boolean missing = false;
        if ("screenshot".equals(type) || "tips".equals(type)) {
            if (null == id || null == chatType || null == from || null == with
                    || null == time || null == type || null == dir) {
                missing = true;
            }
        } else {
            if (null == id || null == chatType || null == from || null == with
                    || null == time || null == destroy || null == type
                    || null == dir) {
                missing = true;
            }
        }
        return missing;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDestroy() {
        return destroy;
    }

    public void setDestroy(String destroy) {
        this.destroy = destroy;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;

    }

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        // A non-empty timestamp must parse as a long, or Long.parseLong throws
        // NumberFormatException before either field changes. For example, "1700000000000" is
        // formatted into time as month-day hour-minute text.
        if (!TextUtils.isEmpty(timestamp)) {
            long timestampLong = Long.parseLong(timestamp);

            setTime(DateUtils.getMDHM(timestampLong));
        } else {
            // An empty or null timestamp also clears time, so isNull then reports the record as
            // missing.
            setTime(null);
        }
        // Stored only after time is updated, so a failed parse leaves both time and timestamp
        // unchanged.
        this.timestamp = timestamp;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }


    public String getmAtmsg() {
        return atMsg;
    }

    public void setmAtmsg(String mAtmsg) {
        this.atMsg = mAtmsg;
    }

    public String getmAttention() {
        return attention;
    }

    public void setmAttention(String mAttention) {
        this.attention = mAttention;
    }

    @Override
    public String toString() {
        return "ChatHisBean [id=" + id + ", chatType=" + chatType
                + ", content=" + content + ", from=" + from + ", with=" + with
                + ", time=" + time + ", destroy=" + destroy + ", type=" + type
                + ", dir=" + dir + ", unreadCount=" + unreadCount + ", mAtmsg=" + atMsg + ", mAttention=" + attention
                + ", mReplyInfo=" + replyInfo + "" + "]";
    }

}
