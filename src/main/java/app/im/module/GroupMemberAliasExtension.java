package app.im.module;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import ak.codec.Base64Codec;
import app.utils.Logger;

/**
 * Group message telling the members that one member's nickname in the group changed. Like the
 * room update, its text is a JSON object with the room's simple "name" and a Base64
 * Akeychat.MucRoomUpdatePresenceMessage in "protoinfo" (username and nickname of the member, the
 * group's new version codes). Its provider must be registered with ProviderManager.
 */
public class GroupMemberAliasExtension implements ExtensionElement, MemberAliasInfo {

    public static final String ELEMENT = "x";

    public static final String NAMESPACE = "http://jabber.org/protocol/muc#memberalias";

    private JSONObject data;

    private MemberInfo memberInfo;

    @Override
    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
        if (data != null) {
            buf.append(org.jivesoftware.smack.util.StringUtils.escapeForXmlText(data.toString()));
        }
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }

    public static class Provider extends ExtensionElementProvider<GroupMemberAliasExtension> {
        /**
         * Text that is not such a JSON object leaves getMemberInfo() null.
         */
        @Override
        public GroupMemberAliasExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            GroupMemberAliasExtension ext = new GroupMemberAliasExtension();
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
                ext.data = new JSONObject(text.toString().trim());
                byte[] proto = Base64Codec.decode(ext.data.getString("protoinfo"));
                ext.memberInfo = new MemberInfo(Akeychat.MucRoomUpdatePresenceMessage.parseFrom(proto));
            } catch (Exception e) {
                Logger.w("GroupMemberAliasExtension", "illegal member alias data:" + e.getMessage());
            }
            return ext;
        }
    }
}
