package ak.event;

/**
 * Result of the owner's action on the join request of src to the group with: "success", the error
 * text, or null when no reply came.
 */
public class JoinRequestReplyEvent extends OperationResultEvent {

    public String with;
    public String src;
    public String action;

    public JoinRequestReplyEvent(String with, String src, String action, String result) {
        super(result);
        this.with = with;
        this.src = src;
        this.action = action;
    }
}
