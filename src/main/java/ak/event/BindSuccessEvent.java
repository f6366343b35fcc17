package ak.event;

/**
 * Posted after a key was bound successfully. Carries nothing.
 */
public class BindSuccessEvent {
}
