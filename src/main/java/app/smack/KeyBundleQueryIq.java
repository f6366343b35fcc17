package app.smack;

import ak.codec.Base64Codec;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Queries another user's public E2E key bundle. The request fields go as a JSON object in req; the
 * reply carries a Base64-encoded Akeychat.FriendE2EKeyBundleQueryResponse as text.
 */
public class KeyBundleQueryIq extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String userJid;

    private Akeychat.FriendE2EKeyBundleQueryResponse response;

    /**
     * A get request addressed to the server domain.
     */
    public KeyBundleQueryIq(String userJid) {
        super("friendkeybundle", "http://messenger.example/protocol/xmpp/iq/friendkeybundle");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.userJid = userJid;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public KeyBundleQueryIq() {
        super("friendkeybundle", "http://messenger.example/protocol/xmpp/iq/friendkeybundle");
    }

    public Akeychat.FriendE2EKeyBundleQueryResponse getProtoResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            // Only the user name part of the JID is sent.
            req.put("username", userJid.split("@")[0]);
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
            response = Akeychat.FriendE2EKeyBundleQueryResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("KeyBundleQueryIq", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class KeyBundleQueryIqProvider extends IQProvider<KeyBundleQueryIq> {
        @Override
        public KeyBundleQueryIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            KeyBundleQueryIq iq = new KeyBundleQueryIq();
            boolean done = false;
            // Text events up to the closing friendkeybundle tag are decoded; whitespace-only text is skipped.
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
