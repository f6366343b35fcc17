/*
 * An audio message holding a source file path and a length, built either from a MessageBuilder
 * when sending or from a stored attachment string that BaseMessage hands to the overridden
 * parseJson. The path travels under key "sk" and the length under "lk"; playing is a local flag
 * that is never serialized.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class AudioMessage extends BaseMessage {

    /**
     * Because parseJson runs inside the super constructor, srcPath and timeLen must not get field
     * initializers, or those would overwrite the parsed values once the super call returns.
     */
    private String srcPath;
    private int timeLen;
    private boolean playing;

    public AudioMessage(ArrayList<String> to, MessageBuilder builder) {
        super(to, builder);
        srcPath = builder.getSrcFilePath();
        timeLen = builder.getAudioLen();
    }

    public AudioMessage(String type, long time, String dType, String attachment, String to) {
        super(type, time, dType, attachment, to);
    }

    @Override
    protected JSONObject parseJson(String attachment) {
        JSONObject aJson = super.parseJson(attachment);
        srcPath = aJson.getString("sk");
        // getInteger returns an Integer that is unboxed into the int field, so a missing "lk" key
        // throws here.
        timeLen = aJson.getInteger("lk");
        return aJson;
    }

    @Override
    public JSONObject attachToJson() {
        JSONObject jsonObject = super.attachToJson();
        jsonObject.put("sk", srcPath);
        jsonObject.put("lk", timeLen);
        jsonObject.put("nst_k", noShotType);
        return jsonObject;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public int getTimeLen() {
        return timeLen;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

}
