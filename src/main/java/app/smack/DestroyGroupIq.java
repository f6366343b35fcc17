/*
 * Dissolves a group by room name through the VersionCodeIq request and reply flow: the request
 * constructor stores the name and then calls asRequest, putRequest adds the name to the req JSON,
 * and the provider hands a fresh reply-side instance to parseReply.
 */
package app.smack;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Dissolves a group; only its owner may. The request and reply are those of VersionCodeIq.
 */
public class DestroyGroupIq extends VersionCodeIq {
    private String mucRoomName;

    public DestroyGroupIq(String mucRoomName) {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#destroy");
        this.mucRoomName = mucRoomName;
        asRequest();
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public DestroyGroupIq() {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#destroy");
    }

    /**
     * Both getters only expose fields inherited from VersionCodeIq.
     */
    public boolean isDestroyGroupSuccess() {
        return success;
    }

    public long getmListVersionCode() {
        return listVersionCode;
    }

    @Override
    protected void putRequest(JSONObject req) {
        // The room name goes under the key "mucroom", the same key CreateGroupIq uses.
        req.put("mucroom", mucRoomName);
    }

    public static class DestroyGroupIqProvider extends IQProvider<DestroyGroupIq> {
        @Override
        public DestroyGroupIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            return parseReply(new DestroyGroupIq(), parser, initialDepth);
        }
    }
}
