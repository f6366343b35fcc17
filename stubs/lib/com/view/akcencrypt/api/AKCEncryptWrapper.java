package com.view.akcencrypt.api;

import org.bouncycastle.math.ec.rfc7748.X25519;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's native end-to-end crypto library (a JNI library that can't load on the
 * JVM). It does the real cryptography in Java: X25519 key agreement (BouncyCastle) for the root
 * and head keys, HMAC-SHA256 key derivation for chain and message keys, AES-128-CBC with PKCS#5
 * padding for data, HMAC-SHA256 for message MACs and a SHA-256 digest as the content signature.
 * Keys are 32-byte X25519 keys as the key bundles carry them.
 */
public class AKCEncryptWrapper {

    private static final AKCEncryptWrapper INSTANCE = new AKCEncryptWrapper();

    public static AKCEncryptWrapper getInstance() {
        return INSTANCE;
    }

    /** Root key of the sender: DH(identity, their signed) | DH(one-time, their identity) | DH(one-time, their one-time). */
    public byte[] NativeSenderRootKey(byte[] myIdentityPrivate, byte[] myOneTimePrivate, byte[] theirSignedPublic,
                                      byte[] theirIdentityPublic, byte[] theirOneTimePublic) {
        return rootKey(agree(myIdentityPrivate, theirSignedPublic), agree(myOneTimePrivate, theirIdentityPublic),
                agree(myOneTimePrivate, theirOneTimePublic));
    }

    /** Root key of the receiver: the same three agreements seen from the other side. */
    public byte[] NativeReceiverRootKey(byte[] theirIdentityPublic, byte[] theirOneTimePublic, byte[] mySignedPrivate,
                                        byte[] myIdentityPrivate, byte[] myOneTimePrivate) {
        return rootKey(agree(mySignedPrivate, theirIdentityPublic), agree(myIdentityPrivate, theirOneTimePublic),
                agree(myOneTimePrivate, theirOneTimePublic));
    }

    /** The chain key after {@code count} ratchet steps (count 1 is the first chain key). */
    public byte[] NativeChainKey(byte[] rootKey, int count) {
        byte[] chainKey = hmac(rootKey, new byte[]{1});
        for (int i = 1; i < count; i++) {
            chainKey = NativeChainKeyNext(chainKey);
        }
        return chainKey;
    }

    public byte[] NativeChainKeyNext(byte[] chainKey) {
        return hmac(chainKey, new byte[]{2});
    }

    /** A message's unique material, from which its keys are derived. */
    public byte[] NativeMessageMF(byte[] seed) {
        return digest(seed);
    }

    /** 64 bytes: a 16-byte message key, a 16-byte IV and a 32-byte MAC key. */
    public byte[] NativeMessageKeyAndIVAndMac(byte[] chainKey, byte[] messageMF) {
        byte[] first = hmac(chainKey, concat(messageMF, new byte[]{1}));
        byte[] second = hmac(chainKey, concat(messageMF, new byte[]{2}));
        return concat(first, second);
    }

    /** 32 bytes: a 16-byte head key and a 16-byte head IV, the same for both parties. */
    public byte[] NativeMessageHeadKey(byte[] myIdentityPrivate, byte[] theirIdentityPublic) {
        return hmac(agree(myIdentityPrivate, theirIdentityPublic), "head".getBytes());
    }

    public byte[] NativeEncryptData(byte[] data, int length, byte[] key, byte[] iv) {
        return aes(Cipher.ENCRYPT_MODE, data, length, key, iv);
    }

    /** Returns an empty array when the data does not decrypt with this key. */
    public byte[] NativeDecryptData(byte[] data, int length, byte[] key, byte[] iv) {
        return aes(Cipher.DECRYPT_MODE, data, length, key, iv);
    }

    public byte[] NativeMessageHMAC(byte[] data, byte[] macKey) {
        return hmac(macKey, data);
    }

    public byte[] NativeSignature(byte[] data) {
        return digest(data);
    }

    /** 1 when the signature is the data's, else 0. */
    public int NativeVerifySignature(byte[] data, byte[] signature) {
        return MessageDigest.isEqual(digest(data), signature) ? 1 : 0;
    }

    private static byte[] agree(byte[] privateKey, byte[] publicKey) {
        byte[] shared = new byte[X25519.POINT_SIZE];
        X25519.scalarMult(privateKey, 0, publicKey, 0, shared, 0);
        return shared;
    }

    private static byte[] rootKey(byte[] dh1, byte[] dh2, byte[] dh3) {
        return hmac(new byte[32], concat(concat(dh1, dh2), dh3));
    }

    private static byte[] aes(int mode, byte[] data, int length, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data, 0, length);
        } catch (GeneralSecurityException e) {
            return new byte[0];
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] ret = new byte[a.length + b.length];
        System.arraycopy(a, 0, ret, 0, a.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }
}
