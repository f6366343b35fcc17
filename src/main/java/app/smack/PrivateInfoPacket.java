package app.smack;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Sets whether messages from one user or group are pushed. The reply's versioncode is the new private-info version. The request and reply are those of VersionCodeIq.
 */
public class PrivateInfoPacket extends VersionCodeIq {
    private String with;
    private String pushStatus;

    public PrivateInfoPacket(String with, String pushStatus) {
        super("privateinfo", "http://messenger.example/protocol/xmpp/iq/privateinfo#pushstatus");
        this.with = with;
        this.pushStatus = pushStatus;
        asRequest();
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public PrivateInfoPacket() {
        super("privateinfo", "http://messenger.example/protocol/xmpp/iq/privateinfo#pushstatus");
    }

    public boolean isSuccess() {
        return success;
    }

    public long getVersionCode() {
        return versionCode;
    }

    @Override
    protected void putRequest(JSONObject req) {
        // with is a user or group JID; pushStatus is "open" or "close".
        req.put("with", with);
        req.put("pushstatus", pushStatus);
    }

    public static class PrivateInfoPacketProvider extends IQProvider<PrivateInfoPacket> {
        @Override
        public PrivateInfoPacket parse(XmlPullParser parser, int initialDepth) throws Exception {
            return parseReply(new PrivateInfoPacket(), parser, initialDepth);
        }
    }
}
