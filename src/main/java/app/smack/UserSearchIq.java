/*
 * Sends a get IQ that lists names, one name element each, to the search component address formed
 * by prefixing akeysearch. to the server domain, and collects names from the reply. The parse-only
 * constructor starts with an empty list. The provider appends the text of every TEXT event inside
 * query to that list through parseUserName, in document order, and getUserList returns the result.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UserSearchIq extends IQ {
    boolean isRequest;

    /**
     * The request constructor and setUserList store the caller's list itself, with no copy, so
     * later changes by the caller are visible here.
     */
    private ArrayList<String> userList;

    public UserSearchIq() {
        super("query", "http://akey.im/protocol/xmpp/iq/search");
        userList = new ArrayList<>();
    }

    public UserSearchIq(ArrayList<String> arr) {
        super("query", "http://akey.im/protocol/xmpp/iq/search");

        this.setType(Type.get);
        // For example, the domain d.example gives the address akeysearch.d.example.
        this.setTo("akeysearch." + AppConfigManager.getInstance().getServer().getXmppDomain());
        this.userList = arr;
        this.isRequest = true;
    }

    public ArrayList<String> getUserList() {
        return userList;
    }

    public void setUserList(ArrayList<String> userList) {
        this.userList = userList;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            // Each entry becomes its own name element, and an empty list sends an empty query.
            for (String jid : userList) {
                xml.optElement("name", jid);
            }
        } else {
            // A parsed instance prints the collected list, or "nothing" if it was set to null.
            xml.optElement("result", userList!=null?userList.toString():"nothing");
        }
        return xml;
    }

    protected void parseUserName(XmlPullParser parser) throws Exception {
        // Each call adds exactly one entry. The provider does not check the enclosing tag, so any
        // text directly inside query is collected too.
        userList.add(parser.getText());
    }

    /**
     * 解析类
     */
    public static class UserSearchProvider extends IQProvider {

        public UserSearchProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            UserSearchIq iq = new UserSearchIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                Logger.i("xml", "event: " + eventType + ", parser: " + parser.getName() + ", content:" + parser.getText());

                // Text events are taken at any depth below query until its end tag is reached.
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseUserName(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
