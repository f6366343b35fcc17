/*
 * Fetches the pending group join requests with a get IQ whose body is empty and turns the JSON
 * reply into GroupRequestInfo objects. The public constructor marks the instance as a request; the
 * provider builds a reply-side instance with isRequest false and passes each non-whitespace text
 * event, up to the end tag at initialDepth, to parseResponse, which replaces requests and
 * resultText only when the whole array converts.
 */
package app.smack;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import ak.codec.Base64Codec;

import app.im.module.GroupRequestInfo;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Lists the pending group join requests that concern the user: "from" entries ask to join a group
 * the user manages, "to" entries are the user's own requests. The reply text is a JSON array of
 * {"mucroom","direction","requester","reason","nickname","avatar"} objects, avatar being a
 * Base64 image or empty.
 */
public class JoinRequestListIq extends IQ {
    /**
     * True only for the instance built to be sent; it decides whether getIQChildElementBuilder may
     * echo resultText.
     */
    private boolean isRequest = false;
    private String resultText;
    private SparseArray<GroupRequestInfo> requests;

    public JoinRequestListIq() {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#requestlist");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        isRequest = true;
    }

    private JoinRequestListIq(boolean isRequest) {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#requestlist");
        this.isRequest = isRequest;
    }

    /**
     * Keyed by position in the reply. Null when no reply text was parsed.
     */
    public SparseArray<GroupRequestInfo> getmRequests() {
        return requests;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag; a request writes nothing after it, so the element goes out with
        // no children.
        xml.append(">");
        if (!isRequest && null != resultText) {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            JSONArray array = JSONArray.parseArray(text);
            // Entries are built into a local list, and the fields are assigned only after every
            // entry converts, so a failure partway (a non-object entry, for example) leaves the
            // earlier requests and resultText as they were.
            SparseArray<GroupRequestInfo> list = new SparseArray<GroupRequestInfo>(array.size());
            for (int i = 0; i < array.size(); i++) {
                JSONObject o = array.getJSONObject(i);
                GroupRequestInfo info = new GroupRequestInfo();
                info.setmSimpleName(o.getString("mucroom"));
                info.setmDirection(o.getString("direction"));
                info.setmRequester(o.getString("requester"));
                info.setmReason(o.getString("reason"));
                info.setmGroupNickname(o.getString("nickname"));
                info.setmAvatar(decodeAvatar(o.getString("avatar")));
                // Keys are the array indices 0 to n-1, so for a reply of three entries the keys
                // are 0, 1 and 2; an empty array gives an empty but non-null SparseArray.
                list.put(i, info);
            }
            requests = list;
            resultText = text;
        } catch (Exception e) {
            Logger.w("JoinRequestListIq", "encounter excp in parse results" + e.getMessage());
        }
    }

    /**
     * Null for an empty or undecodable avatar.
     */
    private static Bitmap decodeAvatar(String base64) {
        if (base64 == null || base64.length() == 0) {
            return null;
        }
        try {
            byte[] bytes = Base64Codec.decode(base64);
            // decodeByteArray returns null when the bytes are not an image the platform can
            // decode, and that null is passed on as the avatar.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static class JoinRequestListIqProvider extends IQProvider<JoinRequestListIq> {
        @Override
        public JoinRequestListIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            // isRequest false makes a serialized reply echo the received text in a result element
            // instead of being treated as a request.
            JoinRequestListIq iq = new JoinRequestListIq(false);
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    if (!parser.isWhitespace()) {
                        iq.parseResponse(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
