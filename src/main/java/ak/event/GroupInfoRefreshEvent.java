package ak.event;

/**
 * The group information must be shown again. Carries nothing.
 */
public class GroupInfoRefreshEvent {
}
