package ak.event;

/**
 * The list of groups changed. Carries nothing.
 */
public class GroupsChangedEvent {
}
