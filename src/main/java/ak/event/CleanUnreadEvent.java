package ak.event;

/**
 * Asks to clear the unread count of the session sessionId.
 */
public class CleanUnreadEvent {

    public String sessionId;

    public CleanUnreadEvent(String sessionId) {
        this.sessionId = sessionId;
    }
}
