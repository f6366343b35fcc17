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
 * Pages through the articles of one channel. The request fields go as a JSON object in req; the
 * reply carries a Base64-encoded Akeychat.ChannelArticleHistoryQueryResponse as text.
 */
public class ChannelArticleHistoryIQ extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private String innerId;
    private long index;
    private long length;

    private Akeychat.ChannelArticleHistoryQueryResponse response;

    /**
     * A get request addressed to the server domain.
     */
    public ChannelArticleHistoryIQ(String innerId, long index, long length) {
        super("channelarticlehistory", "http://messenger.example/protocol/xmpp/iq/channelarticlehistory");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.innerId = innerId;
        this.index = index;
        this.length = length;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public ChannelArticleHistoryIQ() {
        super("channelarticlehistory", "http://messenger.example/protocol/xmpp/iq/channelarticlehistory");
    }

    public Akeychat.ChannelArticleHistoryQueryResponse getmResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("innerid", innerId);
            req.put("index", index);
            req.put("len", length);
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
            response = Akeychat.ChannelArticleHistoryQueryResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("ChannelArticleHistoryIQ", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class ChannelArticleHistoryIQProvider extends IQProvider<ChannelArticleHistoryIQ> {
        @Override
        public ChannelArticleHistoryIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            ChannelArticleHistoryIQ iq = new ChannelArticleHistoryIQ();
            boolean done = false;
            // Text events up to the closing channelarticlehistory tag are decoded; whitespace-only text is skipped.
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
