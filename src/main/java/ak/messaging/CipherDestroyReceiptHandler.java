/*
 * Sends a ciphertext_destroy_receipts control message to the "ciphertextdestroy." address on the
 * configured XMPP domain, with the given cipher text as its body unchanged. The connection is
 * captured at construction. A failed send hands the message to MessageReliabilityWorker's offline
 * queue.
 */
package ak.messaging;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.utils.DateUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.stringprep.XmppStringprepException;

public class CipherDestroyReceiptHandler implements Executable {

	private final String logTag = getClass().getName();

	private XMPPConnection connection;

	private String cipherText;

	public CipherDestroyReceiptHandler(String cipherText) {
		this.cipherText = cipherText;
		this.connection = ConnectionManager.getInstance().getConnection();
	}

	@Override
	public void execute() {
		Logger.i(logTag, "send Cipher destroy receipt");
		Message mWriteMsg = null;
		try {
			mWriteMsg = new Message("ciphertextdestroy."
					+ AppConfigManager.getInstance().getServer().getXmppDomain(), null);
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		}
		try {
			String timeStr = DateUtils.getCurDateStr();
			mWriteMsg.setBody(this.cipherText);

			MessageManager.addProperty(mWriteMsg, "message.prop.type",
					"message.prop.type.ctrl");
			MessageManager.addProperty(mWriteMsg, "message.prop.time", timeStr);
			MessageManager.addProperty(mWriteMsg, "message.prop.ctrl.msgtype",
					"ciphertext_destroy_receipts");

			// The id is generated only after the body and properties are set. It is then written
			// both as the stanza id and as message.prop.id, so the two match.
			String msgid = StringUtils2.genCtrlMessageUniqueId(mWriteMsg);
			mWriteMsg.setPacketID(msgid);
			MessageManager.addProperty(mWriteMsg, "message.prop.id", msgid);

			this.connection.sendStanza(mWriteMsg);

		} catch (Exception e) {
			MessageReliabilityWorker.getInstance().addOFFLineMessage(mWriteMsg);
			e.printStackTrace();
		}

	}
}
