package ak.messaging;

import app.im.sdk.manager.ConnectionManager;
import app.utils.Logger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * Sends an available presence whose status names what changed (e.g. "update.info"), so that
 * contacts and the user's other devices refresh it.
 */
public class SendPresenceHandler implements Executable {

	private final String status;

	public SendPresenceHandler(String status) {
		this.status = status;
	}

	@Override
	public void execute() {
		Logger.d("SendPresenceHandler", "Handler execute:" + status);
		XMPPConnection connection = ConnectionManager.getInstance().getConnection();
		if (connection == null || !connection.isAuthenticated()) {
			Logger.w("SendPresenceHandler", "not connected, drop presence:" + status);
			return;
		}
		try {
			Presence presence = new Presence(Presence.Type.available);
			presence.setStatus(status);
			connection.sendStanza(presence);
		} catch (Exception e) {
			Logger.w("SendPresenceHandler", "send presence failed:" + status);
			e.printStackTrace();
		}
	}
}
