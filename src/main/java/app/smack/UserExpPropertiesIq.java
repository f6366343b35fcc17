/*
 * Sends a set IQ whose payload is a JSON object's text, addressed to the server domain, and reads
 * back a plain-text reply. parseResult treats the exact text "success" as success and otherwise
 * tries to read the text as a long version code. The nested provider creates a parse-only instance
 * and passes it each text node until the closing userexproperties tag.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UserExpPropertiesIq extends IQ {
    private static final String TAG = UserExpPropertiesIq.class.getSimpleName();

    boolean isRequest;
    private JSONObject body;
    private String successText = "success";
    /**
     * Defaults to false. Reply text that is neither "success" nor a number leaves this field and
     * versionCode at their defaults, and the parse error is only printed.
     */
    private boolean success;
    private long versionCode;
    private String result;

    /**
     * 解析对象
     */
    public UserExpPropertiesIq() {
        super("userexproperties", "http://akey.im/protocol/xmpp/iq/userexpropertiesset");
    }

    /**
     * 请求对象
     */
    public UserExpPropertiesIq(JSONObject body) {
        super("userexproperties", "http://akey.im/protocol/xmpp/iq/userexpropertiesset");
        this.body = body;
        this.setType(Type.set);
        isRequest = true;
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening child-element tag before the req element is written.
        xml.append(">");
        if (isRequest) {
            // body must be non-null here. The JSON text goes out unencoded inside req.
            xml.optElement("req", body.toString());
        } else {
            xml.optElement("req", result);
        }
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();

            Log.d(TAG, "mResult :" + result);
            // For example, the text "success" sets success to true, while "42" sets versionCode to
            // 42 and leaves success false.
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
     * 解析对象
     */
    public static class UserExpPropertiesProvider extends IQProvider {

        public UserExpPropertiesProvider() {
            super();
        }

        /**
         * Collects text until the closing userexproperties tag.
         */
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Parse-only instance: isRequest is false, so serializing it writes the stored reply
            // text.
            UserExpPropertiesIq iq = new UserExpPropertiesIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("userexproperties")) {
                    done = true;
                }
            }

            return iq;
        }
    }
}
