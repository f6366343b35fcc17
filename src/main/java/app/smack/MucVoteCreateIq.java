/*
 * Creates a vote in a multi-user chat room and holds the server's reply, using the mucvote element
 * in the create namespace. The full constructor captures the room name, subject, option texts, the
 * maximum number of options a user may pick and optional attachments. It also makes the IQ a set
 * addressed to the configured XMPP domain. Serialization copies these fields into a protobuf
 * request and Base64-encodes it into req. The nested provider later fills a blank instance through
 * parseResponse from each non-whitespace text node, up to the closing mucvote tag.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;

public class MucVoteCreateIq extends IQ {
    private boolean hasRequest;
    private String mucRoomName;
    private String subject;

    private boolean success;

    private List<String> options;
    /**
     * Stays 1 for instances built by the provider; the full constructor overwrites it with the
     * caller's value.
     */
    private int maxOptionCount = 1;

    public Akeychat.MucVoteCreateResponse getmResponse() {
        return response;
    }

    private Akeychat.MucVoteCreateResponse response;

    private String responseText;

    public boolean isSuccess() {
        return success;
    }

    private List<Akeychat.AttachmentInfo> attachments;
    public MucVoteCreateIq(){
        super("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#create");
    }

    public MucVoteCreateIq(String mucRoomName, String subject, List<String> options, int maxOptionCount, List<Akeychat.AttachmentInfo> attachments){
        super("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#create");
        this.mucRoomName = mucRoomName;
        this.subject = subject;
        this.options = options;
        this.maxOptionCount = maxOptionCount;
        this.attachments = attachments;
        this.hasRequest = true;
        this.setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // close the child element's opening tag
        xml.append(">");
        if (hasRequest) {
            Akeychat.MucVoteCreateRequest.Builder builder = Akeychat.MucVoteCreateRequest.newBuilder();

            builder.setMucroomname(this.mucRoomName);
            builder.setSubject(this.subject);
            // Unlike attachments, options has no null check, so the full constructor needs a
            // non-null option list for serialization to succeed.
            builder.addAllOptionList(this.options);
            builder.setMaxUserOptionCount(this.maxOptionCount);
            if (attachments !=null){
                builder.addAllAttachmentList(attachments);
            }

            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        }else {
            xml.optElement("req",this.responseText);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {

            responseText = parser.getText();
            // responseText is stored first, so getmResult returns the raw Base64 text even when
            // decoding fails and response stays null.
            response = Akeychat.MucVoteCreateResponse.parseFrom(Base64Codec.decode(responseText));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getmResult() {
        return responseText;
    }

    public static class MucVoteCreateProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            MucVoteCreateIq iq = new MucVoteCreateIq();
            boolean done = false;
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()){
                    iq.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG){
                    if(parser.getName().equals("mucvote")){
                        // Stops at the first closing mucvote tag; the provider does not check the
                        // namespace.
                        done = true;
                    }
                }
            }


            return iq;
        }
    }
}
