package app.im.module;

import android.util.SparseArray;

/**
 * Search hit in chat messages (type 5): the conversation (name) it was found in, the matched
 * contents keyed by field code, and the hit message's chat type, timestamp, sender, destroy and
 * security settings and unique id. Hits of one conversation are merged, counting mMsgCount.
 */
public class MessageSearchResult extends SearchResultModel implements Cloneable {

    private SparseArray<String> contentArray;

    private String mChatType;

    private String mTimeStamp;

    private String mSrc;

    private int mMsgCount;

    private String mDestroy;

    private String mSecurity;

    private String uniqueId;

    public MessageSearchResult(int searchCode, String recordId, SparseArray<String> contentArray, int total,
                               String displayName) {
        super(searchCode, recordId, total, displayName);
        this.contentArray = contentArray;
    }

    public SparseArray<String> getmContentArray() {
        return contentArray;
    }

    public String getmChatType() {
        return mChatType;
    }

    public void setmChatType(String mChatType) {
        this.mChatType = mChatType;
    }

    public String getmTimeStamp() {
        return mTimeStamp;
    }

    public void setmTimeStamp(String mTimeStamp) {
        this.mTimeStamp = mTimeStamp;
    }

    public String getmSrc() {
        return mSrc;
    }

    public void setmSrc(String mSrc) {
        this.mSrc = mSrc;
    }

    public int getmMsgCount() {
        return mMsgCount;
    }

    public void setmMsgCount(int mMsgCount) {
        this.mMsgCount = mMsgCount;
    }

    public String getmDestroy() {
        return mDestroy;
    }

    public void setmDestroy(String mDestroy) {
        this.mDestroy = mDestroy;
    }

    public String getmSecurity() {
        return mSecurity;
    }

    public void setmSecurity(String mSecurity) {
        this.mSecurity = mSecurity;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * A shallow copy: the content array is shared.
     */
    @Override
    public MessageSearchResult clone() {
        try {
            return (MessageSearchResult) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
