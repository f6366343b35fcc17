/*
 * Encrypts and decrypts raw bytes with AES in ECB mode without padding, and draws 4-byte random
 * values.
 */
package ak.im.abkey;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static byte[] ecbModeEncryption(byte[] plaintext, byte[] outsideKey) throws Exception {
        // With NoPadding, doFinal throws unless the input length is a multiple of 16, so callers
        // pass whole blocks such as 32 bytes.
        Cipher      cipher     = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, buildAesKey(outsideKey));
        return cipher.doFinal(plaintext);
    }

    public static byte[] ecbModeDecryption(byte[] encryption, byte[] outsideKey) throws Exception {
        Cipher      cipher     = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, buildAesKey(outsideKey));
        return cipher.doFinal(encryption);
    }

    private static Key buildAesKey(byte []key) throws Exception {
        // The key bytes are used as given, and init rejects any length AES does not accept.
        return new SecretKeySpec(key, "AES");
    }
    
    public static byte[] randomGenerateAN(){
        byte []AN = new byte[4];
        SecureRandom random = new SecureRandom();
        random.nextBytes(AN);
        return AN;
    }
}
