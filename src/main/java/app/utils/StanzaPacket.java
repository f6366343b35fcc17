/*
 * Wraps a Smack stanza with a priority by passing both to CountedPacket.
 */
package app.utils;

import org.jivesoftware.smack.packet.Stanza;

public class StanzaPacket extends CountedPacket {
    public StanzaPacket(int priority,Stanza st){
        super(priority,st);
    }
}
