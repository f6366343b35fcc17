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
 * Queries the used and maximum file-store capacity. The request fields go as a JSON object in req;
 * the reply carries a Base64-encoded Akeychat.GetSeaweedfsCapacityResponse as text.
 */
public class SeaweedCapacityRequest extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String sessionId;

    private Akeychat.GetSeaweedfsCapacityResponse response;

    /**
     * A get request addressed to the server domain.
     */
    public SeaweedCapacityRequest(String sessionId) {
        super("seaweedfscapacity", "http://messenger.example/protocol/xmpp/iq/seaweedfscapacity");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.sessionId = sessionId;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public SeaweedCapacityRequest() {
        super("seaweedfscapacity", "http://messenger.example/protocol/xmpp/iq/seaweedfscapacity");
    }

    public Akeychat.GetSeaweedfsCapacityResponse getmResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("sessionid", sessionId);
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
            response = Akeychat.GetSeaweedfsCapacityResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("SeaweedCapacityRequest", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class SeaweedCapacityRequestProvider extends IQProvider<SeaweedCapacityRequest> {
        @Override
        public SeaweedCapacityRequest parse(XmlPullParser parser, int initialDepth) throws Exception {
            SeaweedCapacityRequest iq = new SeaweedCapacityRequest();
            boolean done = false;
            // Text events up to the closing seaweedfscapacity tag are decoded; whitespace-only text is skipped.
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
