package ak.event;

/**
 * Result of a request to join the group groupName (its simple name): "success" or the error text.
 */
public class JoinGroupResultEvent {

    public String result;
    public String groupName;
}
