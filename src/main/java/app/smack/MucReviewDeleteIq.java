/*
 * Asks the server to delete one review from a multi-user chat room, identified by room name and
 * numeric review id, using the mucreview element in the delete namespace. The two-argument
 * constructor prepares an outgoing set IQ for the configured XMPP domain. Serialization wraps a
 * Base64-encoded protobuf request in req. The nested provider parses the server's reply into a
 * fresh instance, passing every non-whitespace text event to parseResponse until it reaches the
 * closing mucreview tag. parseResponse stores both the raw text and the decoded protobuf response.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;

public class MucReviewDeleteIq extends IQ {
    /**
     * Separates outgoing requests, built with the room and id, from replies built by the provider.
     * Replies leave this false and serialize responseText instead.
     */
    private boolean hasRequest;
    private String mucRoomName;
    private long mucReviewId;

    public Akeychat.MucReviewDeleteResponse getmResponse() {
        return response;
    }

    private Akeychat.MucReviewDeleteResponse response;

    private String responseText;

    public MucReviewDeleteIq(){
        super("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#delete");
    }

    public MucReviewDeleteIq(String mucRoomName, long mucReviewId) {
        super("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#delete");
        this.mucRoomName = mucRoomName;
        this.mucReviewId = mucReviewId;
        hasRequest = true;
        this.setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // close the child element's opening tag
        xml.append(">");
        if (hasRequest) {
            Akeychat.MucReviewDeleteRequest.Builder builder = Akeychat.MucReviewDeleteRequest.newBuilder();

            builder.setMucroomname(this.mucRoomName);
            builder.setMucReviewId(this.mucReviewId);

            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        }else {
            xml.optElement("req",this.responseText);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {

            responseText = parser.getText();
            // Any decode or parse exception is printed and swallowed, so getmResponse may return
            // null while getmResult still holds the text.
            response = Akeychat.MucReviewDeleteResponse.parseFrom(Base64Codec.decode(responseText));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getmResult() {
        return responseText;
    }

    public static class MucReviewDeleteProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            MucReviewDeleteIq iq = new MucReviewDeleteIq();
            boolean done = false;
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()){
                    iq.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG){
                    if(parser.getName().equals("mucreview")){
                        done = true;
                    }
                }
            }


            return iq;
        }
    }
}
