/*
 * Leaves a group: the one-argument constructor builds the request, putRequest adds the room name,
 * and the provider fills a bare instance through parseReply, whose success flag and list version
 * code the two getters return.
 */
package app.smack;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Leaves a group. The request and reply are those of VersionCodeIq.
 */
public class QuitGroupIq extends VersionCodeIq {
    private String mucRoomName;

    public QuitGroupIq(String mucRoomName) {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#quit");
        this.mucRoomName = mucRoomName;
        // Marks only this form as a request; the reply-side constructor never calls it.
        asRequest();
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public QuitGroupIq() {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#quit");
    }

    public boolean isQuitGroupSuccess() {
        return success;
    }

    public long getmListVersionCode() {
        return listVersionCode;
    }

    @Override
    protected void putRequest(JSONObject req) {
        // The room name goes in exactly as given, with no part split off.
        req.put("mucroom", mucRoomName);
    }

    public static class QuitGroupIqProvider extends IQProvider<QuitGroupIq> {
        @Override
        public QuitGroupIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            return parseReply(new QuitGroupIq(), parser, initialDepth);
        }
    }
}
