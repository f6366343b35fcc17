package ak.event;

/**
 * Asks to fetch the read status of a message. Carries nothing.
 */
public class QueryStatusEvent {
}
