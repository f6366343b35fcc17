package ak.messaging;

import ak.codec.Base64Codec;
import app.im.module.SessionDeleteExtension;
import app.im.module.SessionInfo;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.SessionManager;
import app.utils.Logger;
import app.utils.StringUtils2;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;

/**
 * Tells the user's other devices that the session with "with" was deleted: a presence to the
 * user's own bare JID carrying the session-delete extension, whose text is the Base64 of an
 * Akeychat.ChatSessionDeletePresence with the session id. The other devices delete the session's
 * messages; the sending device ignores its own presence.
 */
public class DeleteSessionHandler implements Executable {

	private final String with;

	public DeleteSessionHandler(String with) {
		this.with = with;
	}

	@Override
	public void execute() {
		Logger.d("DeleteSessionHandler", "Handler execute:" + with);
		XMPPConnection connection = ConnectionManager.getInstance().getConnection();
		if (connection == null || connection.getUser() == null) {
			Logger.w("DeleteSessionHandler", "not connected, drop session delete:" + with);
			return;
		}
		// Sessions that were never stored fall back to the id derived from the name.
		SessionInfo session = SessionManager.getInstance().getAKSession(with);
		String sessionId = session != null ? session.getSessionId() : StringUtils2.getSessionByName(with.split("@")[0]);
		try {
			Akeychat.ChatSessionDeletePresence delete = Akeychat.ChatSessionDeletePresence.newBuilder()
					.setSessionId(sessionId).build();
			StandardExtensionElement ext = StandardExtensionElement.builder(SessionDeleteExtension.elementName,
					SessionDeleteExtension.namespace).setText(Base64Codec.encodeBytes(delete.toByteArray())).build();
			Presence presence = new Presence(Presence.Type.available);
			presence.setTo(connection.getUser().asBareJid());
			presence.addExtension(ext);
			connection.sendStanza(presence);
		} catch (Exception e) {
			Logger.w("DeleteSessionHandler", "send session delete failed:" + with);
			e.printStackTrace();
		}
	}
}
