package ak.event;

/**
 * Posted when the user is no longer in the group groupSimpleName. eventType: 2 when the group was
 * destroyed, 1 or 3 when the user was kicked out or left (1 when its messages were refreshed).
 */
public class ContactsRefreshEvent extends GroupStateEvent {

    public ContactsRefreshEvent(String groupSimpleName, int eventType) {
        super(groupSimpleName, eventType);
    }
}
