package ak.event;

/**
 * Result of inviting members to a group: "success" or the failure, and the hint to show.
 */
public class InviteResultEvent {

    public String result;
    public String hint;
}
