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
 * Closes a group review. The request fields go as a JSON object in req; the reply carries a
 * Base64-encoded Akeychat.MucReviewCloseResponse as text.
 */
public class MucReviewCloseIq extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String mucRoomName;
    private long mucReviewId;

    private Akeychat.MucReviewCloseResponse response;

    /**
     * A set request addressed to the server domain.
     */
    public MucReviewCloseIq(String mucRoomName, long mucReviewId) {
        super("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#close");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.mucRoomName = mucRoomName;
        this.mucReviewId = mucReviewId;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public MucReviewCloseIq() {
        super("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#close");
    }

    public Akeychat.MucReviewCloseResponse getmResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("mucroomname", mucRoomName);
            req.put("mucreviewid", mucReviewId);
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
            response = Akeychat.MucReviewCloseResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("MucReviewCloseIq", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class MucReviewCloseIqProvider extends IQProvider<MucReviewCloseIq> {
        @Override
        public MucReviewCloseIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucReviewCloseIq iq = new MucReviewCloseIq();
            boolean done = false;
            // Text events up to the closing mucreview tag are decoded; whitespace-only text is skipped.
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
