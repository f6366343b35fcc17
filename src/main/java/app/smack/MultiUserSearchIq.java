/*
 * Searches for several users at once through the multiusersearch IQ and stores the matching users
 * as a JSON array. The list constructor makes a get IQ sent from the logged-in user's JID
 * (username at the configured domain) to that domain. Serialization writes a JSON object into req,
 * with the search names under the names key. Unlike the protobuf IQs in this package, both request
 * and reply are plain JSON text. The nested provider passes every non-whitespace text event to
 * parseResponse, which parses it as a JSON array into users, read through getUsers.
 */
package app.smack;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

public class MultiUserSearchIq extends IQ {


    private final String extensionName = "MultiUserSearchExtension";
    private static String usersKey = "names";
    private ArrayList<String> searchNames;

    boolean sendRequest;
    private JSONArray users;



    public MultiUserSearchIq(){
        super("multiusersearch", "http://messenger.example/protocol/xmpp/iq/multiusersearch");
        searchNames = new ArrayList<String>();
    }

    public MultiUserSearchIq(ArrayList<String> searchNames){
        super("multiusersearch", "http://messenger.example/protocol/xmpp/iq/multiusersearch");
        // This empty list is replaced a few lines later by the caller's list, which is kept by
        // reference rather than copied.
        this.searchNames = new ArrayList<String>();
        this.setType(Type.get);
        this.sendRequest = true;
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(AppConfigManager.getInstance().getUsername()
                + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());

        this.searchNames = searchNames;
    }

    public JSONArray getUsers(){
        return this.users;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // close the child element's opening tag
        xml.append(">");
        if (sendRequest) {
            JSONObject body = new JSONObject();
            JSONArray searches = new JSONArray();
            for (String searchName : searchNames){
                searches.put(searchName);
            }
            try {
                body.put(usersKey, searches);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // optElement receives the JSONObject itself, so the element text is that object's
            // string form: a JSON object holding the names array.
            xml.optElement("req", body);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        // users starts as an empty array, so a reply whose text is not a valid JSON array leaves
        // getUsers returning an empty array rather than null.
        this.users = new JSONArray();
        try {
            this.users = new JSONArray(parser.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static class MultiUserSearchProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            MultiUserSearchIq iq = new MultiUserSearchIq();
            boolean done = false;

            Logger.w("MultiUserSearchExtension","start parse io result in users");
            // Stops at the closing multiusersearch tag. Each non-whitespace text event replaces users.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()){
                    iq.parseResponse(parser);
                }else if(eventType == XmlPullParser.END_TAG){
                    if(parser.getName().equals("multiusersearch")){
                        done = true;
                    }
                }
            }
            return   iq;
        }
    }
}
