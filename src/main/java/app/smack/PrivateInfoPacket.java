package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Sets whether messages from one user or group are pushed. The reply's versioncode is the new private-info version. The request is a JSON object in req. The reply carries result ("success" on success),
 * versioncode and mucroomlistversioncode children.
 */
public class PrivateInfoPacket extends IQ {
    private static final String logTag = "PrivateInfoPacket";
    private static final String successValue = "success";

    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String with;
    private String pushStatus;

    private String result;

    private long versionCode = -1;

    private long listVersionCode = -1;

    private boolean success;

    public PrivateInfoPacket(String with, String pushStatus) {
        super("privateinfo", "http://messenger.example/protocol/xmpp/iq/privateinfo#pushstatus");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.with = with;
        this.pushStatus = pushStatus;
        isRequest = true;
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
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            // with is a user or group JID; pushStatus is "open" or "close".
            req.put("with", with);
            req.put("pushstatus", pushStatus);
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
     * Reads children until the closing privateinfo tag. Unknown children are passed over.
     */
    public static class PrivateInfoPacketProvider extends IQProvider<PrivateInfoPacket> {
        @Override
        public PrivateInfoPacket parse(XmlPullParser parser, int initialDepth) throws Exception {
            PrivateInfoPacket iq = new PrivateInfoPacket();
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
