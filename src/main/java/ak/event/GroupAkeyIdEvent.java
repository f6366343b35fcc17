package ak.event;

/**
 * Asks to set akeyId as the id of the group groupId (its simple name).
 */
public class GroupAkeyIdEvent {

    public String groupId;
    public String akeyId;

    public GroupAkeyIdEvent(String groupId, String akeyId) {
        this.groupId = groupId;
        this.akeyId = akeyId;
    }
}
