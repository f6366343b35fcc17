package app.im.module;

import java.util.List;

/**
 * One page of messages from a server query, with the total count of messages matching it.
 */
public class MessageQueryResult {

    private List<ChatMessage> mChatMsgs;

    private long totalCount;

    public List<ChatMessage> getmChatMsgs() {
        return mChatMsgs;
    }

    public void setmChatMsgs(List<ChatMessage> mChatMsgs) {
        this.mChatMsgs = mChatMsgs;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
