package ak.event;

/**
 * Posted by AKeyManager when the ABKey is closed. Carries nothing.
 */
public class AbKeyClosedEvent {
}
