package ak.event;

/**
 * Something happened to the session with.
 */
public class SessionEvent {

    public String with;
}
