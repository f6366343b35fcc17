/*
 * Sends the server domain a get IQ carrying a Base64 protobuf VoipReadyRequest that names a peer,
 * a call type and a session id. The caller supplies the session id, and the code passes it through
 * unchanged. The reply is not decoded: the nested provider hands each text node to parseResult,
 * which keeps only the raw text and logs it.
 */
package app.smack;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;
import app.utils.StringUtils2;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 通知服务器，呼叫类型、sessionId、自己已经准备好进行音视频传输了
 */
public class VoipReadyIq extends IQ {
    private final String TAG = "VoIPReadyRequestExtension";

    private String peerJid;

    private Akeychat.VoIPType type;
    /**
     * Taken from the caller and sent unchanged, with no check for empty or null.
     */
    private String sessionId;

    boolean isRequest = false;

    /**
     * 构造请求
     */
    public VoipReadyIq(String peerJid, Akeychat.VoIPType type, String sessionId) {
        super("voipreadyrequest", "http://akey.im/protocol/xmpp/iq/voipreadyrequest");
        isRequest = true;
        this.peerJid = peerJid;
        this.sessionId = sessionId;
        this.type = type;
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The from address is derived from the configured username.
        this.setFrom(StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()));

    }

    /**
     * 解析对象
     */
    public VoipReadyIq() {
        super("voipreadyrequest", "http://akey.im/protocol/xmpp/iq/voipreadyrequest");
        isRequest = false;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening child-element tag so req or result follows as content.
        xml.append(">");
        if (isRequest) {
            Akeychat.VoipReadyRequest.Builder builder = Akeychat.VoipReadyRequest.newBuilder();
            builder.setPeerJid(peerJid);
            builder.setVoipSessionId(sessionId);
            builder.setType(type);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            // A parsed instance writes the raw reply text, and the element is omitted while that
            // text is null.
            xml.optElement("result", resultText);
        }
        return xml;
    }

    /**
     * The only field filled on parsed instances. No accessor exposes it, so it appears only in the
     * log and when the instance is serialized.
     */
    private String resultText;

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            // getText returns the current text event's content, and each later text node
            // overwrites the earlier one.
            resultText = parser.getText();
            Logger.i(TAG, "we get voip invite request result:" + resultText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析类
     */
    public static class VoipReadyProvider extends IQProvider {

        public VoipReadyProvider() {
            super();
        }

        /**
         * Parses until the closing voipreadyrequest tag.
         */
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Parse-only instance with isRequest false, so serializing it takes the result branch.
            VoipReadyIq iq = new VoipReadyIq();
            boolean done = false;

            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("voipreadyrequest")) {
                    done = true;
                }
            }

            return iq;
        }
    }
}
