package ak.event;

/**
 * Asks the chat to scroll to the bottom after delayMillis.
 */
public class ScrollEvent {

    public long delayMillis;
}
