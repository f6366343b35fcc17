package app.smack;

import ak.codec.Base64Codec;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/**
 * Casts the user's vote: the chosen option indexes and a feedback text. The request fields go as a
 * JSON object in req; the reply carries a Base64-encoded Akeychat.MucVoteResponse as text.
 */
public class MucVoteIq extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String mucRoomName;
    private String voter;
    private long mucVoteId;
    private List<Integer> options;
    private String feedback;

    private Akeychat.MucVoteResponse response;

    /**
     * A set request addressed to the server domain.
     */
    public MucVoteIq(String mucRoomName, String voter, long mucVoteId, List<Integer> options, String feedback) {
        super("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#vote");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.mucRoomName = mucRoomName;
        this.voter = voter;
        this.mucVoteId = mucVoteId;
        this.options = options;
        this.feedback = feedback;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public MucVoteIq() {
        super("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#vote");
    }

    public Akeychat.MucVoteResponse getmResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("mucroomname", mucRoomName);
            req.put("voter", voter);
            req.put("mucvoteid", mucVoteId);
            req.put("options", options);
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
            response = Akeychat.MucVoteResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("MucVoteIq", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class MucVoteIqProvider extends IQProvider<MucVoteIq> {
        @Override
        public MucVoteIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucVoteIq iq = new MucVoteIq();
            boolean done = false;
            // Text events up to the closing mucvote tag are decoded; whitespace-only text is skipped.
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
