package ak.event;

/**
 * Tells whether the notice hint is to be shown.
 */
public class NoticeHintEvent {

    public boolean showHint;
}
