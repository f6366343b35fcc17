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
 * Lists the reviews of a group. The request fields go as a JSON object in req; the reply carries a
 * Base64-encoded Akeychat.MucReviewInfoListResponse as text.
 */
public class MucReviewListIq extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String mucRoomName;

    private Akeychat.MucReviewInfoListResponse response;

    /**
     * A get request addressed to the server domain.
     */
    public MucReviewListIq(String mucRoomName) {
        super("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#list");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.mucRoomName = mucRoomName;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public MucReviewListIq() {
        super("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#list");
    }

    public Akeychat.MucReviewInfoListResponse getResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("mucroomname", mucRoomName);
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
            response = Akeychat.MucReviewInfoListResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("MucReviewListIq", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class MucReviewListIqProvider extends IQProvider<MucReviewListIq> {
        @Override
        public MucReviewListIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucReviewListIq iq = new MucReviewListIq();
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
