package ak.event;

/**
 * Result of the join request tagged requestTime (also read as requestId) for the group groupName.
 */
public class GroupJoinResultEvent extends JoinGroupResultEvent {

    public long requestTime;
    public long requestId;

    public GroupJoinResultEvent(long requestTime, String result, String groupSimpleName) {
        this.requestTime = requestTime;
        this.requestId = requestTime;
        this.result = result;
        this.groupName = groupSimpleName;
    }
}
