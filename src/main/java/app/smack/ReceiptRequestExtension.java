/*
 * Message extension that asks the server for a receipt and carries the message id. getElementName
 * and getNamespace report a request element. toXML instead writes a self-closing received element
 * in the same namespace with only the id attribute.
 */
package app.smack;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * 服务器回执请求扩展
 */
public class ReceiptRequestExtension implements ExtensionElement {

    /**
     * 消息id
     */
    String id = null;


    @Override
    public String getElementName() {
        return "request";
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

        // serialized as a "received" element
        buf.append("<").append("received").append(" xmlns='").append(
                getNamespace()).append("'");

        // The id is appended without escaping, and a null id is written as the text null.
        buf.append(" id='").append(id).append("'/>");
        return buf.toString();
    }


}
