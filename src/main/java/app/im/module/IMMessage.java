/*
 * Holds one message's stored fields and, for card, vote, review and web-page messages, a parsed
 * copy of the body kept in content. Parcelling writes only the plain fields, in a fixed order that
 * the Parcel constructor reads back; the constructor then calls the load* method that matches
 * type, so the parsed body is rebuilt from content instead of being parcelled. Each load* method
 * first clears its parsed field, so a missing or unparsable body leaves it null rather than stale.
 * Subclasses can keep using content directly, since it is protected.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import ak.codec.Base64Codec;
import app.utils.Logger;

/**
 * Base of the chat and control messages. The fields follow the columns of im_msg_his (unique_id,
 * status, readStatus, content, with, src, type, dir, chatType, security, destroy, src_hd,
 * timestamp, enc_ver). Card, vote, review and web-share messages keep their body in content
 * (a card as JSON, the others as Base64 of the protobuf message); the load* methods parse it.
 */
public abstract class IMMessage implements Parcelable, Cloneable {

    private String id;
    private String uniqueId;
    private String type;
    private String chatType;
    protected String content;
    private String with;
    private String from;
    private String fromHD;
    private String dir;
    private String status;
    // A new message starts unread: the receive path stores it as parsed, and the unread queries
    // and receipts look for "unread".
    private String readStatus = "unread";
    private String security;
    private String destroy;
    private String timestamp;
    private String time;
    private long encryptVer;
    private String unStableChatOwner;

    /**
     * Parsed forms of content, filled only by the load* methods and never written to a Parcel;
     * after setContent or setType they stay as they were until a load* method is called again.
     */
    private CardInfo cardInfo;
    private Akeychat.AKWebShare shareInfo;
    private Akeychat.MucVoteMessageInfo mVoteInfo;
    private Akeychat.MucReviewMessageInfo mReviewInfo;

    public IMMessage() {
    }

    /**
     * Reads what writeToParcel wrote, in the same order; parsed bodies are rebuilt from content.
     */
    protected IMMessage(Parcel in) {
        // Each read must match the write at the same position in writeToParcel; adding, removing
        // or reordering a field on one side alone shifts every later value into the wrong field.
        this.id = in.readString();
        this.uniqueId = in.readString();
        this.type = in.readString();
        this.chatType = in.readString();
        this.content = in.readString();
        this.with = in.readString();
        this.from = in.readString();
        this.fromHD = in.readString();
        this.dir = in.readString();
        this.status = in.readString();
        // A null written for readStatus comes back as null here, replacing the "unread" default of
        // the field.
        this.readStatus = in.readString();
        this.security = in.readString();
        this.destroy = in.readString();
        this.timestamp = in.readString();
        this.time = in.readString();
        // The one long in the sequence: it sits between the time and unStableChatOwner strings, so
        // both sides must keep it at that position.
        this.encryptVer = in.readLong();
        this.unStableChatOwner = in.readString();
        // The type values chosen here decide which body is rebuilt; any other type, for example a
        // plain text message, leaves all four parsed fields null.
        if ("card".equals(type)) {
            loadsCardInfo(content);
        } else if ("muc_vote".equals(type)) {
            loadVoteInfoFromContent(content);
        } else if ("muc_review".equals(type)) {
            loadReviewInfoFromContent(content);
        } else if ("webpage".equals(type)) {
            loadShareInfoFromContent(content);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is the contract with the Parcel constructor; cardInfo, shareInfo, mVoteInfo
        // and mReviewInfo are left out and rebuilt from content on the reading side.
        dest.writeString(id);
        dest.writeString(uniqueId);
        dest.writeString(type);
        dest.writeString(chatType);
        dest.writeString(content);
        dest.writeString(with);
        dest.writeString(from);
        dest.writeString(fromHD);
        dest.writeString(dir);
        dest.writeString(status);
        dest.writeString(readStatus);
        dest.writeString(security);
        dest.writeString(destroy);
        dest.writeString(timestamp);
        dest.writeString(time);
        dest.writeLong(encryptVer);
        dest.writeString(unStableChatOwner);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field's reference, so the copy and the original share the same
        // CardInfo object, whose public fields can be changed through either one.
        return super.clone();
    }

    /**
     * A received encrypted message kept undecrypted (the key was offline when it came).
     */
    public static boolean isRawEncryption(ChatMessage msg) {
        // Null-safe: a null message or a null security value gives false, because equals is called
        // on the constant.
        return msg != null && "raw_encryption".equals(msg.getSecurity());
    }

    // ---- bodies kept in content ----

    /**
     * Parses a card: JSON with name, nickname, akeyid, photo_thumb_url, card_type
     * (single/group/channel) and, for a channel, description. Bad JSON leaves no card.
     */
    public void loadsCardInfo(String json) {
        // Cleared before parsing so that empty, null or bad JSON leaves no card from an earlier
        // call.
        cardInfo = null;
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject o = JSON.parseObject(json);
            // JSON.parseObject can return null for some inputs, which this check turns into "no
            // card" instead of a NullPointerException below.
            if (o == null) {
                return;
            }
            CardInfo c = new CardInfo();
            c.name = o.getString("name");
            // username and name always hold the same value, the card's "name" entry.
            c.username = c.name;
            c.nickName = o.getString("nickname");
            // Falls back to the name when the nickname is missing or empty; for example
            // {"name":"u1","nickname":""} gives displayName "u1".
            c.displayName = TextUtils.isEmpty(c.nickName) ? c.name : c.nickName;
            c.akeyId = o.getString("akeyid");
            c.avatarUrl = o.getString("photo_thumb_url");
            c.type = o.getString("card_type");
            // chatType copies card_type, so a card's chatType is single, group or channel as sent.
            c.chatType = c.type;
            c.description = o.getString("description");
            // Assigned only after every field is read, so an exception part way through leaves
            // cardInfo null rather than half-filled.
            cardInfo = c;
        } catch (Exception e) {
            Logger.w("IMMessage", "bad card content:" + json);
        }
    }

    public void loadVoteInfoFromContent(String base64) {
        // Reset first so a failed decode or parse leaves null; the warning names uniqueId rather
        // than the content.
        mVoteInfo = null;
        try {
            // An empty or null content skips decoding and leaves the field null without a warning.
            if (!TextUtils.isEmpty(base64)) {
                mVoteInfo = Akeychat.MucVoteMessageInfo.parseFrom(Base64Codec.decode(base64));
            }
        } catch (Exception e) {
            Logger.w("IMMessage", "bad vote content of " + uniqueId);
        }
    }

    public void loadReviewInfoFromContent(String base64) {
        mReviewInfo = null;
        try {
            if (!TextUtils.isEmpty(base64)) {
                mReviewInfo = Akeychat.MucReviewMessageInfo.parseFrom(Base64Codec.decode(base64));
            }
        } catch (Exception e) {
            Logger.w("IMMessage", "bad review content of " + uniqueId);
        }
    }

    public void loadShareInfoFromContent(String base64) {
        shareInfo = null;
        try {
            if (!TextUtils.isEmpty(base64)) {
                shareInfo = Akeychat.AKWebShare.parseFrom(Base64Codec.decode(base64));
            }
        } catch (Exception e) {
            Logger.w("IMMessage", "bad web-share content of " + uniqueId);
        }
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public Akeychat.AKWebShare getShareInfo() {
        return shareInfo;
    }

    public Akeychat.MucVoteMessageInfo getmVoteInfo() {
        return mVoteInfo;
    }

    public Akeychat.MucReviewMessageInfo getmReviewInfo() {
        return mReviewInfo;
    }

    @Override
    public String toString() {
        // Leaves out content, fromHD, time and unStableChatOwner, so only the listed fields appear
        // in logs.
        return "id:" + id + ", uniqueId:" + uniqueId + ", type:" + type + ", chatType:" + chatType
                + ", with:" + with + ", from:" + from + ", dir:" + dir + ", status:" + status
                + ", readStatus:" + readStatus + ", security:" + security + ", destroy:" + destroy
                + ", timestamp:" + timestamp + ", encVer:" + encryptVer;
    }

    // ---- accessors ----

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromHD() {
        return fromHD;
    }

    public void setFromHD(String fromHD) {
        this.fromHD = fromHD;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public String getDestroy() {
        return destroy;
    }

    public void setDestroy(String destroy) {
        this.destroy = destroy;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getEncryptVer() {
        return encryptVer;
    }

    public void setEncryptVer(long encryptVer) {
        this.encryptVer = encryptVer;
    }

    public String getUnStableChatOwner() {
        return unStableChatOwner;
    }

    public void setUnStableChatOwner(String unStableChatOwner) {
        this.unStableChatOwner = unStableChatOwner;
    }

    /**
     * One article of an articles message or a channel's article list.
     */
    public static class ArticleMsgInfo implements Parcelable {
        public String id;
        public String articleId;
        public String channelInnerId;
        public String channelName;
        public String title;
        public String digest;
        public String titleImgKey;
        public long updateTime;
        public String displayTime;
        public String url;

        public ArticleMsgInfo() {
        }

        protected ArticleMsgInfo(Parcel in) {
            // Reads in the order writeToParcel writes, with updateTime as the only long, at the
            // eighth position.
            id = in.readString();
            articleId = in.readString();
            channelInnerId = in.readString();
            channelName = in.readString();
            title = in.readString();
            digest = in.readString();
            titleImgKey = in.readString();
            updateTime = in.readLong();
            displayTime = in.readString();
            url = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(articleId);
            dest.writeString(channelInnerId);
            dest.writeString(channelName);
            dest.writeString(title);
            dest.writeString(digest);
            dest.writeString(titleImgKey);
            dest.writeLong(updateTime);
            dest.writeString(displayTime);
            dest.writeString(url);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so the flags value is 0.
            return 0;
        }

        /**
         * Parcelable requires this static CREATOR; createFromParcel hands the Parcel to the
         * protected constructor, and newArray builds the typed array used when a list or array of
         * articles is unparcelled.
         */
        public static final Parcelable.Creator<ArticleMsgInfo> CREATOR = new Parcelable.Creator<ArticleMsgInfo>() {
            @Override
            public ArticleMsgInfo createFromParcel(Parcel in) {
                return new ArticleMsgInfo(in);
            }

            @Override
            public ArticleMsgInfo[] newArray(int size) {
                return new ArticleMsgInfo[size];
            }
        };
    }

    /**
     * A user, group or channel card (see loadsCardInfo).
     */
    public static class CardInfo {
        /**
         * name, username and akeyId come from the card's JSON as given; displayName is derived,
         * being nickName or, when that is empty, name.
         */
        public String name;
        public String username;
        public String nickName;
        public String displayName;
        public String akeyId;
        public String avatarUrl;
        public String type;
        public String chatType;
        public String description;
    }
}
