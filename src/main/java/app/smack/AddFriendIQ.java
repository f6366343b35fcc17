/*
 * Builds and reads the XMPP IQ exchange that adds a contact. The one-argument constructor makes an
 * outgoing set request. Its child element carries a Base64-encoded protobuf AddFriendRequest. The
 * nested provider builds an empty instance with the no-argument constructor and scans the reply.
 * It hands each non-whitespace text node to parseResult, which decodes an AddFriendResponse and
 * keeps its result. isSuccess reads that stored result, so it stays false until some text node has
 * decoded.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.codec.Base64Codec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 添加联系人处理
 */
public class AddFriendIQ extends IQ{

    private final String logTag = "AddFriendExtension";

    /**
     * Chooses which child element serialization writes: the req payload when true, the stored
     * result otherwise.
     */
    private boolean isRequest = false;

    private String username ;

    private Akeychat.OpBaseResult result;




    public AddFriendIQ() {
        super("addfriend", "http://akey.im/protocol/xmpp/iq/addfriend");
    }


    public AddFriendIQ(String mAsimID) {
        super("addfriend", "http://akey.im/protocol/xmpp/iq/addfriend");
        isRequest = true;
        username = mAsimID;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The sender JID is derived from the configured username, and the request is addressed to
        // the server domain.
        setFrom(StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()));
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening child tag before nested elements are appended.
        xml.append(">");
        // 添加联系人请求
        if(isRequest){
            Akeychat.AddFriendRequest.Builder builder = Akeychat.AddFriendRequest.newBuilder();
            builder.setUsername(username);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        }else{
            xml.optElement("result", result );
        }
        return xml;
    }



    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            // Any decode or parse failure is caught and printed, and result keeps its previous
            // value, so a reply that never decodes leaves isSuccess false.
            Akeychat.AddFriendResponse response = Akeychat.AddFriendResponse.parseFrom(Base64Codec.decode(parser.getText()));
            result = response.getResult();
            Logger.i(logTag, "we get add friend request result:" + result+",des:"+result.getDescription());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSuccess(){
        // Return code 0 counts as success, and a null result (nothing decoded) counts as failure.
        return null != result && result.getReturnCode() == 0;
    }

    public static class AddFriendProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            AddFriendIQ iq = new AddFriendIQ();
            boolean done = false;
            // Loops until the closing addfriend tag. Each text node overwrites result, so the last
            // one that decodes wins.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    iq.parseResult(parser);
                }else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("addfriend")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }
}
