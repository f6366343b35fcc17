package ak.codec;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding) for protobuf payloads carried in IQs and
 * messages. Encoding writes no line breaks; decoding skips line breaks and white space.
 * android.util.Base64, since java.util.Base64 is missing below Android API 26.
 */
public class Base64Codec {

    private Base64Codec() {
    }

    public static String encodeBytes(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Throws IOException when the text is not Base64. */
    public static byte[] decode(String s) throws IOException {
        try {
            return decode(s.getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
