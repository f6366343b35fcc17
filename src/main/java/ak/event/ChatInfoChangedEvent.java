package ak.event;

/**
 * The information of the current chat changed. Carries nothing.
 */
public class ChatInfoChangedEvent {
}
