/*
 * Callback that receives a key as a single byte value.
 */
package ak.im.blue.intface;

/**
 * 监听蓝牙键盘
 */
public interface KeyListener {
	void onKey(byte key);
}
