/*
 * Callback pair for outgoing packets, either raw L0 bytes or an L1Package.
 */
package ak.im.blue.intface;

import ak.im.blue.packet.L1Package;

public interface PackageSender {
	void onSendL0Package(byte[] pk);

	void onSendL1Package(L1Package pk);
	
}
