package ak.event;

/**
 * Asks to clear all notices. Carries nothing.
 */
public class ClearAllEvent {
}
