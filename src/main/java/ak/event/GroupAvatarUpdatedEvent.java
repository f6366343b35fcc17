package ak.event;

/**
 * A group avatar upload ended. Carries nothing; see GroupStatusEvent for the outcome.
 */
public class GroupAvatarUpdatedEvent {
}
