/*
 * Builds and parses a session message fetch, sent as a Smack IQ under the sessionmessage element.
 * The request constructor marks the packet as an outgoing get addressed to the configured XMPP
 * domain. When the packet is serialized, the session id, starting sequence number and length go
 * into a protobuf request, which is Base64-encoded inside a req element. On the way back, the
 * nested provider creates an empty instance and feeds each non-whitespace text node to
 * parseResponse. parseResponse Base64-decodes that text into the protobuf response read through
 * getmResponse, and the provider stops at the closing sessionmessage tag.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;

public class ChatSessionMessageGetIq extends IQ {
    /**
     * Only the request constructor sets this. It decides whether serialization emits the encoded
     * request or the fixed result text.
     */
    private boolean hasRequest;
    private String sessionId;

    public Akeychat.ChatSessionMessageGetResponse getmResponse() {
        return response;
    }

    private Akeychat.ChatSessionMessageGetResponse response;
    private long messageSeqNo;
    private long len;
    private String responseText;

    public ChatSessionMessageGetIq(){
        super("sessionmessage", "http://messenger.example/protocol/xmpp/iq/sessionmessage");
    }

    public ChatSessionMessageGetIq(String sessionId, long messageSeqNo, long len){
        super("sessionmessage", "http://messenger.example/protocol/xmpp/iq/sessionmessage");
        this.hasRequest = true;
        this.sessionId = sessionId;
        this.messageSeqNo = messageSeqNo;
        this.len = len;
        this.setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // close the child element's opening tag
        xml.append(">");
        if (hasRequest) {
            Akeychat.ChatSessionMessageGetRequest.Builder builder = Akeychat.ChatSessionMessageGetRequest.newBuilder();

            builder.setSessionId(this.sessionId);
            builder.setMessageSeqNo(this.messageSeqNo);
            builder.setLen(this.len);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        }else {
            xml.optElement("result","pull some messages ");
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {

            responseText = parser.getText();
            // Decode and parse failures are caught and printed rather than thrown, so response
            // stays null, or keeps a value decoded from an earlier text node.
            response = Akeychat.ChatSessionMessageGetResponse.parseFrom(Base64Codec.decode(responseText));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static class ChatSessionMessageGetProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            ChatSessionMessageGetIq iq = new ChatSessionMessageGetIq();
            boolean done = false;
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()){
                    iq.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG){
                    if(parser.getName().equals("sessionmessage")){
                        done = true;
                    }
                }
            }


            return iq;
        }
    }
}
