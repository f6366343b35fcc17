package ak.event;

import org.json.JSONArray;

/**
 * count messages (messageIds) of the single session with jid (also read as a) were destroyed
 * remotely.
 */
public class SingleSessionRemoteDestroyEvent {

    public String jid;
    public String a;
    public int count;
    public JSONArray messageIds;

    public SingleSessionRemoteDestroyEvent(String jid, int count, JSONArray messageIds) {
        this.jid = jid;
        this.a = jid;
        this.count = count;
        this.messageIds = messageIds;
    }
}
