/*
 * Base for message types that round-trip through two forms: a builder-based constructor for
 * outgoing messages and a restoring constructor that takes the content type, timestamp, destroy
 * value, an attachment JSON string and a JSON array string of targets. Subclasses extend parseJson
 * to read their own keys and attachToJson to write them, each calling super so the shared "nst_k"
 * key is handled in one place. targetsToJsonArray produces the array form that the restoring
 * constructor reads back.
 */
package app.im.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public abstract class BaseMessage {

    protected String contentType;
    protected String destroy;
    protected String attachment;
    protected String noShotType;
    protected ArrayList<String> sendTargets;

    protected long timestamp;

    private long id;

    // Rebuilds a message from its attachment JSON and a JSON array of targets
    public BaseMessage(String type, long time, String dType, String attachment, String to) {
        contentType = type;
        destroy = dType;
        timestamp = time;

        // The parseJson call that follows dispatches to the subclass override before the subclass
        // constructor body runs, so subclasses must fill their fields there rather than in their
        // own constructor.
        this.attachment = attachment;
        // noShotType
        parseJson(attachment);

        JSONArray tArray = JSONArray.parseArray(to);

        int count = tArray.size();
        sendTargets = new ArrayList<String>(tArray.size());
        // Targets are copied one by one as strings, keeping the order of the JSON array.
        for (int i = 0; i < count; ++i) {
            sendTargets.add(tArray.getString(i));
        }
    }

    public BaseMessage(ArrayList<String> to, MessageBuilder builder) {
        // The caller's list is kept by reference, so later changes to it show up in getSendTargets
        // and targetsToJsonArray.
        sendTargets = to;
        contentType = builder.getMessageContentType();
        destroy = builder.getDestroy();
        timestamp = builder.getTimestamp();

        noShotType = builder.getDestroyType();
    }


    protected JSONObject parseJson(String attachment) {
        JSONObject aJson = JSONObject.parseObject(attachment);
        // A null parse result or a missing key leaves noShotType unchanged; the parsed object,
        // possibly null, is still returned for subclasses to read.
        if (aJson != null && aJson.containsKey("nst_k")) {
            noShotType = aJson.getString("nst_k");
        }
        return aJson;
    }

    public JSONObject attachToJson() {
        JSONObject jsonObject = new JSONObject();
        // The base writes nst_k even when noShotType is null; subclasses add their own keys to
        // this same object.
        jsonObject.put("nst_k", noShotType);
        return jsonObject;
    }

    public final JSONArray targetsToJsonArray() {
        JSONArray targetArray = new JSONArray(sendTargets.size());
        for (String target : sendTargets) {
            targetArray.add(target);
        }
        return targetArray;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDestroy() {
        return destroy;
    }

    public ArrayList<String> getSendTargets() {
        return sendTargets;
    }

    public String getmAttachment() {
        return attachment;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getNoShotType() {
        return noShotType;
    }
}
