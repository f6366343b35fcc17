package ak.event;

/**
 * Posted when a contact was added; jid is the contact's jid.
 */
public class ContacterEvent {

    public String jid;
}
