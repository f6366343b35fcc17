package ak.event;

/**
 * The read list must be shown again. Carries nothing.
 */
public class ReadListRefreshEvent {
}
