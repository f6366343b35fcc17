/*
 * Carries the plain text of an "endsessioninfo" element in the jabber:client namespace: the
 * provider copies the element's non-whitespace text into content, and toXML wraps that text back
 * in the same element.
 */
package app.smack;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class EndSessionInfo implements ExtensionElement {

	public static String ELEMENT_NAME = "endsessioninfo";
	public static String NAMESPACE = "jabber:client";

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	/**
	 * Raw text of the element, null when the element held only whitespace or nothing.
	 */
	String content;

	public EndSessionInfo() {
	
	}

	public String getmContent() {
		return content;
	}

	@Override
	public CharSequence toXML() {
		StringBuilder _str = new StringBuilder();

		_str.append("<").append(getElementName()).append(" xmlns=\"")
				.append(getNamespace()).append("\">");

		// A null or empty content yields an element with no body between its open and close tags.
		if (!TextUtils.isEmpty(content))
			_str.append(content);

		_str.append("</").append(getElementName()).append(">");

		return _str.toString();
	}

	protected void parseContent(XmlPullParser parser) throws Exception {
		try {
			// Failures are swallowed, leaving content as it was.
			content = parser.getText();

		} catch (Exception e) {
		}

	}

	public static class EndSessionInfoProvider extends ExtensionElementProvider<EndSessionInfo> {

		public EndSessionInfoProvider() {
			super();
		}

		@Override
		public EndSessionInfo parse(XmlPullParser parser, int initialDepth) throws Exception {
			EndSessionInfo extension = new EndSessionInfo();
			boolean done = false;
			// Each text node overwrites content, so when the element holds several non-whitespace
			// text runs only the last one is kept.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
					extension.parseContent(parser);
				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals(EndSessionInfo.ELEMENT_NAME)) {
					done = true;
				}
			}
			return extension;
		}
	}
}
