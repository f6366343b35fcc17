package ak.event;

/**
 * operator changed the permissions of target in the group groupSimpleName.
 */
public class GroupMemberPermissionEvent {

    public String groupSimpleName;
    public String operator;
    public String target;
}
