package ak.im.blue.intface;

import ak.im.blue.packet.L1Package;

/**
 * Receives at two layers: raw L0 bytes and parsed L1Package objects.
 */
public interface PackageReceiver {

	/***
	 * 当接受到L0封包的时候执行的命令
	 * @param packageBytes L0封包内容
     */
	void onReceiveL0Package(byte[] packageBytes);

	/***
	 * 当接受到L1封包的时候
	 * @param pk L1封包
     */
	void onReceiveL1Package(L1Package pk);
	
}
