package ak.event;

/**
 * A change of state of the group mGroupSimpleName, of type mEventType.
 */
public class GroupStateEvent {

    private int mEventType;
    private String mGroupSimpleName;

    public GroupStateEvent(String groupSimpleName, int eventType) {
        this.mGroupSimpleName = groupSimpleName;
        this.mEventType = eventType;
    }

    public int getmEventType() {
        return mEventType;
    }

    public String getmGroupSimpleName() {
        return mGroupSimpleName;
    }
}
