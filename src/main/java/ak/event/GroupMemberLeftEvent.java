package ak.event;

/**
 * Posted when a member quit or was kicked out of a group: the member's name and the group's
 * simple name.
 */
public class GroupMemberLeftEvent extends GroupMemberKickedEvent {

    public GroupMemberLeftEvent(String name, String groupSimpleName) {
        super(name, groupSimpleName);
    }
}
