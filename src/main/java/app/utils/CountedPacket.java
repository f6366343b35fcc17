package app.utils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Stanza;

/**
 * A stanza kept for sending again until the server confirms it: priority is how many times it
 * may be sent again before it counts as failed.
 */
public class CountedPacket {

    private final int maxCount;
    private final Stanza packet;
    private int count;

    public CountedPacket(int maxCount, Stanza packet) {
        this.maxCount = maxCount;
        this.packet = packet;
    }

    public Stanza getPacket() {
        return packet;
    }

    /** True once it has been sent again as often as allowed. */
    public synchronized boolean isCountEnough() {
        return count >= maxCount;
    }

    /** Sends the stanza again and counts it. */
    public void sendStanza(XMPPConnection connection) {
        synchronized (this) {
            count++;
        }
        try {
            connection.sendStanza(packet);
        } catch (Exception e) {
            Logger.w("CountedPacket", "send again failed:" + e.getMessage());
        }
    }
}
