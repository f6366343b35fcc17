/*
 * Carries three strings that are set once in the constructor and have no setters. It flattens them
 * into a Parcel in a fixed order, so an Intent can move the call state between components.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of an unstable chat call, broadcast between the service, the receiver and the call
 * screen: the peer's JID, the call state ("callstate_recvinvite", "callstate_calling", ...) and
 * the unstable chat session id.
 */
public class UnStableCallInfo implements Parcelable {

    private String mJID;

    private String mState;

    private String mUnStableChatID;

    public UnStableCallInfo(String jid, String state, String unStableChatID) {
        this.mJID = jid;
        this.mState = state;
        this.mUnStableChatID = unStableChatID;
    }

    /**
     * Reads the JID, then the state, then the chat id, in the same order writeToParcel writes
     * them; any new field must go in the same place in both.
     */
    protected UnStableCallInfo(Parcel in) {
        mJID = in.readString();
        mState = in.readString();
        mUnStableChatID = in.readString();
    }

    public String getJID() {
        return mJID;
    }

    public String getState() {
        return mState;
    }

    public String getUnStableChatID() {
        return mUnStableChatID;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJID);
        dest.writeString(mState);
        dest.writeString(mUnStableChatID);
    }

    /**
     * Android uses this static CREATOR to rebuild the object on the receiving side.
     */
    public static final Creator<UnStableCallInfo> CREATOR = new Creator<UnStableCallInfo>() {
        @Override
        public UnStableCallInfo createFromParcel(Parcel in) {
            return new UnStableCallInfo(in);
        }

        @Override
        public UnStableCallInfo[] newArray(int size) {
            return new UnStableCallInfo[size];
        }
    };

    @Override
    public String toString() {
        return "UnStableCallInfo{jid='" + mJID + "', state='" + mState + "', id='" + mUnStableChatID + "'}";
    }
}
