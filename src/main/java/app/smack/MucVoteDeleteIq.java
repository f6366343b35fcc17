/*
 * Deletes a vote from a multi-user chat room. The two-argument constructor records the room name
 * and vote id and prepares a set IQ for the configured XMPP domain. Serialization sends them as a
 * Base64-encoded protobuf request in req, under mucvote with the delete namespace. The nested
 * provider turns the server's answer into a new instance, calling parseResponse for each
 * non-whitespace text node until the closing mucvote tag. parseResponse keeps the raw text and the
 * decoded delete response.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;

public class MucVoteDeleteIq extends IQ {
    /**
     * False for replies built by the provider, which then put responseText inside req when
     * serialized.
     */
    private boolean hasRequest;
    private String mucRoomName;

    public Akeychat.MucVoteDeleteResponse getmResponse() {
        return response;
    }
    public MucVoteDeleteIq(String mucRoomName, long mucVoteId) {
        super("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#delete");
        this.mucRoomName = mucRoomName;
        this.mucVoteId = mucVoteId;
        hasRequest = true;
        this.setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    private Akeychat.MucVoteDeleteResponse response;

    private String responseText;

    private long mucVoteId;

    public MucVoteDeleteIq(){
        super("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#delete");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // close the child element's opening tag
        xml.append(">");
        if (hasRequest) {
            Akeychat.MucVoteDeleteRequest.Builder builder = Akeychat.MucVoteDeleteRequest.newBuilder();

            builder.setMucroomname(this.mucRoomName);
            builder.setMucVoteId(this.mucVoteId);

            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        }else {
            xml.optElement("req",this.responseText);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {

            responseText = parser.getText();
            // Exceptions from decoding or parsing are printed, not thrown, so getmResponse can be
            // null after a reply that fails to decode.
            response = Akeychat.MucVoteDeleteResponse.parseFrom(Base64Codec.decode(responseText));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getmResult() {
        return responseText;
    }

    public static class MucVoteDeleteProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            MucVoteDeleteIq iq = new MucVoteDeleteIq();
            boolean done = false;
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()){
                    iq.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG){
                    // Ends on the first closing mucvote tag seen after the provider starts.
                    if(parser.getName().equals("mucvote")){
                        done = true;
                    }
                }
            }


            return iq;
        }
    }
}
