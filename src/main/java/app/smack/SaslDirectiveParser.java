/*
 * Turns the UTF-8 bytes of a SASL digest message into ordered key/value entries: the constructor
 * decodes the text, parse walks it once from left to right, and getDirectives iterates what parse
 * collected, so it yields nothing before parse and repeats entries if parse runs twice.
 */
package app.smack;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Splits a SASL digest challenge or response (key=value or key="quoted value", comma separated)
 * into KeyValueHolder entries, in the order they appear.
 */
class SaslDirectiveParser {
    private final String text;
    private final ArrayList<KeyValueHolder> directives = new ArrayList<KeyValueHolder>();

    SaslDirectiveParser(byte[] bytes) {
        text = new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Throws SaslException on a directive without "=" or an unterminated quoted value.
     */
    void parse() throws SaslException {
        int i = 0;
        int len = text.length();
        // Entries are ranked from 0 in text order, so a=1,b="x" gives ranks 0 and 1.
        int rank = 0;
        while (i < len) {
            // skip separators and white space
            while (i < len && (text.charAt(i) == ',' || Character.isWhitespace(text.charAt(i)))) {
                i++;
            }
            if (i >= len) {
                break;
            }
            // The key runs to the next '=' anywhere ahead, so a trailing bare word throws even
            // after valid directives.
            int eq = text.indexOf('=', i);
            if (eq < 0) {
                throw new SaslException("Directive key without value.");
            }
            String key = text.substring(i, eq).trim();
            i = eq + 1;
            StringBuilder value = new StringBuilder();
            if (i < len && text.charAt(i) == '"') {
                i++;
                boolean closed = false;
                while (i < len) {
                    char c = text.charAt(i++);
                    // A backslash keeps the next character as is, so the quoted text a\"b gives
                    // a"b.
                    if (c == '\\' && i < len) {
                        value.append(text.charAt(i++));
                    } else if (c == '"') {
                        closed = true;
                        break;
                    } else {
                        value.append(c);
                    }
                }
                if (!closed) {
                    throw new SaslException("Unterminated quoted value.");
                }
            } else {
                // An unquoted value runs up to the next comma and is trimmed, so qop= auth ,x=1
                // gives auth.
                while (i < len && text.charAt(i) != ',') {
                    value.append(text.charAt(i++));
                }
            }
            directives.add(new KeyValueHolder(key, value.toString().trim(), rank++));
        }
    }

    Iterator getDirectives() {
        return directives.iterator();
    }
}
