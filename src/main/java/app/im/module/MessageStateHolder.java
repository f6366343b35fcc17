package app.im.module;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

import ak.messaging.MessageReliabilityWorker;

/**
 * Interceptor of outgoing stanzas: every message and presence sent is handed to the reliability
 * worker, which keeps it until the server's receipt arrives and sends it again otherwise. A stanza
 * sent again passes here again and only re-arms its timer.
 */
public class MessageStateHolder implements StanzaListener {

    @Override
    public void processStanza(Stanza stanza) {
        if (stanza instanceof Message) {
            MessageReliabilityWorker.getInstance().addMessageForReliability((Message) stanza);
        } else if (stanza instanceof Presence) {
            MessageReliabilityWorker.getInstance().addPresenceForReliability((Presence) stanza);
        }
    }
}
