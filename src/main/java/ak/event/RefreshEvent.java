package ak.event;

/**
 * The shown data must be refreshed. Carries nothing.
 */
public class RefreshEvent {
}
