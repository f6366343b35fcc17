package app.smack;

import java.util.Iterator;

/**
 * Holds the rspauth value taken from the server's response directives. It is null when parsing
 * failed or the directive was missing.
 */
class SaslResponseAuth {
    private String responseValue = null;

    /*
     * Parses the response sent by the server and extracts the rspauth directive.
     *
     * @param serverResponse
     *            the response sent by the server to the client's response.
     */
    SaslResponseAuth(byte[] serverResponse) throws SaslException {
        SaslDirectiveParser parser = new SaslDirectiveParser(serverResponse);
        try {
            parser.parse();
            parseDirectives(parser);
        } catch (SaslException e) {
            // parse failures are ignored; getResponseValue() then returns null
        }
    }

    void parseDirectives(SaslDirectiveParser parser) throws SaslException {
        Iterator iterator = parser.getDirectives();
        while (iterator.hasNext()) {
            KeyValueHolder directive = (KeyValueHolder) iterator.next();
            // If rspauth appears more than once, the last value is kept.
            if (directive.getFirst().equals("rspauth")) {
                responseValue = directive.getSecond();
            }
        }

        // The constructor catches this exception, so the only visible effect is a null response
        // value.
        if (responseValue == null) {
            throw new SaslException("Missing response-auth directive.");
        }
    }

    /**
     * @return the value of the rspauth directive.
     */
    public String getResponseValue() {
        return responseValue;
    }
}
