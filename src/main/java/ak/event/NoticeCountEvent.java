package ak.event;

/**
 * The number of notices changed. Carries nothing.
 */
public class NoticeCountEvent {
}
