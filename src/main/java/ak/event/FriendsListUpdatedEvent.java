package ak.event;

/**
 * Posted after the friends list was synced. Carries nothing.
 */
public class FriendsListUpdatedEvent {
}
