package ak.event;

/**
 * Posted after the messages of jid were destroyed remotely up to timestamp (-1 when unknown).
 * a is the name one subscriber reads for jid.
 */
public class ChatEventLoaded {

    public String jid;
    public long timestamp;
    public String a;

    public ChatEventLoaded(String jid, long timestamp) {
        this.jid = jid;
        this.timestamp = timestamp;
        this.a = jid;
    }
}
