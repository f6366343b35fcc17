/*
 * Maps an XMPP extension element "x" in the subscribechannel namespace onto a protobuf
 * channel-subscribe presence. The nested provider reads the element's Base64 text, decodes it into
 * the presence, and leaves it on a new extension that getSubscribedMessage exposes. toXML writes a
 * readable text dump rather than the encoded form, so its output is not what the provider reads
 * back.
 */
package app.smack;

import ak.codec.Base64Codec;
import app.utils.Logger;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChannelSubscribePresenceExtension implements ExtensionElement {

	public static String ELEMENT_NAME = "x";
	public static String NAMESPACE = "http://akey.im/protocol/xmpp/iq/subscribechannel";

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}
	/**
	 * Null until the provider decodes a text node, and stays null when decoding fails or the
	 * element holds no text.
	 */
	private Akeychat.ChannelSubscribePrecense presence;
	
	public static class ChannelSubscribePresenceExtensionProvider extends ExtensionElementProvider<ChannelSubscribePresenceExtension>{
		private final String TAG = "FollowChannelPresence";
		@Override
		public ChannelSubscribePresenceExtension parse(XmlPullParser parser, int initialDepth)
				throws Exception {
			ChannelSubscribePresenceExtension result;
			boolean done = false;
			result = new ChannelSubscribePresenceExtension();
			try {
				// Reads until the closing "x" tag, and a later text node replaces the presence
				// decoded from an earlier one.
				while (!done) {
					int eventType = parser.next();
					String elementName = parser.getName();
					if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
						result.presence = decodePresence(parser.getText());
					} else if (eventType == XmlPullParser.END_TAG && (elementName.equals("x"))) {
						done = true;
					}
				}
			} catch (Exception e) {
				// Any parser failure is logged and swallowed, so the caller still gets the
				// extension, possibly with a null presence.
				Logger.w(TAG, "parse excp");
				e.printStackTrace();
			}
			return result;
		}
			
		private Akeychat.ChannelSubscribePrecense decodePresence(String base64) throws Exception {
			Akeychat.ChannelSubscribePrecense presence = null;
			try {
				// Returns null rather than throwing when the text is not valid Base64 or not a
				// valid message.
				presence = Akeychat.ChannelSubscribePrecense.parseFrom(Base64Codec.decode(base64));
			} catch (Exception e) {
				e.printStackTrace();
				Logger.w(TAG, "parse result excp");
			}
			return presence;
		}
	}

	public Akeychat.ChannelSubscribePrecense getSubscribedMessage() {
		return presence;
	}

	@Override
	public String toXML() {
		StringBuilder _str = new StringBuilder();
 		_str.append("<").append(getElementName()).append(" xmlns=\"")
 				.append(getNamespace()).append("\">");
 		
 		if (this.presence != null) { 			
 			_str.append("type:" + this.presence.toString());
 		} else {
 			_str.append("packet hash:" + this);
 		}
 		_str.append("</").append(getElementName()).append(">");
 		return _str.toString();
	}
}
