package app.smack;

import ak.codec.Base64Codec;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * Invites members into a conference call on the media server. The request fields go as a JSON
 * object in req; the reply carries a Base64-encoded Akeychat.McuInviteResponse as text.
 */
public class McuInviteIq extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String callId;
    private String subject;
    private ArrayList<String> members;
    private Akeychat.McuType type;
    private ArrayList<String> realMembers;

    private Akeychat.McuInviteResponse response;

    /**
     * A set request addressed to the server domain.
     */
    public McuInviteIq(String callId, String subject, ArrayList<String> members, Akeychat.McuType type, ArrayList<String> realMembers) {
        super("mcuinvite", "http://messenger.example/protocol/xmpp/iq/mcuinvite");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.callId = callId;
        this.subject = subject;
        this.members = members;
        this.type = type;
        this.realMembers = realMembers;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public McuInviteIq() {
        super("mcuinvite", "http://messenger.example/protocol/xmpp/iq/mcuinvite");
    }

    public Akeychat.McuInviteResponse getmResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("callid", callId);
            req.put("subject", subject);
            req.put("members", members);
            if (null != type) {
                req.put("type", type.name());
            }
            req.put("realmembers", realMembers);
            xml.optElement("req", req.toJSONString());
        } else if (null != resultText) {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    /**
     * A text that does not decode leaves the earlier response in place.
     */
    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            response = Akeychat.McuInviteResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("McuInviteIq", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class McuInviteIqProvider extends IQProvider<McuInviteIq> {
        @Override
        public McuInviteIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            McuInviteIq iq = new McuInviteIq();
            boolean done = false;
            // Text events up to the closing mcuinvite tag are decoded; whitespace-only text is skipped.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    if (!parser.isWhitespace()) {
                        iq.parseResponse(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getDepth() == initialDepth) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
