package ak.event;

/**
 * The session with was removed.
 */
public class SessionRemovedEvent {

    public String with;
}
