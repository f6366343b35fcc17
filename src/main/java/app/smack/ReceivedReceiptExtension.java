/*
 * Represents the server's receipt for a message, holding its id, type and timestamp. The nested
 * provider plugs into Smack's embedded-extension parsing. For each element it reads the id, type
 * and timestamp attributes into a new instance and ignores any nested content. toXML writes back
 * only the id, so type and timestamp are dropped when the extension is serialized.
 */
package app.smack;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

/**
 * 服务器回执消息扩展
 */
public class ReceivedReceiptExtension implements ExtensionElement {

    /**
     * 消息id
     */
    String id = null;

    private String type = null;

    /**
     * Kept as the raw attribute text; nothing here parses it into a number or date.
     */
    private String timestamp = null;

    public ReceivedReceiptExtension(String id, String type, String timestamp) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
    }

    public String getTimestamp(){
        return timestamp;
    }

    @Override
    public String getElementName() {
        return "received";
    }

    @Override
    public String getNamespace() {
        return "http://akey.im/protocol/xmpp/extend/server-receipts";
    }


    /**
     * 设置 回执id
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getId(){
        return id;
    }

    @Override
    public String toXML() {

        StringBuilder buf = new StringBuilder();

        buf.append("<").append(getElementName()).append(" xmlns='").append(
                getNamespace()).append("'");

        // The id is written unescaped, and a null id prints as null.
        buf.append(" id='").append(id).append("'/>");
        return buf.toString();
    }

    public String getType() {
        return type;
    }

    public static class ReceivedReceiptProvider extends EmbeddedExtensionProvider {

        @Override
        protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace, Map attributeMap, List content) {
            // Delegates to buildReceipt, which takes typed parameters and can be overridden.
            return buildReceipt(currentElement, currentNamespace, attributeMap, content);
        }


        protected ReceivedReceiptExtension buildReceipt(String elementName, String namespace, Map<String, String> attributes, List<? extends ExtensionElement> content) {
            // A missing attribute comes back null from the map, so the matching field stays null.
            return new ReceivedReceiptExtension(attributes.get("id"), attributes.get("type"), attributes.get("timestamp"));
        }
    }


}
