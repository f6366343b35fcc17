/*
 * Builds a control stanza asking the server to destroy a group room remotely, sends it on the
 * current connection, then marks that room's local messages with the status "on_destroy". The
 * room's local name goes in a JSON body, and the stanza id is derived from the finished message.
 * If any step throws, the built stanza is handed to MessageReliabilityWorker's offline queue
 * instead.
 */
package ak.messaging;

import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.utils.DateUtils;
import app.utils.StringUtils2;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class RoomRemoteDestroyHandler implements Executable {

    /**
     * Full room JID: the whole value feeds the with property and the session update, while only
     * its part before '@' goes into the body.
     */
    private final String groupJid;
    private final String className = this.getClass().getName();

    public RoomRemoteDestroyHandler(String groupJid) {
        this.groupJid = groupJid;
    }

    @Override
    public void execute() {
        String date = DateUtils.getCurDateStr();
        long time = DateUtils.getRightTime();
        JSONObject sendInfo = new JSONObject();
        Message jmessage = new Message();
        jmessage.setType(Message.Type.groupchat);
        try {
            MessageManager.addProperty(jmessage, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(jmessage, "message.prop.time", date);
            MessageManager.addProperty(jmessage, "message.prop.timestamp", "" + time);
            MessageManager.addProperty(jmessage, "message.prop.with", groupJid);
            MessageManager.addProperty(jmessage, "message.prop.ctrl.msgtype", "room_remote_destroy");
            // This later setType replaces the groupchat type set above, so the stanza leaves as a
            // chat message to the service address, not to the room.
            jmessage.setType(Message.Type.chat);
            String sendTo = "gremotedestroy.";
            ServerConfig server = AppConfigManager.getInstance().getServer();
            // Without a server config the destination stays the bare prefix "gremotedestroy." with
            // no domain appended.
            if (server != null) {
                sendTo += server.getXmppDomain();
            }
            jmessage.setTo(sendTo);
            XMPPConnection current = ConnectionManager.getInstance().getConnection();
            if (null != current) {
                jmessage.setFrom(current.getUser());
            }
            String targetGroup = groupJid.split("@")[0];
            sendInfo.clear();
            sendInfo.put("mucroom", targetGroup);
            jmessage.setBody(sendInfo.toString());
            // The id is generated from the message after body and properties are set, so this must
            // stay after setBody; the same id becomes the stanza id and the message.prop.id
            // property.
            String uniqueID = StringUtils2.genCtrlMessageUniqueId(jmessage);
            jmessage.setStanzaId(uniqueID);
            MessageManager.addProperty(jmessage, "message.prop.id", uniqueID);
            ConnectionManager.getInstance().getConnection().sendStanza(jmessage);
            // SendGroupFileMsgHandler.handleRemoteDestroy looks for this "on_destroy" status to
            // stop file sends still in flight for the room.
            MessageManager.getInstance().updateMessagesBySession(groupJid, "on_destroy");
        } catch (Exception e) {
            e.printStackTrace();
            // A null connection at the send line also ends up here, so the stanza is queued even
            // when it was never sent.
            MessageReliabilityWorker.getInstance().addOFFLineMessage(jmessage);
        }
    }
}
