package ak.event;

/**
 * Posted when the ABKey is disconnected. Carries nothing.
 */
public class AbKeyDisconnectedEvent {
}
