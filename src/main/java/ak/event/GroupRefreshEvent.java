package ak.event;

/**
 * The group groupSimpleName must be shown again.
 */
public class GroupRefreshEvent {

    public String groupSimpleName;
}
