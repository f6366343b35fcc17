package ak.event;

/**
 * Posted after the messages of jid were destroyed remotely up to timestamp (-1 when unknown).
 */
public class ChatEventLoaded {

    public String jid;
    public long timestamp;

    public ChatEventLoaded(String jid, long timestamp) {
        this.jid = jid;
        this.timestamp = timestamp;
    }
}
