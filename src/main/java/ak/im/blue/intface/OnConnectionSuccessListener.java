/*
 * Parcelable wrapper for an onSuccess callback with an empty default body. No data is written or
 * read during parcelling. The CREATOR always rebuilds a plain base instance, so a subclass's
 * onSuccess does not survive being passed as a parcel.
 */
package ak.im.blue.intface;

import android.os.Parcel;
import android.os.Parcelable;

/***
 * 连接成功
 */
public class OnConnectionSuccessListener implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {

	}
	
	public static final Parcelable.Creator<OnConnectionSuccessListener> CREATOR = new Parcelable.Creator<OnConnectionSuccessListener>() {
		@Override
		public OnConnectionSuccessListener createFromParcel(Parcel parcel) {
			return new OnConnectionSuccessListener(parcel);
		}

		@Override
		public OnConnectionSuccessListener[] newArray(int size) {
			return new OnConnectionSuccessListener[size];
		}
	};


    /***
     * 初始化
     * @param parcel 初始化容器文件
     */
	private OnConnectionSuccessListener(Parcel parcel) {
			//init.
	}

    /***
     * 当成功的时候
     */
	public void onSuccess() {
		
	}

	public OnConnectionSuccessListener() {
	}
}
