/*
 * Generates an RSA key pair and keeps its modulus and exponents as hex strings. The constructor
 * generates again until the modulus and the private exponent each have exactly two hex digits per
 * key byte. getPublicKey and getPrivateKey then join those strings, and the private form is
 * byte-reversed for "akey.usb". If the RSA algorithm is unavailable, all three fields stay null
 * and both key getters return null.
 */
package app.im.module;

import app.utils.Logger;
import app.utils.StringUtils2;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class RsaKeyPair {
    /**
     * 公钥幂指数
     */
    private String publicExponent;

    /**
     * 公钥参数
     */
    private String modulus;

    /**
     * 私钥幂指数
     */
    private String privateExponent;

    public RsaKeyPair(int keySize) {
        boolean genKeyAgain = true;
        while (genKeyAgain) {
            KeyPairGenerator keyPairGen = null;
            try {
                keyPairGen = KeyPairGenerator.getInstance("RSA");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // Leaves all fields null; the key getters check for this and return null.
                return;
            }

            // 密钥Bit长度
            keyPairGen.initialize(keySize);
            // 生成密钥对
            KeyPair keyPair = keyPairGen.generateKeyPair();

            RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
            RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();

            BigInteger puExp = publicKey.getPublicExponent();
            BigInteger puMod = publicKey.getModulus();
            BigInteger prExp = privateKey.getPrivateExponent();

            // The public exponent is hex-encoded from its byte form by StringUtils2, while the
            // other two use BigInteger.toString(16).
            this.publicExponent = StringUtils2.getHexString(puExp.toByteArray());
            this.modulus = puMod.toString(16);
            this.privateExponent = prExp.toString(16);

            // toString(16) drops leading zeros, so a value whose top byte is small comes out
            // short; for keySize 1024 both strings must be exactly 256 characters, or the loop
            // generates again.
            if (modulus.length() == (keySize / 8) * 2 && privateExponent.length() == (keySize / 8) * 2) {// 有时候会出现生成的密钥位数不对
                genKeyAgain = false;
            }else{
                Logger.w("RSAKey", "generate key size illegal, regenerate it.");
            }
        }
        Logger.e("RSAKey", "generate RSA keys, size: " + keySize);
    }

    public String getN() {
        return modulus;
    }

    public String getE() {
        return publicExponent;
    }

    public String getD() {
        return privateExponent;
    }

    /**
     * 获得公钥对
     *
     * @return 公钥对
     */
    public String getPublicKey() {
        if (modulus == null || publicExponent == null || privateExponent == null) {
            return null;
        }
        // The modulus hex is followed directly by the public exponent hex, with no separator; the
        // private exponent is only checked, not included.
        return new StringBuffer().append(modulus).append(publicExponent).toString();
    }

    /**
     * 获得私钥对
     *
     * @return 私钥对
     */
    public String getPrivateKey(String keyType) {
        if (modulus == null || publicExponent == null || privateExponent == null) {
            return null;
        }
        String mud = modulus;
        String reversed = "";
        // For "akey.usb", the hex string is reversed one byte (two characters) at a time. For
        // example, "0a1b2c" becomes "2c1b0a". A null keyType throws here.
        if (keyType.equals("akey.usb")) {
            // The constructor's length check keeps both strings even in length, so each
            // two-character step ends exactly at an empty string.
            while (mud.length() > 0) {
                reversed += mud.substring(mud.length() - 2);
                mud = mud.substring(0, mud.length() - 2);
            }
            mud = reversed;
            // reversed is cleared so the exponent reversal below starts from an empty buffer.
            reversed = "";
        }
        // The private exponent gets the same pair-wise reversal for "akey.usb"; for any other
        // keyType both strings pass through unchanged.
        String privateExponent_USB = privateExponent;
        if (keyType.equals("akey.usb")) {
            while (privateExponent_USB.length() > 0) {
                reversed += privateExponent_USB.substring(privateExponent_USB.length() - 2);
                privateExponent_USB = privateExponent_USB.substring(0, privateExponent_USB.length() - 2);
            }
            privateExponent_USB = reversed;
        }
        return new StringBuffer().append(mud).append(privateExponent_USB).toString();
    }

}
