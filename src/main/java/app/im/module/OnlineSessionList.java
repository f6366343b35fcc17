package app.im.module;

import java.util.List;

/**
 * The account's sessions logged in on other (desktop) devices, with their total count.
 */
public class OnlineSessionList {

    private long mTotalCount;

    private List<OnlineSession> mOnlineSessions;

    public long getmTotalCount() {
        return mTotalCount;
    }

    public void setmTotalCount(long mTotalCount) {
        this.mTotalCount = mTotalCount;
    }

    public List<OnlineSession> getmOnlineSessions() {
        return mOnlineSessions;
    }

    public void setmOnlineSessions(List<OnlineSession> mOnlineSessions) {
        this.mOnlineSessions = mOnlineSessions;
    }
}
