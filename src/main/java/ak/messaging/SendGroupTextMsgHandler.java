package ak.messaging;

import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.utils.DateUtils;
import app.utils.Logger;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Sends one text-like ChatMessage of a group chat as a groupchat stanza to the group's room,
 * encrypting the body with the group key when security is not "plain". After the stanza is handed
 * to the room, the listener gets the message with status "inprogress"; a group that cannot be
 * found, or failed encryption, gives status "error".
 */
public class SendGroupTextMsgHandler extends BaseSendMsgHandler implements Executable {

    private final ChatMessage message;
    private final SentResultListener listener;
    private final Group group;

    /**
     * @param msg      ChatMessage to be send using Message.
     * @param waitForConnection passed on to the base handler.
     * @param listener sent result listener.
     * @param groupJid the group's room JID, e.g. "g1@conference.host".
     */
    public SendGroupTextMsgHandler(ChatMessage msg, boolean waitForConnection, SentResultListener listener, String groupJid) {
        super(waitForConnection);
        message = msg;
        this.listener = listener;
        group = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(groupJid));
    }

    @Override
    protected AKeyManager.AttachEncryptInfo getKeyInfo() {
        // There is no attachment key for this handler.
        return null;
    }

    @Override
    public void execute() {
        Logger.i("SendGroupTextMsgHandler", "Handler execute:" + message.getWith());
        MultiUserChat muc = group == null ? null : group.getMuc();
        if (muc == null) {
            Logger.w("SendGroupTextMsgHandler", "group or muc is null:" + message.getWith());
            message.setStatus("error");
            listener.onSentResult(message, null);
            return;
        }
        Message stanza = new Message();
        try {
            stanza.setType(Message.Type.groupchat);
            MessageManager.addProperty(stanza, "message.prop.id", message.getUniqueId());
            String time = message.getTime();
            MessageManager.addProperty(stanza, "message.prop.time", TextUtils.isEmpty(time) ? DateUtils.getDate(Long.parseLong(message.getTimestamp())) : time);
            MessageManager.addProperty(stanza, "message.prop.timestamp", message.getTimestamp());
            MessageManager.addProperty(stanza, "message.prop.chattype", "group");
            MessageManager.addProperty(stanza, "message.prop.destroy", message.getDestroy());
            MessageManager.addProperty(stanza, "message.prop.attention", message.getmAttention());
            MessageManager.addProperty(stanza, "message.prop.with", message.getWith());
            if (message.getmBeAtJidsList() != null) {
                MessageManager.addProperty(stanza, "message.prop.at", message.getmBeAtJidsList().toString());
            }
            String uid = null;
            String src = null;
            String body = null;
            byte[] head = null;
            String type = null;
            String refHead = null;
            if (message.getAttachment() != null) {
                uid = message.getAttachment().getRefUid();
                src = message.getAttachment().getRefSrc();
                body = message.getAttachment().getRefBody();
                head = message.getAttachment().getRefMsgHead();
                type = message.getAttachment().getRefMsgType();
            }
            if (!"plain".equals(message.getSecurity())) {
                // The quoted body and head are encrypted together with the content: [0] the body,
                // then the optional quoted body and the optional quoted head.
                String[] bodySrc = AKeyManager.getInstance().encryptGroupText(group, message.getContent(), body, head);
                if (bodySrc == null) {
                    Logger.w("SendGroupTextMsgHandler", "get illegal encrypted data cancel send");
                    message.setStatus("error");
                    listener.onSentResult(message, null);
                    return;
                }
                stanza.setBody(bodySrc[0]);
                body = bodySrc.length > 1 ? bodySrc[1] : null;
                refHead = bodySrc.length > 2 ? bodySrc[2] : null;
                MessageManager.addProperty(stanza, "message.prop.security", message.getSecurity());
                MessageManager.addProperty(stanza, "message.prop.encryptVer", 1L);
                String akeyType = message.getAKeyType();
                // An empty key type is sent as "akey.sw".
                MessageManager.addProperty(stanza, "message.prop.akey", TextUtils.isEmpty(akeyType) ? "akey.sw" : akeyType);
            } else {
                MessageManager.addProperty(stanza, "message.prop.security", "plain");
                stanza.setBody(message.getContent());
            }
            // Ref properties go out only when uid, src and body are all non-empty.
            if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(src) && !TextUtils.isEmpty(body)) {
                MessageManager.addProperty(stanza, "message.prop.ref_uid", uid);
                MessageManager.addProperty(stanza, "message.prop.ref_src", src);
                MessageManager.addProperty(stanza, "message.prop.ref_body", body);
                MessageManager.addProperty(stanza, "message.prop.ref_original_msg_type", type);
            }
            if (!TextUtils.isEmpty(refHead)) {
                MessageManager.addProperty(stanza, "message.prop.ref_original_msg_head", refHead);
            }
            // The resource of the full JID names the sending device.
            String fullJid = ConnectionManager.getInstance().getConnection().getUser().toString();
            if (fullJid.contains("/")) {
                MessageManager.addProperty(stanza, "message.prop.source_device", fullJid.split("/")[1]);
            }
            MessageManager.addProperty(stanza, "message.prop.im.msgtype", message.getType());
            // Non-text types are sent as control messages, with the type repeated as the ctrl
            // msgtype.
            if (!"text".equals(message.getType())) {
                MessageManager.addProperty(stanza, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(stanza, "message.prop.ctrl.msgtype", message.getType());
            } else {
                MessageManager.addProperty(stanza, "message.prop.type", "message.prop.type.chat");
            }
            stanza.setStanzaId(message.getUniqueId());
            stanza.setTo(message.getWith());
            muc.sendMessage(stanza);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("SendGroupTextMsgHandler", "send group message failure id is:" + message.getUniqueId());
            if (stanza.getTo() == null) {
                // The stanza was not fully built, so it cannot be sent later.
                message.setStatus("error");
                listener.onSentResult(message, null);
                return;
            }
            MessageReliabilityWorker.getInstance().addOFFLineMessage(stanza);
            return;
        }
        message.setStatus("inprogress");
        listener.onSentResult(message, null);
    }
}
