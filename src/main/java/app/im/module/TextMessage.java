/*
 * A text message carrying one content string, taken from the builder for outgoing messages or read
 * from key "ck" of the attachment when restored, and written back under "ck" by attachToJson.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class TextMessage extends BaseMessage {

    /**
     * Being a compile-time constant, contentKey is usable in parseJson even though that runs
     * before this class's initializers.
     */
    private final String contentKey = "ck";

    private String content;

    public TextMessage(String type, long time, String dType, String attachment, String to) {
        super(type, time, dType, attachment, to);
    }

    public TextMessage(ArrayList<String> to, MessageBuilder builder) {
        super(to, builder);
        content = builder.getContent();
    }

    @Override
    protected JSONObject parseJson(String attachment) {
        JSONObject aJson = super.parseJson(attachment);

        content = aJson.getString(contentKey);

        return aJson;
    }

    @Override
    public JSONObject attachToJson() {
        JSONObject jsonObject = super.attachToJson();
        jsonObject.put(contentKey, content);
        return jsonObject;
    }

    public String getContent() {
        return content;
    }

}
