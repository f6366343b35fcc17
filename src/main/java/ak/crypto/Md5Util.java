/*
 * Computes MD5 digests of strings and of file contents and renders them as hex. MD5Hash delegates
 * to MD5Encode, and every path goes through newDigest and toHex; each call takes a fresh
 * MessageDigest, so calls share no state.
 */
package ak.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex characters.
 */
public class Md5Util {

    private Md5Util() {
    }

    /**
     * MD5 of the UTF-8 bytes of s.
     */
    public static String MD5Encode(String s) {
        return toHex(newDigest().digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Same digest as MD5Encode; used to name files after a key.
     */
    public static String MD5Hash(String s) {
        return MD5Encode(s);
    }

    /**
     * MD5 of the file's contents, or null when it cannot be read.
     */
    public static String calculateMD5(File file) {
        // A null file, a missing path or a directory yields null, the same answer as a read
        // failure.
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest digest = newDigest();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Reads in 8 KB chunks, so a large file is never held whole in memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static MessageDigest newDigest() {
        try {
            // MD5 is a required algorithm on Java platforms, so the checked exception is rethrown
            // unchecked instead of being declared.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0xf is
            // 10, giving 'a'; then 0xAB & 0xf is 11, giving 'b'.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
