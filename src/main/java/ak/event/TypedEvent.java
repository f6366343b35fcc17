package ak.event;

/**
 * An event told apart by its type name mEventType.
 */
public class TypedEvent {

    private String mEventType;

    public TypedEvent(String eventType) {
        this.mEventType = eventType;
    }

    public String getmEventType() {
        return mEventType;
    }
}
