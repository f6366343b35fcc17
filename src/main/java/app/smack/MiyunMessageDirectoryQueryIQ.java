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
 * Pages through the messages filed in one classify directory. The request fields go as a JSON
 * object in req; the reply carries a Base64-encoded Akeychat.MiyunMessageDirectoryQueryResponse as
 * text.
 */
public class MiyunMessageDirectoryQueryIQ extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private long directoryId;
    private int previousSize;
    private int currentSize;

    private Akeychat.MiyunMessageDirectoryQueryResponse response;

    /**
     * A get request addressed to the server domain.
     */
    public MiyunMessageDirectoryQueryIQ(long directoryId, int previousSize, int currentSize) {
        super("miyunmessagedirectory", "http://messenger.example/protocol/xmpp/iq/miyunmessagedirectory#query");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.directoryId = directoryId;
        this.previousSize = previousSize;
        this.currentSize = currentSize;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public MiyunMessageDirectoryQueryIQ() {
        super("miyunmessagedirectory", "http://messenger.example/protocol/xmpp/iq/miyunmessagedirectory#query");
    }

    public Akeychat.MiyunMessageDirectoryQueryResponse getResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("directoryid", directoryId);
            req.put("index", previousSize);
            req.put("len", currentSize);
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
            response = Akeychat.MiyunMessageDirectoryQueryResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("MiyunMessageDirectoryQueryIQ", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class MiyunMessageDirectoryQueryIQProvider extends IQProvider<MiyunMessageDirectoryQueryIQ> {
        @Override
        public MiyunMessageDirectoryQueryIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MiyunMessageDirectoryQueryIQ iq = new MiyunMessageDirectoryQueryIQ();
            boolean done = false;
            // Text events up to the closing miyunmessagedirectory tag are decoded; whitespace-only text is skipped.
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
