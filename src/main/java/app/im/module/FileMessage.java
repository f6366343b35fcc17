/*
 * A file message holding a source path under key "sk" and a file name derived from it by
 * FileUtils.getFileName, both when sending and when restoring. Only the path is serialized; the
 * name is recomputed each time the attachment is parsed.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

import app.utils.FileUtils;

import java.util.ArrayList;

public class FileMessage extends BaseMessage {

    /**
     * A final field set to a string literal is a compile-time constant, so it already holds "sk"
     * when parseJson runs inside the super constructor.
     */
    private final String srcKey = "sk";

    private String srcPath;

    private String fileName;

    public FileMessage(String type, long time, String dType, String attachment, String to) {
        super(type, time, dType, attachment, to);
    }

    public FileMessage(ArrayList<String> to, MessageBuilder builder) {
        super(to, builder);
        srcPath = builder.getSrcFilePath();
        fileName = FileUtils.getFileName(srcPath);
    }

    @Override
    protected JSONObject parseJson(String attachment) {
        JSONObject aJson = super.parseJson(attachment);
        srcPath = aJson.getString(srcKey);
        fileName = FileUtils.getFileName(srcPath);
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

    public String getFileName() {
        return fileName;
    }
}
