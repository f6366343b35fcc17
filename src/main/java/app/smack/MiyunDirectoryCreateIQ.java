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
 * Creates a cloud-storage classify directory. The request fields go as a JSON object in req; the
 * reply carries a Base64-encoded Akeychat.MiyunDirectoryCreateResponse as text.
 */
public class MiyunDirectoryCreateIQ extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String name;
    private long parentDirectoryId;

    private Akeychat.MiyunDirectoryCreateResponse response;

    /**
     * A set request addressed to the server domain.
     */
    public MiyunDirectoryCreateIQ(String name, long parentDirectoryId) {
        super("miyundirectory", "http://messenger.example/protocol/xmpp/iq/miyundirectory#create");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.name = name;
        this.parentDirectoryId = parentDirectoryId;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public MiyunDirectoryCreateIQ() {
        super("miyundirectory", "http://messenger.example/protocol/xmpp/iq/miyundirectory#create");
    }

    public Akeychat.MiyunDirectoryCreateResponse getResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("name", name);
            req.put("parentdirectoryid", parentDirectoryId);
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
            response = Akeychat.MiyunDirectoryCreateResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("MiyunDirectoryCreateIQ", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class MiyunDirectoryCreateIQProvider extends IQProvider<MiyunDirectoryCreateIQ> {
        @Override
        public MiyunDirectoryCreateIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MiyunDirectoryCreateIQ iq = new MiyunDirectoryCreateIQ();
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
