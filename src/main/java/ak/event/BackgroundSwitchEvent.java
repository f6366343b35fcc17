package ak.event;

/**
 * Posted when the app switches between background and foreground; reason says which way.
 */
public class BackgroundSwitchEvent {

    public String reason;

    public BackgroundSwitchEvent(String reason) {
        this.reason = reason;
    }
}
