/*
 * Requests the status of a range of messages in a chat session and holds the decoded reply, as a
 * Smack IQ under the sessionmessagestatus element. The request constructor sets type get, the
 * target XMPP domain, the session id and the first and last sequence numbers. Serialization packs
 * these into a protobuf request and Base64-encodes it inside req. The nested provider builds an
 * empty instance and hands each non-whitespace text event to parseResponse, which keeps the raw
 * text, decodes it into the protobuf response and logs it. The provider ends at the closing
 * sessionmessagestatus tag.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

public class ChatSessionMessageStatusGetIq extends IQ {
    private String sessionId;

    public Akeychat.ChatSessionMessageStatusGetResponse getmResponse() {
        return response;
    }

    private Akeychat.ChatSessionMessageStatusGetResponse response;

    public ChatSessionMessageStatusGetIq(){
        super("sessionmessagestatus", "http://messenger.example/protocol/xmpp/iq/sessionmessagestatus");
    }

    /**
     * True only for instances built by the three-argument constructor; replies built by the
     * provider leave it false.
     */
    private boolean hasRequest;
    private long firstMessageSeqNo;
    private long lastMessageSeqNo;
    private String responseText;

    public ChatSessionMessageStatusGetIq(String sessionId, long firstMessageSeqNo, long lastMessageSeqNo){
        super("sessionmessagestatus", "http://messenger.example/protocol/xmpp/iq/sessionmessagestatus");
        this.hasRequest = true;
        this.sessionId = sessionId;
        this.firstMessageSeqNo = firstMessageSeqNo;
        this.lastMessageSeqNo = lastMessageSeqNo;
        this.setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // close the child element's opening tag
        xml.append(">");
        if (hasRequest) {
            Akeychat.ChatSessionMessageStatusGetRequest.Builder builder = Akeychat.ChatSessionMessageStatusGetRequest.newBuilder();

            builder.setSessionId(this.sessionId);
            builder.setFirstMessageSeqNo(this.firstMessageSeqNo);
            builder.setLastMessageSeqNo(this.lastMessageSeqNo);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        }else {
            // A parsed reply serializes its raw Base64 text under result instead of building a
            // request.
            xml.optElement("result",responseText);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {

            responseText = parser.getText();
            // The raw text is stored before decoding, so responseText is set even when Base64 or
            // protobuf parsing fails and the exception is only printed.
            response = Akeychat.ChatSessionMessageStatusGetResponse.parseFrom(Base64Codec.decode(responseText));
            Logger.i("PullSessionMessageStatus","we get result:" + responseText);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static class ChatSessionMessageStatusGetProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            ChatSessionMessageStatusGetIq iq = new ChatSessionMessageStatusGetIq();
            boolean done = false;
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()){
                    iq.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG){
                    if(parser.getName().equals("sessionmessagestatus")){
                        done = true;
                    }
                }
            }


            return iq;
        }
    }
}
