package ak.event;

/**
 * A change of the online status, e.g. "start_online" once the connection is up.
 */
public class OnlineStatusEvent extends TypedEvent {

    public OnlineStatusEvent(String eventType) {
        super(eventType);
    }
}
