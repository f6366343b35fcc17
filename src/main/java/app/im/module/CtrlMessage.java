/*
 * Control-message subclass of IMMessage that adds no fields. Its Parcelable support only delegates
 * to IMMessage, so the parcel holds exactly what the superclass writes. It also offers a static
 * check for which message type strings count as attachment types.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 消息控制类封装消息体的通讯消息.
 *
 */
public class CtrlMessage extends IMMessage {

    public CtrlMessage() {

    }

    /**
     * True only for these eight type strings; null or any other type gives false.
     */
    public static boolean isAttachmentMsg(String msgType) {
        return ("audio".equals(msgType)
                || "video".equals(msgType)
                || "image".equals(msgType)
                || "file".equals(msgType)
                || "articles".equals(msgType)
                || "webpage".equals(msgType)
                || "card".equals(msgType)
                || "muc_vote".equals(msgType)
                );
    }

    /**
     * Android looks up this static CREATOR to rebuild CtrlMessage instances from a Parcel.
     */
    public static final Parcelable.Creator<CtrlMessage> CREATOR = new Parcelable.Creator<CtrlMessage>() {

        @Override
        public CtrlMessage createFromParcel(Parcel source) {
            return new CtrlMessage(source);
        }

        @Override
        public CtrlMessage[] newArray(int size) {
            return new CtrlMessage[size];
        }

    };

    private CtrlMessage(Parcel source) {
        super(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

}
