package app.smack;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.Jid;

/**
 * Accepts the reply to a CreateGroupIq: the stanza must carry the request's id and come either
 * from the server (no from, or a domain-only address) or from the new room itself.
 */
public class CreateGroupFilter implements StanzaFilter {
    private final String stanzaId;
    private final String groupName;

    public CreateGroupFilter(String stanzaId, String groupName) {
        this.stanzaId = stanzaId;
        this.groupName = groupName;
    }

    @Override
    public boolean accept(Stanza stanza) {
        if (stanzaId == null || !stanzaId.equals(stanza.getStanzaId())) {
            return false;
        }
        Jid from = stanza.getFrom();
        if (from == null || from.isDomainBareJid()) {
            return true;
        }
        return from.asBareJid().toString().equalsIgnoreCase(groupName);
    }
}
