package ak.event;

/**
 * The security state (bound phone, lock) changed. Carries nothing.
 */
public class SecurityStateChangedEvent {
}
