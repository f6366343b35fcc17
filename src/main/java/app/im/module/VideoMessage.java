/*
 * A video message with a source path and a thumbnail path, copied from the builder when sending or
 * read back by parseJson during the BaseMessage constructor when restoring. attachToJson writes
 * them as "sk" and "tk" beside the base nst_k, matching the keys parseJson reads.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class VideoMessage extends BaseMessage {

    private String srcPath;

    private String thumbPath;

    public VideoMessage(ArrayList<String> to, MessageBuilder builder) {
        super(to, builder);
        srcPath = builder.getSrcFilePath();
        thumbPath = builder.getThumbnailPath();
    }

    public VideoMessage(String type, long time, String dType, String attachment, String to) {
        // No body is needed: the parseJson override fills both paths during this super call, and
        // the fields have no initializers that would later reset them.
        super(type, time, dType, attachment, to);
    }

    @Override
    protected JSONObject parseJson(String attachment) {
        JSONObject aJson = super.parseJson(attachment);
        // Reads the source path under "sk" and the thumbnail path under "tk".
        srcPath = aJson.getString("sk");
        thumbPath = aJson.getString("tk");
        return aJson;
    }

    @Override
    public JSONObject attachToJson() {
        JSONObject jsonObject = super.attachToJson();
        jsonObject.put("sk", srcPath);
        jsonObject.put("tk", thumbPath);
        return jsonObject;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }
}
