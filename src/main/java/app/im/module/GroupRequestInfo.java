package app.im.module;

import android.graphics.Bitmap;

/**
 * One pending request to join a group, from the server's list of join requests: the group's
 * simple name, nickname and avatar, the direction ("from": someone asks to join a group this user
 * manages; "to": this user's own request), the requester and the reason.
 */
public class GroupRequestInfo {

    private String mSimpleName;

    private String mDirection;

    private String mRequester;

    private String mReason;

    private String mGroupNickname;

    private Bitmap mAvatar;

    public String getmSimpleName() {
        return mSimpleName;
    }

    public void setmSimpleName(String mSimpleName) {
        this.mSimpleName = mSimpleName;
    }

    public String getmDirection() {
        return mDirection;
    }

    public void setmDirection(String mDirection) {
        this.mDirection = mDirection;
    }

    public String getmRequester() {
        return mRequester;
    }

    public void setmRequester(String mRequester) {
        this.mRequester = mRequester;
    }

    public String getmReason() {
        return mReason;
    }

    public void setmReason(String mReason) {
        this.mReason = mReason;
    }

    public String getmGroupNickname() {
        return mGroupNickname;
    }

    public void setmGroupNickname(String mGroupNickname) {
        this.mGroupNickname = mGroupNickname;
    }

    public Bitmap getmAvatar() {
        return mAvatar;
    }

    public void setmAvatar(Bitmap mAvatar) {
        this.mAvatar = mAvatar;
    }
}
