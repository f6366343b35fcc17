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
 * Sends the user's feedback on a group review. The request fields go as a JSON object in req; the
 * reply carries a Base64-encoded Akeychat.MucReviewResponse as text.
 */
public class MucReviewIq extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String mucRoomName;
    private String reviewer;
    private long mucReviewId;
    private String feedback;

    private Akeychat.MucReviewResponse response;

    /**
     * A set request addressed to the server domain.
     */
    public MucReviewIq(String mucRoomName, String reviewer, long mucReviewId, String feedback) {
        super("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#review");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.mucRoomName = mucRoomName;
        this.reviewer = reviewer;
        this.mucReviewId = mucReviewId;
        this.feedback = feedback;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public MucReviewIq() {
        super("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#review");
    }

    public Akeychat.MucReviewResponse getmResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("mucroomname", mucRoomName);
            req.put("reviewer", reviewer);
            req.put("mucreviewid", mucReviewId);
            req.put("feedback", feedback);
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
            response = Akeychat.MucReviewResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("MucReviewIq", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class MucReviewIqProvider extends IQProvider<MucReviewIq> {
        @Override
        public MucReviewIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucReviewIq iq = new MucReviewIq();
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
