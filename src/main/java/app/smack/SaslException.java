package app.smack;

import java.io.IOException;

/**
 * This package's counterpart of javax.security.sasl.SaslException, which Android lacks.
 */
public class SaslException extends IOException {
    public SaslException(String message) {
        super(message);
    }
}
