/*
 * Serves both sides of one IQ. The searcher constructor builds a get request to the server domain,
 * carrying {"searcher":...} as JSON in a req element. The no-argument constructor is filled by the
 * nested provider from a reply. The provider passes each non-whitespace text node to
 * parseResponse, which turns the JSON array into ContactInfo objects. The raw text is kept, so the
 * reply can be written back out as a result element.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks a user up by public id or phone number. The reply text is a JSON array of
 * {"name","asimid","nickname","friend"} objects.
 */
public class AsimIdQueryIq extends IQ {
    /**
     * Only the searcher constructor sets this, so only requests write req.
     */
    private boolean isRequest = false;
    private String searcher;
    private String resultText;
    private List<ContactInfo> contacts;

    public AsimIdQueryIq(String searcher) {
        super("asimidquery", "http://messenger.example/protocol/xmpp/iq/asimidquery");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.searcher = searcher;
        isRequest = true;
    }

    public AsimIdQueryIq() {
        super("asimidquery", "http://messenger.example/protocol/xmpp/iq/asimidquery");
    }

    /**
     * Null when no reply text was parsed.
     */
    public List<ContactInfo> getAsimIdAndPhoneNumbers() {
        return contacts;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The builder arrives with the child element's opening tag still open, so '>' goes in
        // before req or result.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            req.put("searcher", searcher);
            xml.optElement("req", req.toJSONString());
        } else if (null != resultText) {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            JSONArray array = JSONArray.parseArray(text);
            // The list is filled separately and assigned only after every element converts, so a
            // bad element leaves the earlier contacts and resultText untouched.
            List<ContactInfo> list = new ArrayList<ContactInfo>();
            for (int i = 0; i < array.size(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Each field comes from getString, so a missing key gives null in that slot:
                // [{"name":"a","asimid":"b"}] yields null nickname and friend.
                list.add(new ContactInfo(o.getString("name"), o.getString("asimid"),
                        o.getString("nickname"), o.getString("friend")));
            }
            contacts = list;
            resultText = text;
        } catch (Exception e) {
            Logger.w("AsimIdQueryIq", "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class AsimIdQueryIqProvider extends IQProvider<AsimIdQueryIq> {
        @Override
        public AsimIdQueryIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            AsimIdQueryIq iq = new AsimIdQueryIq();
            boolean done = false;
            // Reads up to the end tag at the starting depth; if several text nodes parse, the last
            // one wins.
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
