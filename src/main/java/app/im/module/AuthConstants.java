package app.im.module;

import java.nio.charset.Charset;

/**
 * Constants of the Bluetooth key's authentication.
 */
public class AuthConstants {

    /**
     * AES-128 key the app and the key device share to encrypt the authentication challenge and
     * decrypt the device's response (the device stand-in uses the same key).
     */
    public static final byte[] KEY = "ABKey-Auth-Key-1".getBytes(Charset.forName("US-ASCII"));
}
