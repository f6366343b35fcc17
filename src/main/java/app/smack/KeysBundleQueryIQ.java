/*
 * Builds a get IQ named keysbundlequery, sent from the current user to the server domain, and
 * turns the reply into an E2EKeyBundleQueryResponse protobuf. The nested provider walks the
 * parser's events and hands each non-whitespace text event to parseResponse, which Base64-decodes
 * the text and parses it. Callers read the result through getProtoResponse. The provider builds
 * its instance with the same constructor that outgoing queries use, so that constructor runs when
 * a reply is parsed too.
 */
package app.smack;

import ak.codec.Base64Codec;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;

//auxiliary to query e2e keys bundle
public class KeysBundleQueryIQ extends IQ {
    /**
     * Set to true by the only constructor, so getIQChildElementBuilder skips the result branch for
     * every instance built here.
     */
    private boolean isRequest = false;
    /**
     * Raw Base64 text of the last text event. It is stored before decoding, so it stays set even
     * when decoding fails.
     */
    private String resultText;
    public Akeychat.E2EKeyBundleQueryResponse getProtoResponse() {
        return response;
    }

    /**
     * Null until a text event decodes successfully.
     */
    private Akeychat.E2EKeyBundleQueryResponse response;
    public KeysBundleQueryIQ() {
        super("keysbundlequery", "http://messenger.example/protocol/xmpp/iq/keysbundlequery");
        this.setType(Type.get);
        try {
            // If the domain fails stringprep, neither address is set. If only the user JID fails,
            // the recipient is already set but the sender is not.
            this.setTo(JidCreate.from(AppConfigManager.getInstance().getServer().getXmppDomain()));
            this.setFrom(JidCreate.from(UserManager.getInstance().getUserMe().getJID()));
        }catch (XmppStringprepException excep){
            excep.printStackTrace();
        }
        isRequest = true;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag, which the builder leaves open, so that nested
        // elements can follow.
        xml.append(">");
        if (!isRequest) {
            if (null != resultText) {
                xml.optElement("result", resultText);
            }
        }
        return xml;
    }

    /**
     * Any failure in decoding or parsing is logged and swallowed, so response keeps its earlier
     * value, which is null on the first call.
     */
    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.E2EKeyBundleQueryResponse.parseFrom(Base64Codec.decode(resultText));
        }catch(Exception excep){
            excep.printStackTrace();
            Logger.w("QueryChannelIQ", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class KeysBundleProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            // This constructor reads the server domain and the current user, so both managers must
            // be ready before a reply is parsed.
            KeysBundleQueryIQ iq = new KeysBundleQueryIQ();
            boolean done = false;
            while (!done) {
                // Non-whitespace text events are decoded until the closing keysbundlequery tag, and each success
                // replaces response.
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("keysbundlequery")) {
                    done = true;
                }
            }

            return iq;
        }

    }
}
