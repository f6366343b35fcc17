package app.smack;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Sets one private setting of the account by key. The reply's versioncode is the new private-info version. The request and reply are those of VersionCodeIq.
 */
public class SetPrivacyIQ extends VersionCodeIq {
    private String key;
    private String value;

    public SetPrivacyIQ(String key, String value) {
        super("privateinfo", "http://messenger.example/protocol/xmpp/iq/privateinfo#set");
        this.key = key;
        this.value = value;
        asRequest();
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public SetPrivacyIQ() {
        super("privateinfo", "http://messenger.example/protocol/xmpp/iq/privateinfo#set");
    }

    public boolean isSuccess() {
        return success;
    }

    public long getVersionCode() {
        return versionCode;
    }

    @Override
    protected void putRequest(JSONObject req) {
        req.put("key", key);
        req.put("value", value);
    }

    public static class SetPrivacyIQProvider extends IQProvider<SetPrivacyIQ> {
        @Override
        public SetPrivacyIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            return parseReply(new SetPrivacyIQ(), parser, initialDepth);
        }
    }
}
