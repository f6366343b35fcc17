/*
 * Parcelable wrapper for an onDisconnected callback that does nothing by default. writeToParcel
 * writes no data and the private Parcel constructor reads none, so parcelling keeps no state. The
 * CREATOR always yields a plain base instance whose onDisconnected is empty, whatever subclass was
 * written.
 */
package ak.im.blue.intface;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 当和abkey蓝牙连接断的时候执行这个
 */
public class OnConnectionDisconnectedListener implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		//未做任何事情
	}
	
	/***
	 * 创建android类型的创造者
     */
	public static final Parcelable.Creator<OnConnectionDisconnectedListener> CREATOR = new Parcelable.Creator<OnConnectionDisconnectedListener>() {
		@Override
		public OnConnectionDisconnectedListener createFromParcel(Parcel parcel) {
			return new OnConnectionDisconnectedListener(parcel);
		}

		@Override
		public OnConnectionDisconnectedListener[] newArray(int size) {
			return new OnConnectionDisconnectedListener[size];
		}
	};

    /**
     * 初始化
     * @param parcel 容器
     */
	private OnConnectionDisconnectedListener(Parcel parcel) {
			//init.
	}

    /**
     * 当蓝牙断开的时候
     */
	public void onDisconnected() {

	}

	public OnConnectionDisconnectedListener() {
	}
}
