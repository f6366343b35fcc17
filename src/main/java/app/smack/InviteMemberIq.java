package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONObject;
import org.json.JSONArray;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Adds members to a group. The request is a JSON object in req. The reply carries result ("success" on success),
 * versioncode and mucroomlistversioncode children.
 */
public class InviteMemberIq extends IQ {
    private static final String logTag = "InviteMemberIq";
    private static final String successValue = "success";

    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String mucRoomName;
    private JSONArray members;

    private String result;

    private long versionCode = -1;

    private long listVersionCode = -1;

    private boolean success;

    public InviteMemberIq(String mucRoomName, JSONArray members) {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#invite");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.mucRoomName = mucRoomName;
        this.members = members;
        isRequest = true;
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
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("mucroom", mucRoomName);
            req.put("members", com.alibaba.fastjson.JSONArray.parseArray(members.toString()));
            xml.optElement("req", req.toJSONString());
        } else {
            // -1 marks "not received", so that value is never written back.
            if (versionCode != -1) {
                xml.optElement("versioncode", versionCode);
            }
            if (listVersionCode != -1) {
                xml.optElement("mucroomlistversioncode", listVersionCode);
            }
            if (result != null) {
                xml.optElement("result", result);
            }
        }
        return xml;
    }

    /**
     * Success only for the exact text "success".
     */
    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            result = parser.nextText();
            success = successValue.equals(result);
        } catch (Exception e) {
            Logger.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    protected void parseVersionCode(XmlPullParser parser) throws Exception {
        try {
            // Empty or non-numeric text leaves the value at -1.
            versionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            Logger.w(logTag, "encounter excp in parse v-c:" + e.getMessage());
        }
    }

    protected void parseListVersionCode(XmlPullParser parser) throws Exception {
        try {
            listVersionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            Logger.w(logTag, "encounter excp in parse m-l-v-c:" + e.getMessage());
        }
    }

    /**
     * Reads children until the closing mucroom tag. Unknown children are passed over.
     */
    public static class InviteMemberIqProvider extends IQProvider<InviteMemberIq> {
        @Override
        public InviteMemberIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            InviteMemberIq iq = new InviteMemberIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    if ("result".equals(elementName)) {
                        iq.parseResult(parser);
                    } else if ("versioncode".equals(elementName)) {
                        iq.parseVersionCode(parser);
                    } else if ("mucroomlistversioncode".equals(elementName)) {
                        iq.parseListVersionCode(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getDepth() == initialDepth) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
