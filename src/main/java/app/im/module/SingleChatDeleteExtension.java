/*
 * Smack extension element for a single-chat message-delete presence payload that carries one text
 * body. SingleChatDeleteProvider fills protobuf from the stream through readText, and toXML writes
 * it back inside an element named by elementName with the class namespace.
 */
package app.im.module;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class SingleChatDeleteExtension implements ExtensionElement {
    // 文本原生协议数据
    private String protobuf;

    /**
     * Public static and not final. Parsing stops at end tags with this name, so reassigning it
     * changes both output and parsing for every instance.
     */
    public static String elementName = "x";
    public static String namespace = "http://akey.im/protocol/xmpp/presence/singlechatmessage#delete";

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
        // protobuf is appended raw, without escaping, so it must already be legal element content.
        buf.append("<").append(getElementName()).append(" xmlns=").append("\"").append(getNamespace()).append("\"").append(">");
        // A null or empty body leaves just the opening and closing tags.
        if (!TextUtils.isEmpty(protobuf)) {
            buf.append(protobuf);
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    protected void readText(XmlPullParser parser) throws Exception {
        try {
            // Errors from getText are swallowed, so protobuf keeps whatever it held before.
            this.protobuf = parser.getText();
        } catch (Exception e) {
        }
    }

    /**
     * 信息原生协议解析器
     *
     */
    public static class SingleChatDeleteProvider extends ExtensionElementProvider<SingleChatDeleteExtension> {
        @Override
        public SingleChatDeleteExtension parse(XmlPullParser parser, int depth) throws Exception {
            // Each parse creates a new extension whose protobuf starts null. It stays null when
            // the element has no non-whitespace text.
            SingleChatDeleteExtension extension = new SingleChatDeleteExtension();
            boolean done = false;
            // Loops to the closing tag named elementName. Each non-whitespace TEXT event replaces protobuf, so
            // only the final text chunk survives.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    extension.readText(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(SingleChatDeleteExtension.elementName))
                        done = true;
                }
            }
            return extension;
        }
    }
}
