/*
 * Adds members to a group through the VersionCodeIq flow: the request constructor stores the room
 * name and member list before calling asRequest, putRequest writes both into the req JSON, and the
 * provider passes a reply-side instance to parseReply.
 */
package app.smack;

import com.alibaba.fastjson.JSONObject;

import org.json.JSONArray;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Adds members to a group. The request and reply are those of VersionCodeIq.
 */
public class InviteMemberIq extends VersionCodeIq {
    private String mucRoomName;
    private JSONArray members;

    public InviteMemberIq(String mucRoomName, JSONArray members) {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#invite");
        this.mucRoomName = mucRoomName;
        this.members = members;
        asRequest();
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public InviteMemberIq() {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#invite");
    }

    public long getmGroupVersionCode() {
        return versionCode;
    }

    public long getmListVersionCode() {
        return listVersionCode;
    }

    @Override
    protected void putRequest(JSONObject req) {
        req.put("mucroom", mucRoomName);
        // members is an org.json JSONArray while req is a fastjson object, so the array is
        // re-parsed from its JSON text into a fastjson JSONArray; a null members would throw
        // NullPointerException here.
        req.put("members", com.alibaba.fastjson.JSONArray.parseArray(members.toString()));
    }

    public static class InviteMemberIqProvider extends IQProvider<InviteMemberIq> {
        @Override
        public InviteMemberIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            return parseReply(new InviteMemberIq(), parser, initialDepth);
        }
    }
}
