package ak.event;

/**
 * The user me could not be found. Carries nothing.
 */
public class UserMeMissingEvent {
}
