package ak.im.abkey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex characters, the form the key stores and the firmware info
 * carries.
 */
public class HashUtils {

    private HashUtils() {
    }

    /**
     * MD5 of data as a hex string
     */
    public static String MD5Hash(byte[] data) throws NoSuchAlgorithmException {
        return toHex(MessageDigest.getInstance("MD5").digest(data));
    }

    /**
     * MD5 of data as the bytes of its hex string (32 bytes)
     */
    public static byte[] MD5HashStream(byte[] data) throws NoSuchAlgorithmException {
        return MD5Hash(data).getBytes();
    }

    /**
     * Whether file has the MD5 md5 (hex, either case)
     */
    public static boolean checkMD5(String md5, File file) throws IOException {
        if (md5 == null || file == null || !file.isFile()) {
            return false;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return md5.trim().equalsIgnoreCase(toHex(digest.digest()));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
