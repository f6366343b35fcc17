package app.smack;

import com.alibaba.fastjson.JSONObject;

import org.json.JSONArray;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Removes members from a group. The request and reply are those of VersionCodeIq.
 */
public class KickMemberIq extends VersionCodeIq {
    private String mucRoomName;
    private JSONArray members;

    public KickMemberIq(String mucRoomName, JSONArray members) {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#kick");
        this.mucRoomName = mucRoomName;
        this.members = members;
        asRequest();
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public KickMemberIq() {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#kick");
    }

    public boolean isKickGroupMemberSuccess() {
        return success;
    }

    @Override
    protected void putRequest(JSONObject req) {
        req.put("mucroom", mucRoomName);
        // The member names are sent as a JSON array of simple names.
        req.put("members", com.alibaba.fastjson.JSONArray.parseArray(members.toString()));
    }

    public static class KickMemberIqProvider extends IQProvider<KickMemberIq> {
        @Override
        public KickMemberIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            return parseReply(new KickMemberIq(), parser, initialDepth);
        }
    }
}
