package ak.messaging;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.UserManager;
import app.smack.ReceiptRequestExtension;
import app.utils.Logger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Tells the server that the stanza with the given id has arrived: a message to the XMPP domain
 * carrying a server-receipts "received" element with that id.
 */
public class SendRecvRecpHandler implements Executable {

	private final String stanzaId;

	public SendRecvRecpHandler(String stanzaId) {
		this.stanzaId = stanzaId;
	}

	@Override
	public void execute() {
		Logger.d("SendRecvRecpHandler", "Handler execute");
		// Stanzas without an id cannot be acknowledged.
		if (stanzaId == null) {
			Logger.w("SendRecvRecpHandler", "stanza id is null, no receipt");
			return;
		}
		XMPPConnection connection = ConnectionManager.getInstance().getConnection();
		if (connection == null) {
			Logger.w("SendRecvRecpHandler", "connection is null, drop receipt:" + stanzaId);
			return;
		}
		try {
			Message receipt = new Message();
			receipt.setTo(UserManager.getDomainJid(AppConfigManager.getInstance().getServer().getXmppDomain()));
			ReceiptRequestExtension ext = new ReceiptRequestExtension();
			ext.setId(stanzaId);
			receipt.addExtension(ext);
			connection.sendStanza(receipt);
		} catch (Exception e) {
			Logger.w("SendRecvRecpHandler", "send server receipt failed,id:" + stanzaId);
			e.printStackTrace();
		}
	}
}
