/*
 * Requests creation of a license order over XMPP and reads the server's reply. The three-argument
 * constructor records order type, pay type and count, and marks the IQ as a get. Serialization
 * packs these into a protobuf LicenseOrderCreateRequest, Base64-encoded inside a req element. The
 * provider builds an empty instance and passes text events inside the reply to parseResponse.
 * parseResponse keeps the raw text and decodes it into the LicenseOrderCreateResponse returned by
 * getmResponse.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import ak.codec.Base64Codec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class LicenseOrderIQ extends IQ{


    private final String logTag = LicenseOrderIQ.class.getSimpleName();
    private boolean isRequest;

    private Akeychat.OrderType orderType;
    private Akeychat.PayType payType;
    /**
     * Quantity copied straight into the protobuf count field.
     */
    private long count;

    private Akeychat.LicenseOrderCreateResponse response;

    /**
     * Raw text of the last reply text event. It is written back as the result element when a
     * non-request instance is serialized.
     */
    private String payText;

    public LicenseOrderIQ() {
        super("licensepay", "http://akey.im/protocol/xmpp/iq/licenseorder");
    }


    public LicenseOrderIQ(Akeychat.OrderType mOrderType, Akeychat.PayType mPayType, long sum ){
        super("licensepay", "http://akey.im/protocol/xmpp/iq/licenseorder");
        isRequest = true;
        this.orderType = mOrderType;
        this.payType = mPayType;
        this.count = sum;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }



    public static class LicenseOrderProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            LicenseOrderIQ iq = new LicenseOrderIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                // Whitespace text is not filtered here, so whitespace between elements also
                // reaches parseResponse, where the failed decode is caught.
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResponse(parser);
                }else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("licensepay")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (isRequest) {
            Akeychat.LicenseOrderCreateRequest.Builder builder = Akeychat.LicenseOrderCreateRequest.newBuilder();
            builder.setOrderType(orderType);
            builder.setPayType(payType);
            builder.setCount(count);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        }else{
            xml.optElement("result", payText );
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            // payText is assigned before decoding, so it changes even when decoding then fails and
            // response keeps its previous value.
            payText = parser.getText();
            response =Akeychat.LicenseOrderCreateResponse.parseFrom(Base64Codec.decode(payText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Akeychat.LicenseOrderCreateResponse getmResponse() {
        return response;
    }
}
