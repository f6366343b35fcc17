package ak.event;

import org.json.JSONArray;

/**
 * Messages destroyed by their unique ids.
 */
public class DestroyMessagesEvent {

    public JSONArray uids;
}
