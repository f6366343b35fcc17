/*
 * Sends a set IQ carrying a JSON object's text to the server domain and interprets the plain-text
 * reply. A reply of exactly "success" marks success, and any other reply is read as a long version
 * code. When a stanza arrives, the nested provider builds a parse-only instance and passes it each
 * text node. When that instance is serialized, it writes the stored text and version as app-result
 * and app-version.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UserPropertiesIq extends IQ {
    private static final String TAG = UserPropertiesIq.class.getSimpleName();
    /**
     * False on instances built by the provider, which switches serialization to the app-result and
     * app-version elements.
     */
    boolean isRequest;
    private JSONObject body;
    private String successText = "success";

    private boolean success;
    /**
     * Zero unless a reply text parses as a long.
     */
    private long versionCode;
    private String result;

    /**
     * 解析对象
     */
    public UserPropertiesIq() {
        super("userproperties", "http://akey.im/protocol/xmpp/iq/userpropertiesset");
    }

    /**
     * 请求对象
     */
    public UserPropertiesIq(JSONObject body) {
        super("userproperties", "http://akey.im/protocol/xmpp/iq/userpropertiesset");
        isRequest = true;
        this.body = body;
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            // body must be non-null. Its JSON text is placed in req as is.
            xml.optElement("req", body.toString());
        } else {
            xml.optElement("app-result", result);
            // A long value is never null, so this element is written every time, with 0 when no
            // version was parsed.
            xml.optElement("app-version", versionCode);
        }
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();

            Log.d(TAG, "mResult:" + result);

            // For example, "success" sets success, "1001" sets versionCode to 1001, and any other
            // text throws NumberFormatException. That exception is printed and leaves both fields
            // unchanged, although result already holds the text.
            if (successText.equals(result)) {
                success = true;
            } else {
                versionCode = Long.parseLong(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getmResult() {
        return result;
    }

    public long getVersionCode() {
        return versionCode;
    }

    /**
     * 解析类
     */
    public static class UserPropertiesProvider extends IQProvider {

        public UserPropertiesProvider() {
            super();
        }

        /**
         * Collects text until the closing userproperties tag. With several text nodes the last one
         * wins.
         */
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // The no-argument constructor leaves isRequest false, which selects the app-result
            // output branch.
            UserPropertiesIq iq = new UserPropertiesIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("userproperties")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
