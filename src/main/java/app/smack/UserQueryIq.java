/*
 * Sends a get IQ naming one user to the server domain and decodes the reply into cached stranger
 * users. The provider builds the reply with the no-argument constructor and passes each
 * non-whitespace text to parseResponse. getmQueryedUsers reads the decoded response, and writing a
 * reply puts the kept text back as result.
 */
package app.smack;

import ak.codec.Base64Codec;

import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

/**
 * Looks one user up by user name. The request is a JSON object in req; the reply
 * carries a Base64-encoded Akeychat.PublicUserGetResponse as text.
 */
public class UserQueryIq extends IQ {
    /**
     * Only the name constructor sets this; a provider-built reply serialises result in place of
     * req.
     */
    private boolean isRequest = false;
    private String resultText;
    private String name;

    private Akeychat.PublicUserGetResponse response;

    public UserQueryIq(String name) {
        super("userquery", "http://messenger.example/protocol/xmpp/iq/userquery");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.name = name;
        isRequest = true;
    }

    public UserQueryIq() {
        super("userquery", "http://messenger.example/protocol/xmpp/iq/userquery");
    }

    /**
     * The reply's users keyed by user name. Each goes through UserManager.generateAStranger, so it
     * is also cached as a stranger. Empty when the reply did not decode.
     */
    public HashMap<String, User> getmQueryedUsers() {
        HashMap<String, User> users = new HashMap<String, User>();
        if (null == response) {
            return users;
        }
        for (Akeychat.StrangerInfo info : response.getPublicUserListList()) {
            User user = UserManager.getInstance().generateAStranger(info);
            if (null != user) {
                // Keyed by user.getName(), so two entries with the same name leave only the later
                // one in the map.
                users.put(user.getName(), user);
            }
        }
        return users;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            // The single name goes as {"username":name}, unlike the usernames array
            // StrangerQueryIq sends.
            req.put("username", name);
            xml.optElement("req", req.toJSONString());
        } else if (null != resultText) {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            // A Base64 or protobuf failure is caught and logged; response stays null and
            // resultText unset, so getmQueryedUsers returns an empty map and a reply writes no
            // result element.
            response = Akeychat.PublicUserGetResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("UserQueryIq", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class UserQueryIqProvider extends IQProvider<UserQueryIq> {
        @Override
        public UserQueryIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            UserQueryIq iq = new UserQueryIq();
            boolean done = false;
            // Stops at the END_TAG at initialDepth, the closing userquery tag; whitespace text
            // between elements is skipped.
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
