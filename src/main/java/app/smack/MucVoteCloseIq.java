/*
 * Closes a vote in a multi-user chat room, sending the room name and vote id as a Base64-encoded
 * protobuf request inside req, under the mucvote element in the close namespace. Only the
 * two-argument constructor sets hasRequest, the set type and the destination XMPP domain, so only
 * those instances serialize a request. Replies go through the nested provider, which creates an
 * instance with the no-argument constructor. It lets parseResponse decode each non-whitespace text
 * node into the close response, and returns once it sees the closing mucvote tag.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;

public class MucVoteCloseIq extends IQ {
    private boolean hasRequest;
    private String mucRoomName;

    public Akeychat.MucVoteCloseResponse getmResponse() {
        return response;
    }
    public MucVoteCloseIq(String mucRoomName, long mucVoteId) {
        super("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#close");
        this.mucRoomName = mucRoomName;
        this.mucVoteId = mucVoteId;
        hasRequest = true;
        this.setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    private Akeychat.MucVoteCloseResponse response;

    private String responseText;

    /**
     * This field is declared after the constructor that assigns it. Declaration order makes no
     * difference, because Java gives fields their defaults before any constructor body runs.
     */
    private long mucVoteId;

    public MucVoteCloseIq(){
        super("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#close");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // close the child element's opening tag
        xml.append(">");
        if (hasRequest) {
            Akeychat.MucVoteCloseRequest.Builder builder = Akeychat.MucVoteCloseRequest.newBuilder();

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
            // On failure the exception is printed and response stays null, while responseText
            // already holds the raw text.
            response = Akeychat.MucVoteCloseResponse.parseFrom(Base64Codec.decode(responseText));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getmResult() {
        return responseText;
    }

    public static class MucVoteCloseProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            MucVoteCloseIq iq = new MucVoteCloseIq();
            boolean done = false;
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()){
                    iq.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG){
                    if(parser.getName().equals("mucvote")){
                        done = true;
                    }
                }
            }


            return iq;
        }
    }
}
