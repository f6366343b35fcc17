package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * A request whose body is a JSON object in req, answered with result ("success" on success),
 * versioncode and mucroomlistversioncode children. The group and private-info requests share it.
 */
public abstract class VersionCodeIq extends IQ {
    private static final String logTag = "VersionCodeIq";
    private static final String successValue = "success";

    /**
     * Only a request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;

    private String result;

    protected long versionCode = -1;

    protected long listVersionCode = -1;

    protected boolean success;

    protected VersionCodeIq(String element, String namespace) {
        super(element, namespace);
    }

    /** Makes this a set request to the XMPP domain. */
    protected void asRequest() {
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        isRequest = true;
    }

    /** Puts the request's fields into req. */
    protected abstract void putRequest(JSONObject req);

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            putRequest(req);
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
     * Reads the reply's children into iq until its closing tag. Unknown children are passed over;
     * success only for the exact text "success", and empty or non-numeric codes stay -1.
     */
    protected static <T extends VersionCodeIq> T parseReply(T iq, XmlPullParser parser, int initialDepth) throws Exception {
        VersionCodeIq reply = iq;
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = parser.getName();
                try {
                    if ("result".equals(elementName)) {
                        reply.result = parser.nextText();
                        reply.success = successValue.equals(reply.result);
                    } else if ("versioncode".equals(elementName)) {
                        reply.versionCode = Long.parseLong(parser.nextText());
                    } else if ("mucroomlistversioncode".equals(elementName)) {
                        reply.listVersionCode = Long.parseLong(parser.nextText());
                    }
                } catch (Exception e) {
                    Logger.w(logTag, "encounter excp in parse " + elementName + ":" + e.getMessage());
                }
            } else if (eventType == XmlPullParser.END_TAG
                    && parser.getDepth() == initialDepth) {
                done = true;
            }
        }
        return iq;
    }
}
