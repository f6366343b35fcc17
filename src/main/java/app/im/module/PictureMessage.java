/*
 * A picture message whose only payload is the source path, copied from the builder when sending
 * and read from key "sk" when restoring, then written back under the same key beside the base
 * nst_k.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class PictureMessage extends BaseMessage {

    /**
     * As a compile-time constant, srcKey is usable in parseJson during the super constructor,
     * before ordinary field initializers run.
     */
    private final String srcKey = "sk";

    private String srcPath;

    public PictureMessage(String type, long time, String dType, String attachment, String to) {
        super(type, time, dType, attachment, to);
    }

    public PictureMessage(ArrayList<String> to, MessageBuilder builder) {
        super(to, builder);
        srcPath = builder.getSrcFilePath();
    }

    @Override
    protected JSONObject parseJson(String attachment) {
        JSONObject aJson = super.parseJson(attachment);

        srcPath = aJson.getString(srcKey);

        return aJson;
    }

    @Override
    public JSONObject attachToJson() {
        JSONObject jsonObject = super.attachToJson();
        jsonObject.put(srcKey, srcPath);
        return jsonObject;
    }

    public String getSrcPath() {
        return srcPath;
    }
}
