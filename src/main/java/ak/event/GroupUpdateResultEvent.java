package ak.event;

/**
 * Result of updating the group groupSimpleName on the server: "success" or the error text, read as
 * result and as jid.
 */
public class GroupUpdateResultEvent {

    public String result;
    public String jid;
    public String akeyId;
    public String groupSimpleName;

    public GroupUpdateResultEvent(String result, String akeyId, String groupSimpleName) {
        this.result = result;
        this.jid = result;
        this.akeyId = akeyId;
        this.groupSimpleName = groupSimpleName;
    }
}
