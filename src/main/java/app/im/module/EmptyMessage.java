/*
 * A placeholder message built from a MessageBuilder alone, with null targets and null returned
 * from both JSON hooks.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

public class EmptyMessage extends BaseMessage {


    public EmptyMessage(MessageBuilder builder) {
        super(null, builder);
    }

    @Override
    protected JSONObject parseJson(String attachment) {
        return null;
    }

    @Override
    public JSONObject attachToJson() {
        return null;
    }
}
