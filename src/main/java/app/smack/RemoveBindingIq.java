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
 * Removes the key device bound to a user. The request fields go as a JSON object in req; the reply
 * carries a Base64-encoded Akeychat.OpBaseResult as text.
 */
public class RemoveBindingIq extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String name;

    private Akeychat.OpBaseResult response;

    /**
     * A set request addressed to the server domain.
     */
    public RemoveBindingIq(String name) {
        super("askeydata", "http://messenger.example/protocol/xmpp/iq/askeydata#unbind");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.name = name;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public RemoveBindingIq() {
        super("askeydata", "http://messenger.example/protocol/xmpp/iq/askeydata#unbind");
    }

    public Akeychat.OpBaseResult getResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("username", name);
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
            response = Akeychat.OpBaseResult.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("RemoveBindingIq", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class RemoveBindingIqProvider extends IQProvider<RemoveBindingIq> {
        @Override
        public RemoveBindingIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            RemoveBindingIq iq = new RemoveBindingIq();
            boolean done = false;
            // Text events up to the closing askeydata tag are decoded; whitespace-only text is skipped.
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
