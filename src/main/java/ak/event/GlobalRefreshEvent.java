package ak.event;

/**
 * Asks the session list to refresh because of the session with (a jid) of chat type chatType.
 */
public class GlobalRefreshEvent {

    public String with;
    public String chatType;

    public GlobalRefreshEvent(String with, String chatType) {
        this.with = with;
        this.chatType = chatType;
    }
}
