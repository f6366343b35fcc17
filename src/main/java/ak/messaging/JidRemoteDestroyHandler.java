/*
 * Sends a jid_remote_destroy chat control message to the peer's remotedestroy address, with the
 * current user's own jid as the body. The peer jid is rewritten at execute time, and a failure is
 * only printed.
 */
package ak.messaging;

import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.utils.DateUtils;
import app.utils.Logger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;

public class JidRemoteDestroyHandler implements Executable {

	private final String logTag = getClass().getName();
	private final String withJid;
	private String myJid = null;

	EntityBareJid remoteJid;

	public JidRemoteDestroyHandler(String jid) {
		this.withJid = jid;
	}

	@Override
	public void execute() {
		Logger.d(logTag, "Handler execute");

		String[] jidSplit = withJid.split("@");
		String xmppRemoteDestroyJid = jidSplit[0]
				+ "@remotedestroy." + jidSplit[1];

		XMPPConnection connection = ConnectionManager.getInstance().getConnection();
		remoteJid = UserManager.getEntityJid(xmppRemoteDestroyJid);
		String timeStr = DateUtils.getCurDateStr();
		// The formatted time string and the numeric timestamp, as decimal text, are attached as
		// separate properties.
		long timestamp = DateUtils.getRightTime();
		myJid = UserManager.getInstance().getUserMe().getJID();
		Message mRemoteDestroyMsg;
		try {
			mRemoteDestroyMsg = new Message(remoteJid, Message.Type.chat);
			MessageManager.addProperty(mRemoteDestroyMsg,
					"message.prop.type", "message.prop.type.ctrl");
			MessageManager.addProperty(mRemoteDestroyMsg,
					"message.prop.time", timeStr);
			MessageManager.addProperty(mRemoteDestroyMsg,
					"message.prop.timestamp", timestamp + "");
			MessageManager.addProperty(mRemoteDestroyMsg,
					"message.prop.with", withJid);
			MessageManager.addProperty(mRemoteDestroyMsg,
					"message.prop.ctrl.msgtype",
					"jid_remote_destroy");
			mRemoteDestroyMsg.setBody(myJid);
			connection.sendStanza(mRemoteDestroyMsg);
			Logger.i(logTag, "send jid remote destroy");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
