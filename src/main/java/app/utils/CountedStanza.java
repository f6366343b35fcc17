package app.utils;

import org.jivesoftware.smack.packet.Presence;

/**
 * A presence kept for sending again until the server confirms it (see CountedPacket).
 */
public class CountedStanza extends CountedPacket {

    public CountedStanza(int priority, Presence presence) {
        super(priority, presence);
    }
}
