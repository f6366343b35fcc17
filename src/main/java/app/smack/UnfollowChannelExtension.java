/*
 * Carries a ChannelUnSubscribePrecense protobuf received as Base64 text in an x element in the
 * unsubscribechannel namespace. The nested provider reads events until the closing x tag and
 * decodes each non-whitespace text through decodeUnsubscribePresence into the private field
 * returned by getSubscribedMessage. toXML writes the protobuf's string form or the object's
 * string, not the Base64 encoding, so its output cannot be parsed back.
 */
package app.smack;

import ak.codec.Base64Codec;
import app.utils.Logger;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Extension carrying a Base64-encoded ChannelUnSubscribePrecense.
 */

public class UnfollowChannelExtension implements ExtensionElement{
    /** Extension Element Name. */
    public static String elementName = "x";
    /** Extension Namespace. */
    public static String namespace = "http://akey.im/protocol/xmpp/iq/unsubscribechannel";

    /**
     * Null until parsed, or when decoding failed.
     */
    private Akeychat.ChannelUnSubscribePrecense unsubscribePresence;

    public UnfollowChannelExtension() {
        super();
    }

    /**
     * Returns the decoded unsubscribe payload, or null.
     */
    public Akeychat.ChannelUnSubscribePrecense getSubscribedMessage() {
        return unsubscribePresence;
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
        if (unsubscribePresence != null) {
            buf.append("type:" + unsubscribePresence.toString());
        } else {
            buf.append("packet hash:" + this);
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }


    public static class UnfollowChannelExtensionProvider extends ExtensionElementProvider<UnfollowChannelExtension> {

        @Override
        public UnfollowChannelExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            boolean done = false;
            UnfollowChannelExtension unFollowPresence = new UnfollowChannelExtension();
            while(!done){
                try {
                    int eventType = parser.next();
                    // getName is null for text events; it is only dereferenced on END_TAG, where
                    // it is set.
                    String elementName = parser.getName();
                    if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()){
                        unFollowPresence.unsubscribePresence = decodeUnsubscribePresence(parser.getText());
                    }else if(eventType == XmlPullParser.END_TAG){
                        // Compares the literal "x", not the static elementName field, so
                        // reassigning that field does not move the stop point.
                        if(elementName.equals("x")){
                            done = true;
                        }
                    }
                } catch (Exception e) {
                    // A parser error ends the loop early and returns whatever was decoded so far.
                    Logger.w("UnfollowChannelPresence", "parse excp");
                    e.printStackTrace();
                    break;
                }
            }
            return unFollowPresence;
        }

        /**
         * Failures are logged and return null, so undecodable text replaces an earlier decoded
         * payload with null.
         */
        private Akeychat.ChannelUnSubscribePrecense decodeUnsubscribePresence(String base64) throws Exception {
            Akeychat.ChannelUnSubscribePrecense msg = null;
            try{
                msg = Akeychat.ChannelUnSubscribePrecense.parseFrom(Base64Codec.decode(base64));
            }catch (Exception e){
                e.printStackTrace();
                Logger.w("UnfollowChannelPresence", "parse result excp");
            }
            return msg;
        }

    }
}
