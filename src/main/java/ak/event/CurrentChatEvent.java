package ak.event;

/**
 * Posted when a chat with jid is opened.
 */
public class CurrentChatEvent {

    public String jid;

    public CurrentChatEvent(String jid) {
        this.jid = jid;
    }
}
