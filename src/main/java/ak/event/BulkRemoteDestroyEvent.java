package ak.event;

import org.json.JSONArray;

/**
 * Posted after messages were destroyed remotely in bulk, with their unique ids.
 */
public class BulkRemoteDestroyEvent {

    public JSONArray uniqueIds;

    public BulkRemoteDestroyEvent(JSONArray uniqueIds) {
        this.uniqueIds = uniqueIds;
    }
}
