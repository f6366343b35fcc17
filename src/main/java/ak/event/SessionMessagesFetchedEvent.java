package ak.event;

/**
 * The messages of the session sessionId were fetched in advance.
 */
public class SessionMessagesFetchedEvent {

    public String sessionId;

    public SessionMessagesFetchedEvent(String sessionId) {
        this.sessionId = sessionId;
    }
}
