/*
 * Describes a message attachment (file, image, audio or video, a long-text original,
 * quoted-message data and article fields) and converts it between three forms. The forms are a
 * fastjson string through dumps and loads, an org.json object through the second loads, and an
 * Android Parcel. JSON keys equal the field names, and the two loads overloads differ in what they
 * demand: the string form needs only a core group of keys and treats later groups as optional,
 * while the org.json form needs six keys. getFilename, getFileType and getFileSize derive display
 * values from srcUri, key and size.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import app.utils.FileUtils;
import app.utils.Logger;

public class Attachment implements Parcelable {
    private String srcUri = "";     // 大图、文件地址
    private String thumbUri = "";   // 缩略图 地址
    private int audioLength = 0;    // 音频、视频文件长度
    private String hash = "";       // 原图 hash值
    private String thumbHash = "";  // 缩略图 hash值
    private String key = "";        // 原图 key
    private String thumbKey = "";   // 缩略图 key
    private String mimeType = "";
    /**
     * Width, height and the sizes are kept as strings exactly as they appear in the JSON, not as
     * numbers.
     */
    private String width = "";
    private String height = "";
    /**
     * Must hold only digits when non-empty, because getFileSize parses it with Long.parseLong.
     */
    private String size = "";       // 原图文件大小
    private String thumbSize = "";  // 缩略图文件大小
    private String originUri = "";      // 原件（长内容）地址
    private String originKey = "";      // 原件（长内容）key
    private String originSize = "";     // 原件（长内容）文件大小
    private int originTextLen = 0;      // 长文件字符数量
    /**
     * 1 means on. dumps writes "true" only for 1; loads sets 1 for any value other than the exact
     * string "false", including a missing key.
     */
    private int antiShot = 0;       // 防截屏
    private String noshotEffect = "default"; // 防截屏效果
    private String refUid = "";     // 被引用的消息发送者UID
    private String refSrc = "";
    private String refBody = "";    // 被引用的消息Body
    private String refMsgType = ""; // 被引用的消息Type
    private String fileStatus = "";
    private String articleTitle = "";
    private String articleTitleImg = "";
    private String articleDescription = "";
    private String articleContentUrl = "";
    /**
     * Written by dumps only when withRef is true and the array is non-null, independent of whether
     * refUid is set.
     */
    private byte[] refMsgHead;

    public byte[] getRefMsgHead() {
        return refMsgHead;
    }

    public void setRefMsgHead(byte[] refMsgHead) {
        this.refMsgHead = refMsgHead;
    }

    public String getFileSize() {
        // Null or empty size gives null. Otherwise the digits are parsed to a long and formatted
        // by FileUtils.longSizeToStr. A non-numeric size throws NumberFormatException.
        return (size != null && !size.equals("")) ? FileUtils.longSizeToStr(Long.parseLong(size)) : null;
    }

    // Display name from srcUri, or else from key after its 27-char prefix (and ".encr" suffix, if any)
    public String getFilename() {
        int idx;
        String ext;
        String filename;
        // Local path branch: takes the text after the last slash. If it has a dot, the part before
        // the last dot is cut to at most 50 characters and the extension is kept. Example:
        // "/sdcard/dl/report.pdf" gives "report.pdf", with dot index 6 and min(6,50)=6. A name
        // with no dot is returned whole and uncut.
        if (!TextUtils.isEmpty(srcUri)) {
            idx = srcUri.lastIndexOf("/");
            filename = srcUri.substring(idx + 1, srcUri.length());
            idx = filename.lastIndexOf(".");
            if (idx != -1) {
                ext = filename.substring(idx);
                idx = Math.min(idx, 50);
                filename = filename.substring(0, idx) + ext;
            }
            return filename;
        } else if (key.endsWith(".encr")) {
            if (key.length() <= ".encr".length()) {
                filename = key;
            } else {
                String tmp = key.substring(0, key.length() - ".encr".length());
                if (tmp.length() <= 27) {
                    filename = key;
                } else {
                    // Example: 27 characters followed by "notes.txt.encr" leaves "notes.txt". The
                    // base "notes" is cut to 50 characters at most and ".txt" is appended. With no
                    // dot, idx becomes the length, so ext is empty and only the base is kept.
                    tmp = tmp.substring(27);
                    idx = tmp.lastIndexOf(".");
                    if (idx == -1) { idx = tmp.length(); }
                    ext = tmp.substring(idx);
                    tmp = tmp.substring(0, idx);
                    tmp = tmp.substring(0, Math.min(50, tmp.length()));
                    filename = tmp + ext;
                }
            }
            return filename;
        } else if (key.length() <= 27) {
            return key;
        } else {
            // Same trimming as the encrypted branch, without suffix removal: drop 27 characters,
            // split at the last dot, cap the base at 50 and re-append the extension.
            String tmp = key.substring(27);
            idx = tmp.lastIndexOf(".");
            if (idx == -1) { idx = tmp.length(); }
            ext = tmp.substring(idx);
            tmp = tmp.substring(0, idx);
            tmp = tmp.substring(0, Math.min(50, tmp.length()));
            return tmp + ext;
        }
    }

    public String getFileType() {
        // getFilename runs twice here, once for the null check and once for the lookup; the name
        // is then typed by FileUtils.getFileType.
        return getFilename() == null ? null : FileUtils.getFileType(getFilename(), false);
    }

    public String getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(String fileStatus) {
        this.fileStatus = fileStatus;
    }

    public String getRefUid() {
        return refUid;
    }

    public void setRefUid(String refUid) {
        this.refUid = refUid;
    }

    public String getRefSrc() {
        return refSrc;
    }

    public void setRefSrc(String refSrc) {
        this.refSrc = refSrc;
    }

    public String getRefBody() {
        return refBody;
    }

    public void setRefBody(String refBody) {
        this.refBody = refBody;
    }

    public String getRefMsgType() {
        return refMsgType;
    }

    public void setRefMsgType(String refMsgType) {
        this.refMsgType = refMsgType;
    }


    public String getOriginKey() {
        return originKey;
    }

    public void setOriginKey(String originKey) {
        this.originKey = originKey;
    }

    public String getOriginUri() {
        return originUri;
    }

    public void setOriginUri(String originUri) {
        this.originUri = originUri;
    }

    public String getOriginSize() {
        return originSize;
    }

    public void setOriginSize(String originSize) {
        this.originSize = originSize;
    }

    public int getOriginTextLen() {
        return originTextLen;
    }

    public void setOriginTextLen(int originTextLen) {
        this.originTextLen = originTextLen;
    }

    public String getThumbSize() {
        return thumbSize;
    }

    public void setThumbSize(String thumbSize) {
        this.thumbSize = thumbSize;
    }

    public void setThumbHash(String thumbHash) {
        this.thumbHash = thumbHash;
    }

    public String getThumbKey() {
        return thumbKey;
    }

    public void setThumbKey(String thumbKey) {
        this.thumbKey = thumbKey;
    }

    public String getSrcUri() {
        return srcUri;
    }

    public void setSrcUri(String srcUri) {
        this.srcUri = srcUri;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(String thumbUri) {
        this.thumbUri = thumbUri;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

    public int getAntiShot() {
        return antiShot;
    }

    public void setAntiShot(int antiShot) {
        this.antiShot = antiShot;
    }

    public String getNoshotEffect() {
        return noshotEffect;
    }

    public void setNoshotEffect(String noshotEffect) {
        this.noshotEffect = noshotEffect;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getArticleTitleImg() {
        return articleTitleImg;
    }

    public void setArticleTitleImg(String articleTitleImg) {
        this.articleTitleImg = articleTitleImg;
    }

    public String getArticleDescription() {
        return articleDescription;
    }

    public void setArticleDescription(String articleDescription) {
        this.articleDescription = articleDescription;
    }

    public String getArticleContentUrl() {
        return articleContentUrl;
    }

    public void setArticleContentUrl(String articleContentUrl) {
        this.articleContentUrl = articleContentUrl;
    }

    public Attachment() {}

    /**
     * Builds a fastjson object with every field under its own name and returns its text, or null
     * if any put throws. Quoted-message fields go in only when withRef is true. The four ref
     * strings additionally need a non-empty refUid, while refMsgHead needs only to be non-null.
     */
    public String dumps(boolean withRef) {
        JSONObject attach = new JSONObject();
        try {
            attach.put("hash", hash);
            attach.put("thumbHash", thumbHash);
            attach.put("key", key);
            attach.put("thumbKey", thumbKey);
            attach.put("mimeType", mimeType);
            attach.put("width", width);
            attach.put("height", height);
            attach.put("size", size);
            attach.put("thumbSize", thumbSize);
            attach.put("srcUri", srcUri);
            attach.put("thumbUri", thumbUri);
            attach.put("audioLength", audioLength);
            attach.put("originUri", originUri);
            attach.put("originKey", originKey);
            attach.put("originSize", originSize);
            attach.put("originTextLen", originTextLen);
            // Stored as the strings "true"/"false" rather than the int, matching how loads reads
            // it back with getString.
            if (antiShot == 1) {
                attach.put("antiShot", "true");
            } else {
                attach.put("antiShot", "false");
            }
            attach.put("noshotEffect", noshotEffect);

            if (withRef) {
                if (!TextUtils.isEmpty(refUid)) {
                    attach.put("refUid", refUid);
                    attach.put("refSrc", refSrc);
                    attach.put("refBody", refBody);
                    attach.put("refMsgType", refMsgType);
                }
                if (refMsgHead != null) {
                    // fastjson encodes the byte array inside the JSON text; loads decodes it back
                    // with getBytes.
                    attach.put("refMsgHead", refMsgHead);
                }
            }
            attach.put("fileStatus", fileStatus);
            attach.put("articleTitle", articleTitle);
            attach.put("articleTitleImg", articleTitleImg);
            attach.put("articleDescription", articleDescription);
            attach.put("articleContentUrl", articleContentUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return attach.toString();
    }

    /**
     * Null, empty or the literal "hide" yields null before any parsing, as does text fastjson
     * cannot parse. Keys are then read in separate try groups. Only the first group is required; a
     * failure in any later group leaves that group's remaining fields at their defaults and the
     * attachment is still returned.
     */
    public static Attachment loads(String attach_str) {
        if (attach_str==null || attach_str.length() == 0 ||
                "hide".equals(attach_str)) {
            return null;
        }

        Attachment attach = new Attachment();
        JSONObject attach_obj;
        try {
            attach_obj = JSONObject.parseObject(attach_str);
        } catch (Exception e) {
            Logger.w("Attachment", "load err:");
            return null;
        }

        // Required group: any exception returns null. Missing string keys give null from
        // getString, replacing the empty defaults. A missing audioLength gives a null Integer,
        // whose unboxing into the int setter throws, so the whole load returns null.
        try {
            attach.setHash(attach_obj.getString("hash"));
            attach.setThumbHash(attach_obj.getString("thumbHash"));
            attach.setKey(attach_obj.getString("key"));
            attach.setThumbKey(attach_obj.getString("thumbKey"));
            attach.setMimeType(attach_obj.getString("mimeType"));
            attach.setWidth(attach_obj.getString("width"));
            attach.setHeight(attach_obj.getString("height"));
            attach.setSize(attach_obj.getString("size"));
            attach.setSrcUri(attach_obj.getString("srcUri"));
            attach.setThumbUri(attach_obj.getString("thumbUri"));
            attach.setAudioLength(attach_obj.getInteger("audioLength"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            attach.setThumbSize(attach_obj.getString("thumbSize"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Steps stop at the first exception. A missing originTextLen, unboxed into an int,
        // therefore leaves originSize, originKey and antiShot at their defaults.
        try {
            attach.setOriginUri(attach_obj.getString("originUri"));
            attach.setOriginTextLen(attach_obj.getInteger("originTextLen"));
            attach.setOriginSize(attach_obj.getString("originSize"));
            attach.setOriginKey(attach_obj.getString("originKey"));
            // A payload with originTextLen but no antiShot key gives null here, which is not
            // "false", so antiShot becomes 1.
            if ("false".equals(attach_obj.getString("antiShot"))) {
                attach.setAntiShot(0);
            } else {
                attach.setAntiShot(1);
            }
        } catch (Exception e) {
        }

        try {
            attach.setNoshotEffect(attach_obj.getString("noshotEffect"));
        } catch (Exception e) {
        }

        try {
            attach.setRefUid(attach_obj.getString("refUid"));
            attach.setRefSrc(attach_obj.getString("refSrc"));
            attach.setRefBody(attach_obj.getString("refBody"));
            attach.setRefMsgType(attach_obj.getString("refMsgType"));
            attach.setRefMsgHead(attach_obj.getBytes("refMsgHead"));
        } catch (Exception e) {
        }

        try {
            attach.setFileStatus(attach_obj.getString("fileStatus"));
        } catch (Exception e) {
        }

        try {
            attach.setArticleTitle(attach_obj.getString("articleTitle"));
            attach.setArticleTitleImg(attach_obj.getString("articleTitleImg"));
            attach.setArticleDescription(attach_obj.getString("articleDescription"));
            attach.setArticleContentUrl(attach_obj.getString("articleContentUrl"));
        } catch (Exception e) {
        }

        return attach;
    }

    /**
     * Null or key-less input yields null. org.json's getString throws when a key is absent, so all
     * six keys (hash, key, mimeType, width, height, size) must be present or the result is null.
     * Every other field keeps its default, thumbnail and reference data included.
     */
    public static Attachment loads(org.json.JSONObject attach_obj) {
        if (attach_obj==null || attach_obj.length() == 0) {
            return null;
        }

        Attachment attach = new Attachment();
        try {
            attach.setHash(attach_obj.getString("hash"));
            attach.setKey(attach_obj.getString("key"));
            attach.setMimeType(attach_obj.getString("mimeType"));
            attach.setWidth(attach_obj.getString("width"));
            attach.setHeight(attach_obj.getString("height"));
            attach.setSize(attach_obj.getString("size"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return attach;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(srcUri);
        dest.writeString(thumbUri);
        dest.writeString(hash);
        dest.writeString(thumbHash);
        dest.writeString(key);
        dest.writeString(thumbKey);
        dest.writeString(mimeType);
        dest.writeString(width);
        dest.writeString(height);
        dest.writeString(size);
        dest.writeString(thumbSize);
        dest.writeInt(audioLength);
        dest.writeString(originUri);
        dest.writeInt(originTextLen);
        dest.writeString(originSize);
        dest.writeString(originKey);
        // antiShot travels as an int here, unlike the "true"/"false" string used in JSON.
        dest.writeInt(antiShot);
        dest.writeString(noshotEffect);
        dest.writeString(refUid);
        dest.writeString(refSrc);
        dest.writeString(refBody);
        dest.writeString(refMsgType);
        dest.writeString(fileStatus);
        dest.writeString(articleTitle);
        dest.writeString(articleTitleImg);
        dest.writeString(articleDescription);
        dest.writeString(articleContentUrl);
    }

    /**
     * Mirrors writeToParcel field by field; strings and ints must stay interleaved at the same
     * positions or values land in the wrong fields.
     */
    protected Attachment(Parcel in) {
        srcUri = in.readString();
        thumbUri = in.readString();
        hash = in.readString();
        thumbHash = in.readString();
        key = in.readString();
        thumbKey = in.readString();
        mimeType = in.readString();
        width = in.readString();
        height = in.readString();
        size = in.readString();
        thumbSize = in.readString();
        audioLength = in.readInt();
        originUri = in.readString();
        originTextLen = in.readInt();
        originSize = in.readString();
        originKey = in.readString();
        antiShot = in.readInt();
        noshotEffect = in.readString();
        refUid = in.readString();
        refSrc = in.readString();
        refBody = in.readString();
        refMsgType = in.readString();
        fileStatus = in.readString();
        articleTitle = in.readString();
        articleTitleImg = in.readString();
        articleDescription = in.readString();
        articleContentUrl = in.readString();
    }


    @Override
    public String toString() {
        // Prints articleContentUrl under the label "article"; the other article fields and refBody
        // are not printed.
        return "Attachment{" +
                "srcUri='" + srcUri + '\'' +
                ", thumbUri='" + thumbUri + '\'' +
                ", audioLength=" + audioLength +
                ", hash='" + hash + '\'' +
                ", thumbHash='" + thumbHash + '\'' +
                ", key='" + key + '\'' +
                ", thumbKey='" + thumbKey + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", width='" + width + '\'' +
                ", height='" + height + '\'' +
                ", size='" + size + '\'' +
                ", originKey='" + originKey + '\'' +
                ", originUri='" + originUri + '\'' +
                ", originSize='" + originSize + '\'' +
                ", originTextLen=" + originTextLen +
                ", antiShot=" + antiShot +
                ", noshotEffect='" + noshotEffect + '\'' +
                ", thumbSize='" + thumbSize + '\'' +
                ", refUid='" + refUid + '\'' +
                ", refSrc='" + refSrc + '\'' +
                ", article='" + articleContentUrl + '\'' +
                ", refMsgType='" + refMsgType + '\'' +
                ", fileStatus='" + fileStatus + '\'' +
                '}';
    }

    /**
     * Android uses this to rebuild attachments from a Parcel through the protected constructor.
     */
    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
