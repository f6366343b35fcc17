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
 * Deletes messages of a single-chat session by sequence number. The request fields go as a JSON
 * object in req; the reply carries a Base64-encoded Akeychat.ChatMessageDeleteResponse as text.
 */
public class DeleteSingleMsgStanza extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String sessionId;
    private List<Long> seqNos;

    private Akeychat.ChatMessageDeleteResponse response;

    /**
     * A set request addressed to the server domain.
     */
    public DeleteSingleMsgStanza(String sessionId, List<Long> seqNos) {
        super("singlechatmessage", "http://messenger.example/protocol/xmpp/iq/singlechatmessage#delete");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.sessionId = sessionId;
        this.seqNos = seqNos;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public DeleteSingleMsgStanza() {
        super("singlechatmessage", "http://messenger.example/protocol/xmpp/iq/singlechatmessage#delete");
    }

    public Akeychat.ChatMessageDeleteResponse getmDelSingleMsgResult() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("sessionid", sessionId);
            req.put("seqnos", seqNos);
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
            response = Akeychat.ChatMessageDeleteResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("DeleteSingleMsgStanza", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class DeleteSingleMsgStanzaProvider extends IQProvider<DeleteSingleMsgStanza> {
        @Override
        public DeleteSingleMsgStanza parse(XmlPullParser parser, int initialDepth) throws Exception {
            DeleteSingleMsgStanza iq = new DeleteSingleMsgStanza();
            boolean done = false;
            // Text events up to the closing singlechatmessage tag are decoded; whitespace-only text is skipped.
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
