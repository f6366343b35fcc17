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
 * Files messages into a classify directory. The request fields go as a JSON object in req; the
 * reply carries a Base64-encoded Akeychat.MiyunMessageDirectoryResetResponse as text.
 */
public class MiyunMessageDirectoryResetIQ extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private long directoryId;
    private List<Long> msgIds;

    private Akeychat.MiyunMessageDirectoryResetResponse response;

    /**
     * A set request addressed to the server domain.
     */
    public MiyunMessageDirectoryResetIQ(long directoryId, List<Long> msgIds) {
        super("miyunmessagedirectory", "http://messenger.example/protocol/xmpp/iq/miyunmessagedirectory#reset");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.directoryId = directoryId;
        this.msgIds = msgIds;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public MiyunMessageDirectoryResetIQ() {
        super("miyunmessagedirectory", "http://messenger.example/protocol/xmpp/iq/miyunmessagedirectory#reset");
    }

    public Akeychat.MiyunMessageDirectoryResetResponse getResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("directoryid", directoryId);
            req.put("msgids", msgIds);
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
            response = Akeychat.MiyunMessageDirectoryResetResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("MiyunMessageDirectoryResetIQ", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class MiyunMessageDirectoryResetIQProvider extends IQProvider<MiyunMessageDirectoryResetIQ> {
        @Override
        public MiyunMessageDirectoryResetIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MiyunMessageDirectoryResetIQ iq = new MiyunMessageDirectoryResetIQ();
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
