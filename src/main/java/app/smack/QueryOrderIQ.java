/*
 * Sends a QueryOrderRequest and decodes the reply into a QueryOrderResponse, read through
 * getmResponse. The one-argument constructor marks a request addressed to the server domain. The
 * no-argument constructor serves the nested provider, which passes every text event, whitespace
 * included, to parseResponse until the closing queryorder tag. Each event that decodes replaces
 * the stored response.
 */
package app.smack;

import ak.codec.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;

//auxiliary to query order
public class QueryOrderIQ extends IQ {
    private final String logTag = QueryOrderIQ.class.getSimpleName();
    private boolean isRequest = false;
    private String resultText;
    public Akeychat.QueryOrderResponse getmResponse() {
        return response;
    }

    private Akeychat.QueryOrderResponse response;
    /**
     * Sets only the recipient, so no sender address is assigned by this class.
     */
    public QueryOrderIQ(String mucRoomName) {
        super("queryorder", "http://messenger.example/protocol/xmpp/iq/queryorder");
        this.isRequest = true;
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /**
     * Leaves isRequest false, so the element it writes carries the result text instead of a
     * request.
     */
    public QueryOrderIQ() {
        super("queryorder", "http://messenger.example/protocol/xmpp/iq/queryorder");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (isRequest) {
            // No fields are set on the builder before it is built and encoded.
            Akeychat.QueryOrderRequest.Builder req = Akeychat.QueryOrderRequest.newBuilder();
            xml.optElement("req", Base64Codec.encodeBytes(req.build().toByteArray()));
        } else {
            // optElement writes nothing while resultText is null, so an instance without reply
            // text gets an empty child.
            xml.optElement("result", resultText);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            // A failed decode is printed and leaves the earlier response in place, but resultText
            // is already overwritten.
            response = Akeychat.QueryOrderResponse.parseFrom(Base64Codec.decode(resultText));
        }catch(Exception excep){
            excep.printStackTrace();
        }
    }

    public static class QueryOrderProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            QueryOrderIQ iq = new QueryOrderIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("queryorder")) {
                    done = true;
                }
            }

            return iq;
        }

    }
}
