/*
 * Sends a read-receipt control stanza to the peer for each given unstable-chat message ID, queuing
 * it as an offline message when there is no connected connection.
 */
package ak.messaging;

import app.im.module.ChatMessage;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import app.utils.DateUtils;
import app.utils.Logger;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;

public class UnstableMessageReadReceiptsHandler implements Executable {

    private ArrayList<String> messageIds;
    private String with;
    private XMPPConnection connection;
    EntityBareJid  jid;
    public UnstableMessageReadReceiptsHandler(String with,ArrayList<String> messageIds) {
        this.messageIds = messageIds;
        this.with = with;
        // The peer's entity JID is resolved once here and reused for every receipt.
        jid = UserManager.getEntityJid(with);
    }

    @Override
    public void execute() {
        Logger.d("UnstableMessageReadReceiptsHandler", "Handler execute");
        // The date is read once, so all receipts in one run carry the same time.
        String curDate = DateUtils.getCurDateStr();
        connection = ConnectionManager.getInstance().getConnection();
        // A null list throws here, outside the try; an exception for one ID is only printed and
        // the loop goes on.
        for (String messageId: messageIds){
            try {
                Message stanza = new Message(jid, Message.Type.chat);
                MessageManager.addProperty(stanza, "message.prop.id", messageId);
                MessageManager.addProperty(stanza, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(stanza, "message.prop.time", curDate);
                MessageManager.addProperty(stanza, "message.prop.with", with);
                MessageManager.addProperty(stanza, "message.prop.ctrl.msgtype", "read_receipts");

                // The device property names the sending device of the stored message, or
                // unknow-device when the ID is not found.
                ChatMessage message = UnStableChatManager.getIntance().getUnstableMessageByUniqueID(messageId);
                if (message!=null){
                    MessageManager.addProperty(stanza, "message.prop.with_divice", message.getFromHD());
                } else {
                    MessageManager.addProperty(stanza, "message.prop.with_divice", "unknow-device");
                }
                // The body repeats the message ID.
                stanza.setBody(messageId);

                // Without a connected connection the receipt is queued as an offline message
                if (connection == null || !connection.isConnected()) {
                    MessageReliabilityWorker.getInstance().addOFFLineMessage(stanza);
                } else {
                    connection.sendStanza(stanza);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
