/*
 * Sends a set IQ that asks the server to change a group room's owner, and parses the reply. The
 * two-argument constructor marks the instance as an owner change and addresses it to the server
 * domain. getIQChildElementBuilder then writes a req element holding JSON under the mucroom and
 * owner keys. Replies come from the nested provider, which makes an empty instance and passes
 * non-whitespace text to parseChildElement, where only the exact text "success" sets success.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * package_name:ak.smack
 * Reason：更改群的群主
 */
public class MucRoomOwnerChangeIQ extends IQ{
    private boolean success = false;
    private String resultText;
    private String ownerKey = "owner";
    private String successValue = "success";
    private String roomId;
    private String owner;
    private String roomKey = "mucroom";
    boolean isOwnerChange = false; //是否为群主变更

    /**
     * Reply holder for the provider: isOwnerChange stays false, so serialization writes no req
     * element.
     */
    public MucRoomOwnerChangeIQ() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroomownerchange");
    }
    public MucRoomOwnerChangeIQ(String roomId,String nwner) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroomownerchange");
        this.roomId = roomId;
        this.isOwnerChange = true;
        this.owner = nwner;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }
    public boolean isSuccess() {
        return success;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's start tag so req nests inside it.
        xml.append(">");
        if (isOwnerChange) {
            JSONObject json = new JSONObject();
            try {
                json.put(roomKey, roomId);
                json.put(ownerKey, owner);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For example, roomId "r1" and owner "u2" give {"mucroom":"r1","owner":"u2"}.
            xml.optElement("req", json.toString());
        }
        return xml;
    }
    /**
     * The comparison is exact, so " success" with spaces does not match. success is never reset to
     * false, so once any text event equals "success" it stays true.
     */
    protected void parseChildElement(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            if (successValue.equals(resultText)) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the raw text of the last non-whitespace text event, or null if the reply had none.
     */
    public String getmResult () {
        return resultText;
    }

    public static class MucRoomOwnerChangeProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucRoomOwnerChangeIQ iq = new MucRoomOwnerChangeIQ();
            boolean done = false;

            // The loop ends at the closing mucroom tag. Later non-whitespace text events overwrite resultText.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    iq.parseChildElement(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(iq.getChildElementName())) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }
}
