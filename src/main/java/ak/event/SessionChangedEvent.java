package ak.event;

/**
 * The online sessions of the account changed. Carries nothing.
 */
public class SessionChangedEvent {
}
