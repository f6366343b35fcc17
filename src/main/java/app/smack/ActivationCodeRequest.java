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
 * Queries the activation codes matching a code. The request fields go as a JSON object in req; the
 * reply carries a Base64-encoded Akeychat.ActivationCodeQueryResponse as text.
 */
public class ActivationCodeRequest extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String code;

    private Akeychat.ActivationCodeQueryResponse response;

    /**
     * A get request addressed to the server domain.
     */
    public ActivationCodeRequest(String code) {
        super("activationcode", "http://messenger.example/protocol/xmpp/iq/activationcode#query");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.code = code;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public ActivationCodeRequest() {
        super("activationcode", "http://messenger.example/protocol/xmpp/iq/activationcode#query");
    }

    public Akeychat.ActivationCodeQueryResponse getmResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("code", code);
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
            response = Akeychat.ActivationCodeQueryResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("ActivationCodeRequest", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class ActivationCodeRequestProvider extends IQProvider<ActivationCodeRequest> {
        @Override
        public ActivationCodeRequest parse(XmlPullParser parser, int initialDepth) throws Exception {
            ActivationCodeRequest iq = new ActivationCodeRequest();
            boolean done = false;
            // Text events up to the closing activationcode tag are decoded; whitespace-only text is skipped.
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
