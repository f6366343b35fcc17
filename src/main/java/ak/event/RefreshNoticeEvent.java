package ak.event;

/**
 * The notices must be shown again. Carries nothing.
 */
public class RefreshNoticeEvent {
}
