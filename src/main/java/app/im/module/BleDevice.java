/*
 * Represents a Bluetooth device by address and name, and is parcelable so it can pass between
 * Android components. equals and hashCode look only at address, so two instances with the same
 * address but different names are equal. Such instances collapse to one entry in a HashSet or as a
 * HashMap key.
 */
package app.im.module;

import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable {
    private String address;
    private String name;

    public BleDevice() {
    }

    /**
     * Reads address then name, the same order writeToParcel writes them; both must change
     * together.
     */
    public BleDevice(Parcel in) {
        address = in.readString();
        name = in.readString();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "BleDevice [address=" + address + ", name=" + name + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(name);

    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Equals 31 plus the address hash, or 31 for a null address, which keeps it consistent
        // with equals.
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BleDevice other = (BleDevice) obj;
        // Two devices with null addresses count as equal; null against non-null does not.
        if (address == null) {
            if (other.address != null)
                return false;
        } else if (!address.equals(other.address))
            return false;
        return true;
    }

}
