package ak.event;

import org.json.JSONArray;

/**
 * count messages (messageIds) of the single session with jid were destroyed
 * remotely.
 */
public class SingleSessionRemoteDestroyEvent {

    public String jid;
    public int count;
    public JSONArray messageIds;

    public SingleSessionRemoteDestroyEvent(String jid, int count, JSONArray messageIds) {
        this.jid = jid;
        this.count = count;
        this.messageIds = messageIds;
    }
}
