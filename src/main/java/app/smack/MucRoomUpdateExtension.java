/*
 * Turns a room-update extension's text into a JSON object and back. The provider gathers the text
 * until the element closes, trims it and parses it into a RoomInfo. toXML writes that same JSON,
 * escaped, inside an x element of the roomupdate namespace. When parsing fails, the extension has
 * no RoomInfo and toXML writes an empty element.
 */
package app.smack;

import app.utils.Logger;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Group message telling the members that the room's settings changed. The text is a JSON object
 * with the room's simple "name" and a Base64 Akeychat.MucRoomUpdatePresenceMessage in "protoinfo".
 */
public class MucRoomUpdateExtension implements ExtensionElement {
    public static String elementName = "x";
    public static String namespace = "http://jabber.org/protocol/muc#roomupdate";

    private RoomInfo roomInfo;

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        if (roomInfo != null && roomInfo.roomData != null) {
            // Escaping keeps quotes, ampersands and angle brackets in the JSON from breaking the
            // surrounding XML.
            buf.append(org.jivesoftware.smack.util.StringUtils.escapeForXmlText(roomInfo.roomData.toString()));
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    /**
     * The room data carried by the extension.
     */
    public static class RoomInfo {
        private final JSONObject roomData;

        /**
         * Package-private, so only code in this package can build a RoomInfo.
         */
        RoomInfo(JSONObject roomData) {
            this.roomData = roomData;
        }

        public JSONObject getRoomData() {
            return roomData;
        }
    }

    public static class MucRoomUpdateProvider extends ExtensionElementProvider<MucRoomUpdateExtension> {
        /**
         * Text that is not a JSON object leaves getRoomInfo() null.
         */
        @Override
        public MucRoomUpdateExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucRoomUpdateExtension ext = new MucRoomUpdateExtension();
            // Text from every event, including any inside nested child elements, is concatenated
            // before parsing.
            StringBuilder text = new StringBuilder();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    done = true;
                }
            }
            try {
                // Trimming drops the whitespace around the JSON, so a payload padded with newlines
                // still parses as the object alone.
                ext.roomInfo = new RoomInfo(new JSONObject(text.toString().trim()));
            } catch (Exception e) {
                Logger.w("MucRoomUpdateExtension", "illegal room data:" + e.getMessage());
            }
            return ext;
        }
    }
}
