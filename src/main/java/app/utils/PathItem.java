package app.utils;

import org.jivesoftware.smack.packet.Stanza;

/**
 * What a reliability timer carries: the key the stanza is kept under and the stanza.
 */
public class PathItem {

    private final String id;
    private final Stanza stanza;

    public PathItem(String id, Stanza stanza) {
        this.id = id;
        this.stanza = stanza;
    }

    public String getId() {
        return id;
    }

    public Stanza getStanza() {
        return stanza;
    }
}
