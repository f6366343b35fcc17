/*
 * Sends a get IQ to the server domain inviting a peer to a call of a given VoIPType. It carries a
 * VoipInviteRequest as Base64 protobuf with the peer jid, the type and a session id generated at
 * construction. The sender address is built from the configured username. The session id can be
 * read back through getCurrentCallId. Replies go through the nested provider, which decodes each
 * text node into a VoipInviteResponse for getmResponse.
 */
package app.smack;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class VoipInviteIq extends IQ {

    private final String TAG = "VoIPInviteRequestExtension";

    boolean isRequest = false;

    private Akeychat.VoIPType type;
    private String peerJid;
    private String sessionId;
    /**
     * Null until a reply decodes successfully.
     */
    private Akeychat.VoipInviteResponse response;

    public String getCurrentCallId() {
        return sessionId;
    }

    /**
     * 构造请求
     */
    public VoipInviteIq(String peerJid, Akeychat.VoIPType type) {
        super("voipinviterequest", "http://akey.im/protocol/xmpp/iq/voipinviterequest");
        isRequest = true;
        this.peerJid = peerJid;
        this.type = type;
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()));

        // sessionId is still null at this point in a new object, so each request instance takes
        // the current epoch milliseconds, as decimal text, as its id.
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = "" + System.currentTimeMillis();
        }

    }

    /**
     * 解析对象
     */
    public VoipInviteIq() {
        super("voipinviterequest", "http://akey.im/protocol/xmpp/iq/voipinviterequest");
        isRequest = false;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.VoipInviteRequest.Builder builder = Akeychat.VoipInviteRequest.newBuilder();
            // Only request instances reach this branch. On parsed instances, peerJid, sessionId
            // and type are null.
            builder.setPeerJid(peerJid);
            builder.setVoipSessionId(sessionId);
            builder.setType(type);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            // A parsed instance writes back the raw Base64 reply, and the element is omitted while
            // the text is null.
            xml.optElement("result", resultText);
        }
        return xml;
    }

    /**
     * Set only by parseResult, and holds the raw Base64 reply.
     */
    private String resultText;

    public Akeychat.VoipInviteResponse getmResponse() {
        return response;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            // A Base64 or protobuf decoding failure prints the trace and leaves response at its
            // earlier value.
            response = Akeychat.VoipInviteResponse.parseFrom(Base64Codec.decode(resultText));
            Logger.i(TAG, "we get voip invite request result:" + response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析类
     */
    public static class VoipInviteProvider extends IQProvider {

        public VoipInviteProvider() {
            super();
        }

        /**
         * Parses until the closing voipinviterequest tag.
         */
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Parse-only instance: isRequest is false and no session id is generated.
            VoipInviteIq request = new VoipInviteIq();
            boolean done = false;

            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    request.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("voipinviterequest")) {
                    done = true;
                }
            }
            return request;
        }
    }
}
