/*
 * Sends a request to create a review in a multi-user chat room and carries back the server's
 * answer, using the mucreview element in the create namespace. The request constructor stores the
 * room name, subject and optional attachments, marks the IQ as set and addresses it to the
 * configured XMPP domain. Serialization turns these fields into a Base64-encoded protobuf request
 * inside req. Replies come through the nested provider, which fills an empty instance by passing
 * each non-whitespace text node to parseResponse until the closing mucreview tag. Afterward both
 * the raw text (getmResult) and the decoded response (getmResponse) are available.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;

public class MucReviewCreateIq extends IQ {
    private boolean hasRequest;
    private String mucRoomName;
    private String subject;
    private List<Akeychat.AttachmentInfo> attachments;

    public Akeychat.MucReviewCreateResponse getmResponse() {
        return response;
    }

    private Akeychat.MucReviewCreateResponse response;

    private String responseText;

    public MucReviewCreateIq(){
        super("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#create");
    }

    public MucReviewCreateIq(String mucRoomName, String subject, List<Akeychat.AttachmentInfo> attachments){
        super("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#create");
        this.mucRoomName = mucRoomName;
        this.subject = subject;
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
            Akeychat.MucReviewCreateRequest.Builder builder = Akeychat.MucReviewCreateRequest.newBuilder();

            builder.setMucroomname(this.mucRoomName);
            builder.setSubject(this.subject);
            // Attachments are optional: a null list adds nothing, so the request carries an empty
            // attachment list.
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

            // responseText is assigned before decoding, so getmResult can return the raw text even
            // if Base64 or protobuf parsing throws and only a stack trace is printed.
            responseText = parser.getText();
            response = Akeychat.MucReviewCreateResponse.parseFrom(Base64Codec.decode(responseText));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getmResult() {
        return responseText;
    }

    public static class MucReviewCreateProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            MucReviewCreateIq iq = new MucReviewCreateIq();
            boolean done = false;
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()){
                    iq.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG){
                    // The loop checks the element name only, not the namespace, and stops at the
                    // first closing mucreview tag.
                    if(parser.getName().equals("mucreview")){
                        done = true;
                    }
                }
            }


            return iq;
        }
    }
}
