/*
 * Sends a set IQ that carries a caller-built UserPublicSetRequest, Base64-encoded as protobuf, to
 * the server domain, and decodes the UserPublicSetResponse from the Base64 reply. The instance
 * holds the request builder itself and builds it only when Smack serializes the stanza, so changes
 * made to the builder after construction still reach the wire. For incoming stanzas, the nested
 * provider passes each text node to parseResult, and getUserPublicSetResponse exposes the decoded
 * result.
 */
package app.smack;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UserPublicInfoIq extends IQ {

    private final static String TAG = UserPublicInfoIq.class.getSimpleName();

    boolean isRequest;

    /**
     * Null on parsed instances, which never read it.
     */
    private Akeychat.UserPublicSetRequest.Builder request;

    private String resultText;
    private Akeychat.UserPublicSetResponse response;

    /**
     * 构造请求
     */
    public UserPublicInfoIq(Akeychat.UserPublicSetRequest.Builder b) {
        super("userpublicinfo", "http://akey.im/protocol/xmpp/iq/userpublicinfo");
        isRequest = true;
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.request = b;
    }


    /**
     * 解析结果
     */
    public UserPublicInfoIq() {
        super("userpublicinfo", "http://akey.im/protocol/xmpp/iq/userpublicinfo");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening child-element tag so req is written as content.
        xml.append(">");
        if (isRequest) {
            // build() runs on each serialization, so the bytes reflect the builder's state at send
            // time.
            xml.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
        } else {
            xml.optElement("req", resultText);
        }

        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            // If Base64 or protobuf decoding fails, the log line is skipped, the trace is printed,
            // and response keeps its earlier value, which is null on a fresh instance.
            response = Akeychat.UserPublicSetResponse.parseFrom(Base64Codec.decode(resultText));
            Logger.i(TAG, "we get result:" + resultText
                    + " return_code :" + response.getResult().getReturnCode()
                    + ",ver_code:" + response.getVersioncode()
                    +" description:"+response.getResult().getDescription());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Akeychat.UserPublicSetResponse getUserPublicSetResponse(){
        return response;
    }

    /**
     * 解析类
     */
    public static class UserPublicInfoProvider extends IQProvider {

        public UserPublicInfoProvider() {
            super();
        }

        /**
         * Parses until the closing userpublicinfo tag.
         */
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Parse-only instance with isRequest false, so serializing it writes the raw reply
            // text.
            UserPublicInfoIq publicUpdate = new UserPublicInfoIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    publicUpdate.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("userpublicinfo")) {
                    done = true;
                }
            }
            return publicUpdate;
        }
    }
}
