package ak.event;

/**
 * Asks to query the user jid, who is not a contact.
 */
public class StrangerQueryEvent {

    public String jid;

    public StrangerQueryEvent(String jid) {
        this.jid = jid;
    }
}
