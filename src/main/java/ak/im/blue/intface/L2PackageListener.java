/*
 * Callback that hands a received L2Package to its implementer.
 */
package ak.im.blue.intface;

import ak.im.blue.packet.L2Package;

/***
 * 蓝牙封包监听器
 */
public interface L2PackageListener {

    void onReceiveL2Package(L2Package pk);
}
