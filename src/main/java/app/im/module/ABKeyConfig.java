/*
 * Carries an ABKey's settings (name, low-battery warning level and key-sound switch) and can be
 * passed between components as a Parcelable. writeToParcel and the private Parcel constructor must
 * handle the three fields in the same order, string, int, then boxed boolean, because a Parcel is
 * read back by position.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 记录ABKey配置项目
 */
public class ABKeyConfig implements Parcelable {

    private String deviceName; // ABKey名称
    private int lowBatteryWarningLimit; // 电量警告最低值
    private boolean keySoundSwitch; // 按键音打开关闭

    public ABKeyConfig() {
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getLowBatteryWarningLimit() {
        return lowBatteryWarningLimit;
    }

    public void setLowBatteryWarningLimit(int lowBatteryWarningLimit) {
        this.lowBatteryWarningLimit = lowBatteryWarningLimit;
    }

    public boolean isKeySoundSwitch() {
        return keySoundSwitch;
    }

    public void setKeySoundSwitch(boolean keySoundSwitch) {
        this.keySoundSwitch = keySoundSwitch;
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to Object.equals, so two configs with identical fields are unequal unless they
        // are the same instance.
        return super.equals(o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceName);
        dest.writeInt(this.lowBatteryWarningLimit);
        dest.writeValue(this.keySoundSwitch);
    }

    private ABKeyConfig(Parcel in) {
        this.deviceName = in.readString();
        this.lowBatteryWarningLimit = in.readInt();
        // writeValue stored the boolean boxed with a type tag, so it is read back with readValue
        // and unboxed by the cast.
        this.keySoundSwitch = (Boolean) in.readValue(boolean.class.getClassLoader());
    }

    public static final Parcelable.Creator<ABKeyConfig> CREATOR = new Parcelable.Creator<ABKeyConfig>() {
        @Override
        public ABKeyConfig createFromParcel(Parcel source) {
            return new ABKeyConfig(source);
        }

        @Override
        public ABKeyConfig[] newArray(int size) {
            return new ABKeyConfig[size];
        }
    };
}
