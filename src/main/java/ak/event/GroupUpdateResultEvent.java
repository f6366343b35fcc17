package ak.event;

/**
 * Result of updating the group groupSimpleName on the server: result is "success" or the error
 * text.
 */
public class GroupUpdateResultEvent {

    public String result;
    public String akeyId;
    public String groupSimpleName;

    public GroupUpdateResultEvent(String result, String akeyId, String groupSimpleName) {
        this.result = result;
        this.akeyId = akeyId;
        this.groupSimpleName = groupSimpleName;
    }
}
