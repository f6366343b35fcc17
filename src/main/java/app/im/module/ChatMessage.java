/*
 * Chat message model that extends IMMessage with end-to-end key material, reply info, attachment,
 * call log, receipt and burn counters, mentioned-JID lists and article bodies. Instances move
 * between Android components through Parcelable. writeToParcel appends these fields after the
 * superclass fields, and the private Parcel constructor reads them back in the same order, with
 * the three JID lists carried as JSON text. Security strings are packed with the key storage type
 * as "security@akeyType" and split back by the two SecurityOptions setters. Article content is
 * decoded lazily from Base64 protobuf into the articles list on first access through
 * getArticlesInfo.
 */
package app.im.module;

import ak.codec.Base64Codec;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.MessageManager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.app.CallLog;

/**
 * 通讯消息.
 *
 */
public class ChatMessage extends IMMessage implements Cloneable {

    public ChatMessage() {

    }

    public String getReplyInfo() {
        return replyInfo;
    }

    public void setReplyInfo(String replyInfo) {
        this.replyInfo = replyInfo;
    }

    /**
     * Starts at -1 until set; both it and shouldBurnJidList are carried through the parcel.
     */
    private int unBurnCount = -1; //__log_destroy 消息焚毁时人数统计控制
    private JSONArray shouldBurnJidList;

    /**
     * Per-message key, IV and MAC key bytes; this class does not write them to the parcel, so a
     * message rebuilt from a Parcel has them null.
     */
    private byte[] messageKey;
    private byte[] messageIV;
    private byte[] macKey;
    /**
     * The E2E protobuf message and header are also left out of the parcel and out of copyMsg.
     */
    private Akeychat.E2EMessage e2eMessage;
    private Akeychat.E2EMessageHead e2eHead;
    private String replyInfo;
    private Attachment attachment;

    private String akeyType; //秘钥存储类型，当前是指云密钥还是本地密钥
    private CallLog callLog;

    private int unReadCount = -1; //__log_receipt 回执消息发送时人数统计控制
    private JSONArray shouldReadJidList;

    private JSONArray beAtJidsList;// __log_at 提醒功能
    /**
     * Not written to the parcel, so it reverts to false after a parcel round trip.
     */
    private boolean privacy = false;
    /**
     * -1 marks a sequence number not yet assigned; hasNormalSeqNO treats any value at or below
     * zero as not normal.
     */
    private long seqNO = -1;
    //-- 搜索消息用，标记消息内容
    private String attention = "";
    /**
     * Parcelled as the string "true" or "false" and parsed back with Boolean.parseBoolean.
     */
    private boolean imageFile;

    public boolean isImageFile() {
        return imageFile;
    }

    public void setImageFile(boolean imageFile) {
        this.imageFile = imageFile;
    }

    public long getmSeqNO() {
        return seqNO;
    }

    public void setmSeqNO(long mSeqNO) {
        this.seqNO = mSeqNO;
    }

    public JSONArray getmBeAtJidsList() {
        return beAtJidsList;

    }

    public void setmBeAtJidsList(JSONArray t) {
        this.beAtJidsList = t;
    }

    public String getmAttention() {
        return attention;
    }

    public void setmAttention(String attention) {
        this.attention = attention;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public CallLog getCallLog() {
        return this.callLog;
    }

    public void setCallLog(CallLog callLog) {
        this.callLog = callLog;
    }

    public Akeychat.E2EMessageHead getE2EHead() {
        return this.e2eHead;
    }

    public void setE2EHead(Akeychat.E2EMessageHead e2eHead) {
        this.e2eHead = e2eHead;
    }

    public Akeychat.E2EMessage getE2EMessage() {
        return this.e2eMessage;
    }

    public byte[] getMessageKey() {
        return this.messageKey;
    }

    public void setMessageKey(byte[] messageKey) {
        this.messageKey = messageKey;
    }

    public byte[] getMessageIV() {
        return this.messageIV;
    }

    public void setMessageIV(byte[] messageIV) {
        this.messageIV = messageIV;
    }

    public byte[] getMacKey() {
        return this.macKey;
    }

    public void setMacKey(byte[] macKey) {
        this.macKey = macKey;
    }

    public void setE2EMessage(Akeychat.E2EMessage e2eMessage) {
        this.e2eMessage = e2eMessage;
    }

    public String getAKeyType() {
        return akeyType;
    }

    public void setAKeyType(String akeyType) {
        this.akeyType = akeyType;
    }

    /**
     * Returns null when security is null. Appends "@" and akeyType only when a key type is set and
     * the security string contains "encryption", so "encryption" with akeyType "K" gives
     * "encryption@K"; any other security string is returned unchanged.
     */
    public String getSecurityOptions() {
        String security = getSecurity();
        if (security == null) {
            return null;
        } else if ((akeyType != null) && security.contains("encryption")) {
            // 用kmsg.pb.Crypto.AKeyType拼装
            security = security + "@" + akeyType;
        }
        return security;
    }

    /**
     * Reads the key type back from a packed string by taking the segment after the first "@", so
     * "encryption@K" gives "K"; null or a string without "@" clears akeyType.
     */
    public void setAKeyTypeBySecurityOptions(String security) {
        if ((security != null) && security.contains("@")) {
            String[] tmpArray = security.split("@");

            // 用kmsg.pb.Crypto.AKeyType拼装
            akeyType = tmpArray[1];
        } else {
            akeyType = null;
        }
    }

    /**
     * Reads the security part back: null or any string containing "plain" becomes "plain".
     * Otherwise the text before the first "@" is kept, so "encryption@K" becomes "encryption", and
     * a string without "@" is kept whole.
     */
    public void setSecurityBySecurityOptions(String security) {
        if ((security == null) || security.contains("plain")) {
            setSecurity("plain");
        } else {
            String[] tmpArray = security.split("@");
            setSecurity(tmpArray[0]);
        }
    }

    /**
     * True when the type is one of the listed strings or "webpage". The non-short-circuit |
     * evaluates every comparison but gives the same result as ||, and a null type matches none.
     */
    public boolean isSupportedMessage() {
        String type = getType();
        boolean supportMessage = "text".equals(type)
                | "image".equals(type)
                | "audio".equals(type)
                | "video".equals(type)
                | "file".equals(type)
                | "card".equals(type)
                | "history_msg_hint".equals(type)
                | "tips".equals(type)
                | "screenshot".equals(type)
                | "call".equals(type)
                | "sip_call".equals(type)
                | "muc_vote".equals(type)
                | "muc_review".equals(type)
                | "articles".equals(type);// 文章类型
        return "webpage".equals(type) | supportMessage;
    }

    @Override
    public String toString() {
        // Replaces null JID lists with empty arrays before printing; this changes the object, so
        // later reads of these lists see empty arrays rather than null.
        if (shouldReadJidList == null) {
            shouldReadJidList = new JSONArray();
        }
        if (shouldBurnJidList == null) {
            shouldBurnJidList = new JSONArray();
        }
        if(beAtJidsList==null){
            beAtJidsList=new JSONArray();
        }

        return super.toString()
                + ", akeyType: " + akeyType
                + ", attachment: " + attachment
                + ",mUnReadCount:" + unReadCount
                + ",mShouldReadJidList" + shouldReadJidList.toString()
                + ",mUnBurnCount:" + unBurnCount
                + ",mShouldBurnJidList" + shouldBurnJidList.toString()
                + ",mBeAtJidsList" + beAtJidsList.toString()
                + ",mAttention:" + attention
                + ",replyInfo:" + replyInfo
                + ",owner:" + getUnStableChatOwner()
                + ",fromHD:"+getFromHD()
                + ",mSeqNO:" + seqNO
                + ",isImageFile:"+imageFile;
    }

    /**
     * Android looks up this static CREATOR to rebuild ChatMessage instances from a Parcel.
     */
    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    /**
     * After super(source) consumes the superclass fields, reads each field in exactly the order
     * writeToParcel writes it; reordering either side misaligns every later read.
     */
    private ChatMessage(Parcel source) {
        super(source);
        // readParcelable is given the concrete type's class loader so it can instantiate the
        // stored object.
        this.attachment = source.readParcelable(Attachment.class.getClassLoader());
        this.akeyType = source.readString();
        this.callLog = source.readParcelable(CallLog.class.getClassLoader());
        this.unReadCount = source.readInt();
        this.unBurnCount = source.readInt();
        // Each JID list arrives as JSON text; malformed text falls back to an empty array so the
        // message stays usable.
        try {
            this.shouldReadJidList = JSON.parseArray(source.readString());
        } catch (JSONException e) {
            this.shouldReadJidList = new JSONArray();
            e.printStackTrace();
        }

        try {
            this.shouldBurnJidList = JSON.parseArray(source.readString());
        } catch (JSONException e) {
            this.shouldBurnJidList = new JSONArray();
            e.printStackTrace();
        }

        try {
            this.beAtJidsList= JSON.parseArray(source.readString());
        } catch (JSONException e) {
            this.beAtJidsList = new JSONArray();
            e.printStackTrace();
        }
        this.attention = source.readString();
        this.seqNO = source.readLong();
        this.imageFile = Boolean.parseBoolean(source.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.attachment, flags);
        dest.writeString(this.akeyType);
        dest.writeParcelable(this.callLog, flags);
        dest.writeInt(this.unReadCount);
        dest.writeInt(this.unBurnCount);
        // Null lists are written as "[]" so the reader always receives parseable JSON.
        if (shouldReadJidList == null) {
            dest.writeString((new JSONArray()).toString());
        } else {
            dest.writeString((shouldReadJidList).toString());
        }
        if (shouldBurnJidList == null) {
            dest.writeString((new JSONArray()).toString());
        } else {
            dest.writeString((shouldBurnJidList).toString());
        }
        if (beAtJidsList == null) {
            dest.writeString((new JSONArray()).toString());
        } else {
            dest.writeString((beAtJidsList).toString());
        }
        // Turns a null attention into "" on the object itself before writing, so the field is
        // non-null afterwards.
        if (attention == null) {
            this.attention = "";
        }
        dest.writeString(this.attention);
        dest.writeLong(this.seqNO);
        // Written as "true" or "false"; the reader's Boolean.parseBoolean maps any other text to
        // false.
        dest.writeString(imageFile+"");
    }

    /**
     * @description 文件下载状态
     */
    public String msgRecvFileStatus() {
        // Messages with chat type "unstable" take their file status from UnStableChatManager; all
        // others use MessageManager.
        return getChatType().equals("unstable") ? UnStableChatManager.getIntance().getFileMsgStatus(this.getUniqueId()) :
                MessageManager.getInstance().getFileMsgStatus(this.getUniqueId());
    }

    /**
     * True only when msgRecvFileStatus returns exactly "download"; a null status gives false.
     */
    public boolean msgRecvFileisDownloaded() {
        return "download".equals(msgRecvFileStatus());
    }

    public boolean ispPrivacy() {
        return privacy;
    }

    public void setpPrivacy(boolean privacy) {
        this.privacy = privacy;
    }

    /**
     * @description 状态，已读状态更新方法。
     */
    public void updateStatus(ChatMessage msg) {
        // Copies status, read status and sequence number from msg onto this message; msg must be
        // non-null.
        this.setStatus(msg.getStatus());
        this.setReadStatus(msg.getReadStatus());
        this.setmSeqNO(msg.getmSeqNO());
    }

    /**
     * @description 是否具有正常的seqNO
     */
    public boolean hasNormalSeqNO() {
        // For example, the default -1 and 0 both give false, and 5 gives true.
        return (this.seqNO > 0);

    }

    /**
     * Returns null instead of throwing when super.clone() throws CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ChatMessage copy = null;
        try {
            copy = (ChatMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }


    /**
     * 文章类型消息体内容
     */
    public ArrayList<ArticleMsgInfo> articles;
    /**
     * When true, getArticlesInfo returns the articles field as it stands, without parsing content.
     */
    protected boolean articlesReady;

    /**
     * 判断是否是文章类型的消息
     */
    public static boolean isArticle(Attachment msgAttachment) {
        // An attachment counts as an article only when it is non-null and both its title and
        // content URL are non-empty.
        if (msgAttachment == null || TextUtils.isEmpty(msgAttachment.getArticleTitle()) ||
                TextUtils.isEmpty(msgAttachment.getArticleContentUrl())) {
            return false;
        }
        return true;
    }

    /**
     * 是否多图文类型消息
     */
    public boolean isMultipleArticleMsg() {
        // True only when more than one article was parsed; zero or one article, or a failed parse,
        // gives false.
        ArrayList<IMMessage.ArticleMsgInfo> articlesInfo = getArticlesInfo();
        if (articlesInfo != null && articlesInfo.size() > 1) {
            return true;
        }
        return false;
    }


    /**
     * 获取文章类型的消息体
     */
    public ArrayList<ArticleMsgInfo> getArticlesInfo() {

        // Parses content only while articles is null. Once a parse adds at least one article,
        // later calls return the cached list. If content holds no articles or fails to decode,
        // articles stays null and the next call parses again.
        if (articlesReady) {
            return articles;
        }
        if (articles == null) {
            String content = getContent();
            parseArticleContent(content);
        }
        return articles;
    }

    /**
     * 解析加密的文章消息的content
     */
    public void parseArticleContent(String base64content) {
        try {
            // Stores the argument as content before decoding, so content holds it even when
            // decoding fails.
            this.content = base64content;
            Akeychat.Articles art = Akeychat.Articles.parseFrom(Base64Codec.decode(base64content));
            if (art != null) {
                List<Akeychat.Article> data = art.getArticlesList();
                for (Akeychat.Article article : data) {
                    ArticleMsgInfo articleMsgInfo = new ArticleMsgInfo();
                    articleMsgInfo.articleId = article.getArticleId();
                    articleMsgInfo.channelInnerId = article.getChannelInnerId();
                    articleMsgInfo.title = article.getTitle();
                    articleMsgInfo.digest = article.getDigest();
                    articleMsgInfo.titleImgKey = article.getTitleImgKey();

                    // The list is created on the first article, and entries are appended to any
                    // existing list rather than replacing it.
                    if (articles == null) {
                        this.articles = new ArrayList<ArticleMsgInfo>();
                    }
                    articles.add(articleMsgInfo);
                }
            }
        } catch (Exception e) {
            // A decode or parse failure is printed and swallowed, and articles is left as it was.
            e.printStackTrace();
        }
    }

    /**
     * 获取解析后的文章的第一篇文章的标题
     */
    public String getArticleTitle() {
        // Returns the first article's title, or "" when nothing was parsed or the first entry is
        // null.
        String title = "";
        ArrayList<IMMessage.ArticleMsgInfo> articlesInfo = getArticlesInfo();
        if (articlesInfo != null && articlesInfo.size() != 0) {
            IMMessage.ArticleMsgInfo articleMsgInfo = articlesInfo.get(0);
            return articleMsgInfo == null ? "" : articleMsgInfo.title;
        }
        return title;
    }

    /**
     * 获取解析后的文章的第一篇文章的题头图
     */
    public String getArticleImg() {
        // Uses the same lookup as getArticleTitle, but returns the first article's title image
        // key.
        String img = "";
        ArrayList<IMMessage.ArticleMsgInfo> articlesInfo = getArticlesInfo();
        if (articlesInfo != null && articlesInfo.size() != 0) {
            IMMessage.ArticleMsgInfo articleMsgInfo = articlesInfo.get(0);
            return articleMsgInfo == null ? "" : articleMsgInfo.titleImgKey;
        }
        return img;
    }

    /**
     * 文章摘要和正文部分内容拼接
     */
    public String articleTitleAndAbstract() {
        // Returns null when nothing can be parsed. Otherwise it appends title, tab and digest for
        // each article, with no separator between articles: titles A and B with digests a and b
        // give "A<tab>aB<tab>b".
        ArrayList<IMMessage.ArticleMsgInfo> articlesInfo = getArticlesInfo();
        if (articlesInfo == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (IMMessage.ArticleMsgInfo article : articlesInfo) {
            sb.append(article.title);
            sb.append("\t");//便于分割解析
            sb.append(article.digest);
        }
        return sb.toString();
    }



    /**
     * 复制ChatMessage的部分字段
     */
    public ChatMessage copyMsg() {
        // Builds a new message from a subset of fields. Attachment and the mentioned-JID list are
        // shared by reference. Key material, E2E data, call log, receipt and burn counters,
        // privacy, imageFile and parsed articles stay at their defaults.
        ChatMessage msg = new ChatMessage();
        msg.setUniqueId(getUniqueId());
        msg.setType(getType());
        msg.setChatType(getChatType());
        msg.setFrom(getFrom());
        msg.setSecurity(getSecurity());
        msg.setDestroy(getDestroy());
        msg.setmAttention(getmAttention());
        msg.setWith(getWith());
        msg.setStatus(getStatus());
        msg.setReadStatus(getReadStatus());
        msg.setReadStatus(getReadStatus());
        msg.setAttachment(this.attachment);
        msg.setContent(this.content);
        msg.setId(getId());
        msg.setmBeAtJidsList(getmBeAtJidsList());
        msg.setmSeqNO(getmSeqNO());
        msg.setFromHD(getFromHD());
        msg.setTimestamp(getTimestamp());
        msg.setReplyInfo(getReplyInfo());
        msg.setTime(getTime());
        return msg;
    }

}
