/*
 * Pulls the text of an XMPP stanza-error text element out of a raw XML string by plain string
 * search.
 */
package app.smack;

public class ErrorTextParser {

	public static String textTagSingleQuote = "<text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>";
	public static String textTagDoubleQuote = "<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">";
	public static String parseErrorText(String xml) throws Exception {
		int index = xml.indexOf(textTagSingleQuote);
		// Tries the single-quoted namespace form first, then the double-quoted one, and returns
		// null when neither appears.
		index = index == -1? xml.indexOf(textTagDoubleQuote):index;
		String errorText = null;
		if (index == -1)
			return errorText;
		// Both tag forms have the same length, so either one's length skips past the match.
		String leftAfterText = xml.substring(index + textTagSingleQuote.length());
		// Keeps the text up to the next '<' and turns &quot; back into a double quote, while other
		// entities stay escaped.
		errorText = leftAfterText.substring(0, leftAfterText.indexOf("<")).replaceAll("&quot;", "\"");
		
		return errorText;
	}
}
