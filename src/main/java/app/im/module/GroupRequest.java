package app.im.module;

/**
 * A request to join a group, as pushed by the server: the group's simple name, who asks, why, and
 * the direction ("from": someone asks to join a group this user manages; "to": this user's own
 * request).
 */
public class GroupRequest {

    private String mSimpleName;

    private String mRequester;

    private String mReason;

    private String mDirection;

    public GroupRequest(String simpleName, String requester, String reason, String direction) {
        this.mSimpleName = simpleName;
        this.mRequester = requester;
        this.mReason = reason;
        this.mDirection = direction;
    }

    public String getmSimpleName() {
        return mSimpleName;
    }

    public String getmRequester() {
        return mRequester;
    }

    public String getmReason() {
        return mReason;
    }

    public String getmDirection() {
        return mDirection;
    }
}
