/*
 * Builds the lookup as a get IQ to the server domain, and for an incoming reply turns the decoded
 * protobuf into User objects. The provider creates the reply through the no-argument constructor
 * and feeds each non-whitespace text event to parseResponse, which keeps the decoded response and
 * its text. getPublicUsers then reads that response, and serialising a reply writes the kept text
 * back as result.
 */
package app.smack;

import ak.codec.Base64Codec;

import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks users up by user name or phone number. The request is a JSON object in req; the reply
 * carries a Base64-encoded Akeychat.PublicUserGetResponse as text.
 */
public class StrangerQueryIq extends IQ {
    /**
     * Set only by the list constructor, so a request writes req and a provider-built reply writes
     * result instead.
     */
    private boolean isRequest = false;
    private String resultText;
    private List<String> usernameOrPhone;

    /**
     * Stays null until a text decodes, which getPublicUsers treats as no users.
     */
    private Akeychat.PublicUserGetResponse response;

    public StrangerQueryIq(List<String> usernameOrPhone) {
        super("strangerquery", "http://messenger.example/protocol/xmpp/iq/strangerquery");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.usernameOrPhone = usernameOrPhone;
        isRequest = true;
    }

    public StrangerQueryIq() {
        super("strangerquery", "http://messenger.example/protocol/xmpp/iq/strangerquery");
    }

    /**
     * Each listed user goes through UserManager.generateAStranger, so it is also cached as a
     * stranger. Empty when the reply did not decode.
     */
    public List<User> getPublicUsers() {
        List<User> users = new ArrayList<User>();
        if (null == response) {
            return users;
        }
        for (Akeychat.StrangerInfo info : response.getPublicUserListList()) {
            User user = UserManager.getInstance().generateAStranger(info);
            if (null != user) {
                users.add(user);
            }
        }
        return users;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            JSONArray names = new JSONArray();
            // A null list still sends an empty array, giving {"usernames":[]}; a list of "a" and
            // "b" gives {"usernames":["a","b"]}.
            if (null != usernameOrPhone) {
                names.addAll(usernameOrPhone);
            }
            req.put("usernames", names);
            xml.optElement("req", req.toJSONString());
        } else if (null != resultText) {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            // Decode failures are logged, not thrown, so a bad reply still yields an IQ;
            // resultText is assigned only after the decode succeeds, so response and resultText
            // stay in step.
            response = Akeychat.PublicUserGetResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("StrangerQueryIq", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class StrangerQueryIqProvider extends IQProvider<StrangerQueryIq> {
        @Override
        public StrangerQueryIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            StrangerQueryIq iq = new StrangerQueryIq();
            boolean done = false;
            // Reads until the END_TAG back at initialDepth, the close of strangerquery; if several
            // text events decode, the last one wins.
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
