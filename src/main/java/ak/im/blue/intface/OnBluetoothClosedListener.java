/*
 * Parcelable holder for an onClose callback whose default body does nothing. Nothing is written to
 * the parcel or read from it, so an unparcelled object carries no state. The CREATOR always builds
 * the base class, whose onClose is empty, whatever subclass was written.
 */
package ak.im.blue.intface;

import android.os.Parcel;
import android.os.Parcelable;

public class OnBluetoothClosedListener implements Parcelable {

	/***
	 * 创建这个类类型的创造者
	 */
	public static final Parcelable.Creator<OnBluetoothClosedListener> CREATOR = new Parcelable.Creator<OnBluetoothClosedListener>() {
		@Override
		public OnBluetoothClosedListener createFromParcel(Parcel parcel) {
			return new OnBluetoothClosedListener(parcel);
		}

		@Override
		public OnBluetoothClosedListener[] newArray(int size) {
			return new OnBluetoothClosedListener[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		//什么也没做
	}

	private OnBluetoothClosedListener(Parcel parcel) {
		//初始化
	}

    public OnBluetoothClosedListener() {
    }

	/**
	 * 当关闭的时候执行这个方法
     */
	public void onClose() {
		
	}
}
