package app.smack;

import app.im.sdk.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the server to delete every stored message of the user. The reply echoes the element, and
 * its provider turns it into a ClearAllMsgStanza, which the caller takes as success.
 */
public class ClearAllMsgStanza extends IQ {
    private String jid;

    public ClearAllMsgStanza(String jid) {
        super("clearallmessage", "http://messenger.example/protocol/xmpp/iq/clearallmessage");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.jid = jid;
    }

    private ClearAllMsgStanza() {
        super("clearallmessage", "http://messenger.example/protocol/xmpp/iq/clearallmessage");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (null != jid) {
            xml.optElement("username", jid);
        }
        return xml;
    }

    public static class ClearAllMsgProvider extends IQProvider<ClearAllMsgStanza> {
        @Override
        public ClearAllMsgStanza parse(XmlPullParser parser, int initialDepth) throws Exception {
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                // nothing in the reply is read
            }
            return new ClearAllMsgStanza();
        }
    }
}
