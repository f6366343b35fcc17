package ak.event;

/**
 * The member userName of the group groupSimpleName was updated.
 */
public class GroupMemberUpdateEvent {

    public String userName;
    public String groupSimpleName;
}
