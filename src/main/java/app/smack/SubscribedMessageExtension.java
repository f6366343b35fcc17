/*
 * Carries a SubscribedMessage protobuf received as Base64 text inside an x element in the
 * newsubscribe namespace. The nested provider reads events up to the closing x tag and decodes
 * each non-whitespace text through decodeSubscribedMessage into the private field returned by
 * getSubscribedMessage. toXML writes a readable summary, either the type and subscriber or the
 * object's string form, instead of re-encoding the message.
 */
package app.smack;

import ak.codec.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Extension carrying a Base64-encoded SubscribedMessage.
 */
public class SubscribedMessageExtension implements ExtensionElement{
    /** Extension Element Name. */
    public static String elementName = "x";
    /** Extension Namespace. */
    public static String namespace = "http://jabber.org/protocol/newsubscribe";

    /**
     * Null until parsed, or when decoding failed.
     */
    private Akeychat.SubscribedMessage subscribedMessage;

    public SubscribedMessageExtension() {
        super();
    }

    public Akeychat.SubscribedMessage getSubscribedMessage() {
        return subscribedMessage;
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
        if (subscribedMessage != null) {
            buf.append("type:" + subscribedMessage.getType());
            buf.append(",subscriber:" + subscribedMessage.getSubscriber());
            buf.append(",and other info,ni xu yao de hua zi ji qu da yin ba");
        } else {
            buf.append("packet hash:" + this);
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }


    public static class SubscribedMessageExtensionProvider extends ExtensionElementProvider<SubscribedMessageExtension> {

        @Override
        public SubscribedMessageExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            boolean done = false;
            SubscribedMessageExtension extension = new SubscribedMessageExtension();
            while(!done){
                try {
                    int eventType = parser.next();
                    // getName is null for text events; it is only dereferenced on END_TAG, where
                    // it is set.
                    String elementName = parser.getName();
                    if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()){
                        extension.subscribedMessage = decodeSubscribedMessage(parser.getText());
                    }else if(eventType == XmlPullParser.END_TAG){
                        // Compares the literal "x" rather than the static elementName field, so
                        // reassigning that field does not change where parsing stops.
                        if(elementName.equals("x")){
                            done = true;
                        }
                    }
                } catch (Exception e) {
                    // Any parser error ends the loop early and returns the extension with whatever
                    // was decoded so far.
                    e.printStackTrace();
                    break;
                }
            }
            return extension;
        }

        /**
         * Failures return null instead of throwing, so undecodable text replaces an earlier
         * decoded message with null.
         */
        private Akeychat.SubscribedMessage decodeSubscribedMessage(String base64) throws Exception {
            Akeychat.SubscribedMessage message = null;
            try{
                message = Akeychat.SubscribedMessage.parseFrom(Base64Codec.decode(base64));
            }catch (Exception e){
                e.printStackTrace();
            }
            return message;
        }

    }
}
