/*
 * Asks the server for the per-member delivery status of one message in a group room, and exposes
 * the answer as a JSON array. A request instance built from room, message id and type writes a
 * JSON-like req element. The nested provider builds an instance with no arguments, passes every
 * text event to parseResponse, and stops at the closing mucmessagestatus tag. parseResponse reads
 * the text as JSON, and only a return_code of 0 sets success and stores mucmemstatus. getmArray
 * returns null unless success was set.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

//auxiliary to QueryReceiptsExtension
//query for message received status
public class MucMessageStatusIQ extends IQ {
    /**
     * These three fields are null in instances built by the provider, so such instances write no
     * req element.
     */
    private final String mucRoom;
    private final String messageId;
    private final String messageType;
    private final String logTag = "QueryReceiptsExtension";

    /**
     * Only ever set to true. Once a text event succeeds, later failures do not clear it.
     */
    private boolean success = false;
    private JSONArray memberStatuses;

    /**
     * Sets no type or addresses. The provider uses it to hold parsed reply data.
     */
    public MucMessageStatusIQ() {
        super("mucmessagestatus", "http://messenger.example/protocol/xmpp/iq/mucmessagestatus");
        this.mucRoom = null;
        this.messageId = null;
        this.messageType = null;
    }

    public MucMessageStatusIQ(String mucRoom, String messageId, String messageType) {
        super("mucmessagestatus", "http://messenger.example/protocol/xmpp/iq/mucmessagestatus");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.mucRoom = mucRoom;
        this.messageId = messageId;
        this.messageType = messageType;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        // A req element is written only when both room and message id are set. A null messageType
        // becomes the text null inside quotes. For example, room r1, id m1 and type t give
        // {mucroom:"r1",messageid:"m1",messagetype:"t"}.
        if (null != this.mucRoom && null != this.messageId) {
            String mucroom = "\"" + this.mucRoom + "\"";
            String messageId = "\"" + this.messageId + "\"";
            String messagetype = "\"" + this.messageType + "\"";

            String req = "{mucroom:" + mucroom + ",messageid:" + messageId + ",messagetype:" + messagetype + "}";
            xml.optElement("req", req);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            // Parse errors are logged by the catch below and leave earlier results in place.
            JSONObject json = JSONObject.parseObject(parser.getText());
            int rtnCode = json.getIntValue("return_code");
            String des = json.getString("description");
            if (rtnCode == 0) {
                success = true;
                // Stored only on success, so a failing later event cannot overwrite a good array.
                memberStatuses = json.getJSONArray("mucmemstatus");
            } else {
                Logger.w(logTag, "return code is :" + rtnCode + ",des:" + des);
            }
        } catch (Exception excep) {
            Logger.w(logTag, "encounter excp in parse results" + excep.getMessage());
        }
    }

    /**
     * Returns null when no reply succeeded. It can also return null after a success whose reply
     * had no mucmemstatus array. Both cases are only logged.
     */
    public JSONArray getmArray() {
        if (!success) {
            Logger.w(logTag, "qurey failed return null");
            return null;
        }

        if(null != memberStatuses) {
            Logger.w(logTag, "query result:" + memberStatuses.toJSONString());
        }else{
            Logger.w(logTag, "query result is empty.");
        }

        return memberStatuses;
    }

    public static class MucMessageStatusProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            MucMessageStatusIQ iq = new MucMessageStatusIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                // Unlike the other providers here, whitespace-only text is passed to parseResponse
                // as well. Any failure is caught and logged there.
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("mucmessagestatus")) {
                    done = true;
                }
            }

            return iq;
        }

    }
}
