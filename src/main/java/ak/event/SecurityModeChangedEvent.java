package ak.event;

/**
 * The security mode is being switched from a chat of type chatType.
 */
public class SecurityModeChangedEvent {

    public String chatType;

    public SecurityModeChangedEvent(String chatType) {
        this.chatType = chatType;
    }
}
