package ak.event;

/**
 * The owner of the group groupSimpleName replied to the join request of requester.
 */
public class GroupOwnerReplyEvent {

    public String groupSimpleName;
    public String requester;
    public String reply;

    public GroupOwnerReplyEvent(String groupSimpleName, String requester, String reply) {
        this.groupSimpleName = groupSimpleName;
        this.requester = requester;
        this.reply = reply;
    }
}
