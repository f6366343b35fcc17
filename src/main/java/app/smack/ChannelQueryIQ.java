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
 * Looks channels up by inner id or by name. The request fields go as a JSON object in req; the
 * reply carries a Base64-encoded Akeychat.ChannelQueryResponse as text.
 */
public class ChannelQueryIQ extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String channelName;
    private Akeychat.ChannelQueryRequestType queryType;

    private Akeychat.ChannelQueryResponse response;

    /**
     * A get request addressed to the server domain.
     */
    public ChannelQueryIQ(String channelName, Akeychat.ChannelQueryRequestType queryType) {
        super("channelquery", "http://messenger.example/protocol/xmpp/iq/channelquery");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.channelName = channelName;
        this.queryType = queryType;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public ChannelQueryIQ() {
        super("channelquery", "http://messenger.example/protocol/xmpp/iq/channelquery");
    }

    public Akeychat.ChannelQueryResponse getmResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("channel", channelName);
            if (null != queryType) {
                req.put("querytype", queryType.name());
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
            response = Akeychat.ChannelQueryResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("ChannelQueryIQ", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class ChannelQueryIQProvider extends IQProvider<ChannelQueryIQ> {
        @Override
        public ChannelQueryIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            ChannelQueryIQ iq = new ChannelQueryIQ();
            boolean done = false;
            // Text events up to the closing channelquery tag are decoded; whitespace-only text is skipped.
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
