package ak.event;

/**
 * Asks the session list to refresh because of the session a (its with) of chat type b.
 */
public class GlobalRefreshEvent {

    public String a;
    public String b;

    public GlobalRefreshEvent(String with, String chatType) {
        this.a = with;
        this.b = chatType;
    }
}
