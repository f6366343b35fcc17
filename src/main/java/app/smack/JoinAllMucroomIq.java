package app.smack;

import app.im.sdk.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the server to join the user to every group the user belongs to. Success is a plain result
 * reply, so no provider is needed.
 */
public class JoinAllMucroomIq extends IQ {
    public JoinAllMucroomIq() {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#joinall");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.setEmptyElement();
        return xml;
    }
}
