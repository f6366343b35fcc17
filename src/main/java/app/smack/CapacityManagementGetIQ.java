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
 * Pages through the stored attachment messages of one chat for capacity management. The request
 * fields go as a JSON object in req; the reply carries a Base64-encoded
 * Akeychat.CapacityManagementGetResponse as text.
 */
public class CapacityManagementGetIQ extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String with;
    private String chatType;
    private int previousSize;
    private int currentSize;
    private String fileType;
    private Akeychat.ResultSortType sortType;

    private Akeychat.CapacityManagementGetResponse response;

    /**
     * A get request addressed to the server domain.
     */
    public CapacityManagementGetIQ(String with, String chatType, int previousSize, int currentSize, String fileType, Akeychat.ResultSortType sortType) {
        super("capacitymanagement", "http://messenger.example/protocol/xmpp/iq/capacitymanagement");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.with = with;
        this.chatType = chatType;
        this.previousSize = previousSize;
        this.currentSize = currentSize;
        this.fileType = fileType;
        this.sortType = sortType;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public CapacityManagementGetIQ() {
        super("capacitymanagement", "http://messenger.example/protocol/xmpp/iq/capacitymanagement");
    }

    public Akeychat.CapacityManagementGetResponse getResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("with", with);
            req.put("chattype", chatType);
            req.put("index", previousSize);
            req.put("len", currentSize);
            req.put("filetype", fileType);
            // The sort type goes by its enum name; null leaves it out.
            if (null != sortType) {
                req.put("sorttype", sortType.name());
            }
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
            response = Akeychat.CapacityManagementGetResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("CapacityManagementGetIQ", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class CapacityManagementGetIQProvider extends IQProvider<CapacityManagementGetIQ> {
        @Override
        public CapacityManagementGetIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            CapacityManagementGetIQ iq = new CapacityManagementGetIQ();
            boolean done = false;
            // Text events up to the closing capacitymanagement tag are decoded; whitespace-only text is skipped.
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
