/*
 * Callback with no arguments, for notice of a Bluetooth disconnect.
 */
package ak.im.blue.intface;

/**
 *   当蓝牙断开连接的时候可以实现该接口
 */
public interface DisconnectedListener {
    void onDisconnected();
}
