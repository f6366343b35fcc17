/*
 * Asks to join a multi-user chat room with a reason, and reads whether the server accepted. The
 * two-argument constructor builds a set request whose req element holds a JSON object with the
 * room name and reason. The no-argument instance used by the provider writes only the empty child
 * element. The provider passes every text event in the reply to parseResult. success becomes true
 * once any text equals the success word exactly.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MucRoomSubscribeIQ extends IQ{


    private String roomNameKey = "mucroomname";

    private String reasonKey = "reason";

    private String successKey = "success";

    private String roomName;

    private String reason;

    private boolean success;

    /**
     * Package-private. It is true only for instances built with the request constructor.
     */
    boolean isRequest;

    public MucRoomSubscribeIQ() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#sub");
    }

    public MucRoomSubscribeIQ(String mucRoomName, String mReason) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#sub");
        isRequest = true;
        this.roomName = mucRoomName;
        this.reason = mReason;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }



    public boolean isSuccess() {
        return success;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // 设置子元素类型
        xml.append(">");

        if(isRequest){
            JSONObject content = new JSONObject();
            try {
                content.put(roomNameKey, roomName);
                // With org.json, putting a null value removes the key, so a null room name or
                // reason is left out of the JSON.
                content.put(reasonKey, reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            xml.optElement("req", content.toString());
        }
        return xml;
    }


    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            String result = parser.getText();
            // The text must match exactly, whitespace included. success is never reset, so one
            // matching text event is enough even if other text follows.
            if (successKey.equals(result)) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static class MucRoomSubscribeProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucRoomSubscribeIQ iq = new MucRoomSubscribeIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                // Whitespace text events also reach parseResult, but they cannot equal the success
                // word.
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                }else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("mucroom")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

}
