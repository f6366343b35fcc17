/*
 * Callback for BluetoothAdapter's LE scan that is also Parcelable. onLeScan ignores the device,
 * RSSI and scan-record bytes by default. The class has no fields, so parcelling writes nothing,
 * and the CREATOR rebuilds a base instance whatever subclass was written. SuppressLint NewApi
 * turns off the lint API-level check for the LE callback interface.
 */
package ak.im.blue.intface;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/***
 * 连接BLE时候的扫描回调
 */
@SuppressLint("NewApi")
public class ScanCallback implements BluetoothAdapter.LeScanCallback, Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		//未实现的事情
	}

	/***
	 * 创建该类的创造者
	 */
	public static final Parcelable.Creator<ScanCallback> CREATOR = new Parcelable.Creator<ScanCallback>() {
		@Override
		public ScanCallback createFromParcel(Parcel parcel) {
			return new ScanCallback(parcel);
		}

		@Override
		public ScanCallback[] newArray(int size) {
			return new ScanCallback[size];
		}
	};

	private ScanCallback(Parcel parcel) {
			//不实现
	}

    public ScanCallback() {
    }

    /***
     * 扫描的回调
     * @param bluetoothDevice 蓝牙
     * @param rssi ...
     * @param bytes 字节信息
     */
	@Override
	public void onLeScan(BluetoothDevice bluetoothDevice, int rssi,
			byte[] bytes) {
		
	}
}
