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
 * Lists the cloud-storage classify directories; an empty name lists all. The request fields go as
 * a JSON object in req; the reply carries a Base64-encoded Akeychat.MiyunDirectoryQueryResponse as
 * text.
 */
public class MiyunDirectoryQueryIQ extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String name;

    private Akeychat.MiyunDirectoryQueryResponse response;

    /**
     * A get request addressed to the server domain.
     */
    public MiyunDirectoryQueryIQ(String name) {
        super("miyundirectory", "http://messenger.example/protocol/xmpp/iq/miyundirectory#query");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.name = name;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public MiyunDirectoryQueryIQ() {
        super("miyundirectory", "http://messenger.example/protocol/xmpp/iq/miyundirectory#query");
    }

    public Akeychat.MiyunDirectoryQueryResponse getResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("name", name);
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
            response = Akeychat.MiyunDirectoryQueryResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("MiyunDirectoryQueryIQ", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class MiyunDirectoryQueryIQProvider extends IQProvider<MiyunDirectoryQueryIQ> {
        @Override
        public MiyunDirectoryQueryIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MiyunDirectoryQueryIQ iq = new MiyunDirectoryQueryIQ();
            boolean done = false;
            // Text events up to the closing miyundirectory tag are decoded; whitespace-only text is skipped.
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
