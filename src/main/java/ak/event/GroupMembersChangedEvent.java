package ak.event;

/**
 * The members of the group groupSimpleName changed.
 */
public class GroupMembersChangedEvent {

    public String groupSimpleName;

    public GroupMembersChangedEvent(String groupSimpleName) {
        this.groupSimpleName = groupSimpleName;
    }
}
