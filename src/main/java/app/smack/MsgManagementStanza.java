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
 * Pages through the stored messages of one session. The request fields go as a JSON object in req;
 * the reply carries a Base64-encoded Akeychat.MessageManagementGetResponse as text.
 */
public class MsgManagementStanza extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String sessionId;
    private int startIndex;
    private int maxCount;
    private int sortType;
    private String msgIdList;

    private Akeychat.MessageManagementGetResponse response;

    /**
     * A get request addressed to the server domain.
     */
    public MsgManagementStanza(String sessionId, int startIndex, int maxCount, int sortType, String msgIdList) {
        super("messagemanagement", "http://messenger.example/protocol/xmpp/iq/messagemanagement");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.sessionId = sessionId;
        this.startIndex = startIndex;
        this.maxCount = maxCount;
        this.sortType = sortType;
        this.msgIdList = msgIdList;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public MsgManagementStanza() {
        super("messagemanagement", "http://messenger.example/protocol/xmpp/iq/messagemanagement");
    }

    public Akeychat.MessageManagementGetResponse getmMsgMgmtResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("sessionid", sessionId);
            req.put("index", startIndex);
            req.put("len", maxCount);
            req.put("sorttype", sortType);
            req.put("msgids", msgIdList);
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
            response = Akeychat.MessageManagementGetResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("MsgManagementStanza", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class MsgManagementStanzaProvider extends IQProvider<MsgManagementStanza> {
        @Override
        public MsgManagementStanza parse(XmlPullParser parser, int initialDepth) throws Exception {
            MsgManagementStanza iq = new MsgManagementStanza();
            boolean done = false;
            // Text events up to the closing messagemanagement tag are decoded; whitespace-only text is skipped.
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
