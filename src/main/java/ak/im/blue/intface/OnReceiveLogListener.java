package ak.im.blue.intface;

/**
 * 监听蓝牙KEY发来的LOG
 */
public interface OnReceiveLogListener {
	/**
	 * The whole value of the log key package as the key sent it.
	 */
	void onReceiveLog(byte[] bytes);
}
