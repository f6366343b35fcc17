/*
 * Carries a text payload inside an x element of the cleanunread namespace in both directions:
 * toXML writes the stored text between the opening and closing tags, and the nested provider fills
 * it from incoming XML through readText. Only the provider sets the payload, so an instance made
 * with new has no text and toXML yields an element with nothing inside. getProtobuf returns the
 * kept text, or null if none was read.
 */
package app.smack;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Presence telling the user's other devices that a session's unread count was cleared. The text is
 * a Base64-encoded Akeychat.ChatSessionCleanUnreadPresence.
 */
public class CleanUnreadExtension implements ExtensionElement {
    // 文本原生协议数据
    private String protobuf;

    /**
     * Static and not final, so every instance and the provider's end-tag check share it; changing
     * it alters both the written element and where parsing stops.
     */
    public static String elementName = "x";
    public static String namespace ="http://messenger.example/protocol/xmpp/presence/session#cleanunread";

    public String getProtobuf() {
        return protobuf;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        // 返回为三级节点so的命名空间
        return namespace;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        // With no payload the result is the opening tag followed directly by the closing x tag;
        // the text is appended as is, without XML escaping.
        buf.append("<").append(getElementName()).append(" xmlns=").append("\"").append(getNamespace()).append("\"").append(">");
        if (!TextUtils.isEmpty(protobuf)) {
            buf.append(protobuf);
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    protected void readText(XmlPullParser parser) throws Exception {
        try {
            // Any exception from getText is dropped, so protobuf keeps its previous value.
            this.protobuf = parser.getText();
        } catch (Exception e) {
        }
    }

    /**
     * 信息原生协议解析器
     *
     */
    public static class CleanUnreadProvider extends ExtensionElementProvider<CleanUnreadExtension> {
        @Override
        public CleanUnreadExtension parse(XmlPullParser parser, int depth) throws Exception {
            CleanUnreadExtension extension = new CleanUnreadExtension();
            boolean done = false;
            // Reads until the end tag named elementName. Every non-whitespace TEXT event overwrites protobuf, so
            // only the last text chunk is kept.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    extension.readText(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Only the tag name is compared, not the depth, so the first closing tag named
                    // x ends the loop.
                    if (parser.getName().equals(CleanUnreadExtension.elementName))
                        done = true;
                }
            }
            return extension;
        }
    }
}
