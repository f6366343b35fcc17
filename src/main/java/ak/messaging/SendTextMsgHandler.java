/*
 * Builds and sends one chat message as an XMPP stanza, encrypting the text for recipients that
 * support it. execute resolves the recipient JID, calls the base handler's waitConnected, adds the
 * message properties, sets a plain or encrypted body, adds quote fields, then sends.
 * SentResultListener gets status error when the stanza could not be built or encrypted, or
 * inprogress once sendStanza returns; a stanza that fails after its recipient is set goes to
 * MessageReliabilityWorker as an offline message instead.
 */
package ak.messaging;

import app.im.module.ChatMessage;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.Logger;

import android.text.TextUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;

public class SendTextMsgHandler extends BaseSendMsgHandler implements Executable
{

    private final ChatMessage message;
    private final SentResultListener listener;

    /**
     * This connection is fetched before waitConnected and used for sending; the source device is
     * read from a connection fetched again later.
     */
    private XMPPConnection connection;
    BareJid toJid;

    /**
     * @param msg ChatMessage to be send using Message.
     * @param waitForConnection passed on to the base handler.
     * @param listener sent result listener.
     */
    public SendTextMsgHandler(ChatMessage msg, boolean waitForConnection, SentResultListener listener)
    {
        super(waitForConnection);
        message = msg;
        this.listener = listener;
    }

    /**
     * Returns null: this handler has no attachment encryption info.
     */
    @Override
    protected AKeyManager.AttachEncryptInfo getKeyInfo()
    {
        return null;
    }

    @Override
    public void execute()
    {
        Logger.i("SendTextMsgHandler","Handler execute:"+message.getWith());
        String with = message.getWith();

        connection = ConnectionManager.getInstance().getConnection();
        // Assistant chats go to the customer-service domain of the contact, so a@host becomes
        // customerservice.host; the with property carries this rewritten value.
        if (AKeyChatUtils.isAKeyAssistant(with)) {
            with = "customerservice."+message.getWith().split("@")[1];
            toJid = UserManager.getDomainJid(with);
        } else {
            toJid = UserManager.getEntityJid(with);
        }
        waitConnected();

        Message stanza = new Message();
        try {

            // Any security other than plain, null included, takes the encrypted path.
            boolean isEncr = !"plain".equals(message.getSecurity());

            stanza.setType(Message.Type.chat);
            MessageManager.addProperty(stanza, "message.prop.id", message.getUniqueId());
            String time = message.getTime();
            // A missing time is rebuilt from the timestamp; a non-numeric timestamp throws
            // NumberFormatException, which the catch turns into status error since no recipient is
            // set yet.
            MessageManager.addProperty(stanza, "message.prop.time", TextUtils.isEmpty(time) ? DateUtils.getDate(Long.parseLong(message.getTimestamp())) : time);
            MessageManager.addProperty(stanza, "message.prop.timestamp", message.getTimestamp());
            MessageManager.addProperty(stanza, "message.prop.chattype", message.getChatType());
            MessageManager.addProperty(stanza, "message.prop.destroy", message.getDestroy());
            MessageManager.addProperty(stanza, "message.prop.with", with);
            String uid = null;
            String src = null;
            String body = null;
            byte[] head = null;
            String type = null;
            String refHead = null;
            // Quote fields are read only in single chats with an attachment; unstable chats add
            // the owner and the active session ID instead.
            if ("single".equals(message.getChatType()))
            {
                if(message.getAttachment() != null)
                {
                    uid = message.getAttachment().getRefUid();
                    src = message.getAttachment().getRefSrc();
                    body = message.getAttachment().getRefBody();
                    head = message.getAttachment().getRefMsgHead();
                    type = message.getAttachment().getRefMsgType();
                }
            }
            else if ("unstable".equals(message.getChatType())) {
                MessageManager.addProperty(stanza, "message.prop.unstablechatowner", message.getUnStableChatOwner());
                MessageManager.addProperty(stanza, "message.prop.unstable.sessionid",
                       UnStableChatManager.getIntance().getmActiveUnstableChatID());
            }
            if (isEncr) {
                User toUser;
                // The recipient is the current user when chatting with oneself, otherwise a
                // contact; a null contact throws and ends as status error.
                if (UserManager.getInstance().isUserMebyJID(message.getWith())) {
                    toUser = UserManager.getInstance().getUserMe();
                } else {
                    toUser = UserManager.getInstance().getUserIncontacters(message.getWith());
                }
                MessageManager.addProperty(stanza, "message.prop.security", message.getSecurity());
                String appver = toUser.getAppVer();
                // Recipients with no app version, and the assistant, get plain text: the security
                // property is added again as plain and the content is sent unencrypted.
                if (appver==null || AKeyChatUtils.isAKeyAssistant(message.getWith())) {
                    Logger.i("SendTextMsgHandler","send encr message to old app ver "+appver+" user");
                    MessageManager.addProperty(stanza, "message.prop.security", "plain");
                    stanza.setBody(message.getContent());
                } else {
                    MessageManager.addProperty(stanza, "message.prop.akey", AKeyManager.getInstance().getWorkingAKey().getType());
                    MessageManager.addProperty(stanza, "message.prop.encryptVer", 1L);
                    String body_src[] = null;
                    // Content, quoted body and quote head are encrypted together; index 0 is the
                    // new body, 1 the encrypted quote body and 2 the quote head, and shorter
                    // arrays clear the missing parts.
                    body_src = AKeyManager.getInstance().encryptSingleText(toUser, message.getContent(), body, head);
                    // A null result stops the send and reports status error without queuing
                    // anything.
                    if (body_src == null) {
                        Logger.w("SendTextMsgHandler","get illegal encrypted data cancel send");
                        message.setStatus("error");
                        listener.onSentResult(message, null);
                        return;
                    }
                    stanza.setBody(body_src[0]);
                    if (body_src.length > 1) {
                        body = body_src[1];
                    } else {
                        body = null;
                    }
                    if (body_src.length > 2) {
                        refHead = body_src[2];
                    } else {
                        refHead = null;
                    }
                }

            } else {
                MessageManager.addProperty(stanza, "message.prop.security", "plain");
                stanza.setBody(message.getContent());
                if (TextUtils.isEmpty(body)) {
                    body = null;
                    src = null;
                    uid = null;
                }
            }
            // Quote properties need all of uid, src and body; refHead is set only on the encrypted
            // path.
            if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(src) && !TextUtils.isEmpty(body)) {
                MessageManager.addProperty(stanza, "message.prop.ref_uid", uid);
                MessageManager.addProperty(stanza, "message.prop.ref_src", src);
                MessageManager.addProperty(stanza, "message.prop.ref_body", body);
                MessageManager.addProperty(stanza, "message.prop.ref_original_msg_type", type);
            }
            if (!TextUtils.isEmpty(refHead)) {
                MessageManager.addProperty(stanza, "message.prop.ref_original_msg_head", refHead);
            }
            String fullJid = ConnectionManager.getInstance().getConnection().getUser().toString();
            // The resource part of the full JID names the source device, e.g. u1@host/phone gives
            // phone; a JID with no slash adds no such property.
            if(fullJid.contains("/")){
                String[] result = fullJid.split("/");
                String sourceDevice = result[1];
                MessageManager.addProperty(stanza, "message.prop.source_device", sourceDevice);
            }
            MessageManager.addProperty(stanza, "message.prop.im.msgtype", message.getType());
            // Non-text types go as control messages whose ctrl msgtype repeats the message type;
            // text goes as a normal chat message.
            if (!"text".equals(message.getType())) {
                MessageManager.addProperty(stanza, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(stanza, "message.prop.ctrl.msgtype", message.getType());
            } else {
                MessageManager.addProperty(stanza, "message.prop.type", "message.prop.type.chat");
            }

            // The recipient is set last, so a null To in the catch means building failed before
            // this point.
            stanza.setStanzaId(message.getUniqueId());
            stanza.setTo(toJid);
            connection.sendStanza(stanza);
            Logger.d("SendTextMsgHandler", "end mSendMsg the getTime is " + message.getTime());

        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("SendTextMsgHandler","send message failure id is:"+message.getUniqueId());
            //we need add this message in offline message
            if (stanza.getTo() == null) {
                // The stanza was not fully built, so it cannot be sent later.
                message.setStatus("error");
                listener.onSentResult(message, null);
                return;
            }
            // The stanza was complete, so the failed send is left to the offline queue; the
            // listener is not called on this path.
            MessageReliabilityWorker.getInstance().addOFFLineMessage(stanza);
            return;
        }
        message.setStatus("inprogress");
        listener.onSentResult(message, null);
    }
}
