package ak.event;

/**
 * Outcome of a group avatar upload: status "success" or "failed" for the group groupName (its
 * simple name).
 */
public class GroupStatusEvent extends GroupAvatarUpdatedEvent {

    public String status;
    public String groupName;
}
