package ak.event;

/**
 * Posted after a session was deleted; jid is the session's jid.
 */
public class DeleteSessionEvent {

    public String jid;
}
