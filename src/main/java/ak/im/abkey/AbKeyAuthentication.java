/*
 * Runs a challenge–response handshake over the BLE stack and keeps the session value it yields.
 * createChallengeRequest clears earlier state, draws a fresh 4-byte nonce, places it at the start
 * of a 32-byte zero block, AES-ECB-encrypts the block with AuthConstants.KEY and wraps it in key,
 * payload and L2 packages. accessAuthentication sends that package, waits for an acknowledgment
 * and passes the reply to parseKn. parseKn decrypts the reply, and authentication accepts it only
 * if its first 4 bytes equal the stored nonce; it then saves the next 4 bytes as Kn and marks the
 * session effective. createAccessTokenKeyPackage needs that Kn.
 */
package ak.im.abkey;

import ak.im.blue.packet.L2Header;
import ak.im.blue.packet.L2Package;
import ak.im.blue.packet.L2Payload;
import ak.im.blue.packet.KeyPackage;
import app.im.module.BaseABKey;
import app.im.module.ConnectionDisconnectedException;
import app.im.module.AuthConstants;
import app.im.sdk.manager.BleProtocolStack;
import app.utils.Logger;
import app.utils.ByteUtils;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * AbKeyAuthentication主要是负责跟AbKey的认证交互。
 *
 */
public class AbKeyAuthentication {

    static private final String TAG = "ABKeyAuthentication";

    /**
     * Null until getAuthNonce creates it, and reset by invalidation so each challenge gets a new
     * one.
     */
    private byte []authNonce; //挑战报文内的院凑字节序列
    private byte []sessionKn;
    /**
     * Set true only when a reply echoes the current nonce, and cleared by invalidation.
     */
    private boolean effective = false;

    /**
     * Creates the nonce lazily, so building the challenge and checking the reply use the same
     * bytes.
     */
    private byte[] getAuthNonce(){
        if (authNonce == null){
            authNonce = randomGenerateAN();
        }
        return authNonce;
    }

    public boolean authentication(byte []an,byte []kn){
        boolean success = true;
        Logger.e(TAG,"" + ByteUtils.getHexString(an));
        // If no challenge was built, authNonce is null and any non-null an fails the check.
        if (Arrays.equals(an,authNonce)){
            sessionKn = kn;
            effective = true;
        }else{
            success = false;
        }
        return success;
    }

    public byte[] getKn(){
        return sessionKn;
    }

    public static byte[] randomGenerateAN(){
        // Four bytes from SecureRandom, later matched against plaintext bytes 0–3 of the reply.
        byte []AN = new byte[4];
        SecureRandom random = new SecureRandom();
        random.nextBytes(AN);
        return AN;
    }

    public boolean isEffective() {
        return effective;
    }

    /**
     * 访问认证
     */
    public boolean accessAuthentication() {
        Logger.i(TAG,"accessAuthentication");
        byte[] result = null;
        L2Package l2Package = null;
        try {
            // Any failure while building or sending returns false before waiting for a reply.
            result = sendAccessRequest();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            // The reply is fetched only after an acknowledged send; otherwise the attempt fails.
            if(BleProtocolStack.getInstance().waitSendSuccess(result)){
                l2Package = BleProtocolStack.getInstance().obtainedResults(result);
            }else{
                Logger.d(TAG,"accessAuthentication not ack!");
                return false;
            }
        } catch (ConnectionDisconnectedException e) {
            // On disconnect l2Package stays null, so parseKn logs it and returns false.
            e.printStackTrace();
        }
        //parse
        return parseKn(l2Package);
    }

    private byte[] sendAccessRequest() throws Exception {
        L2Package l2Package = createChallengeRequest();
        return  BleProtocolStack.getInstance().sendL2Package(l2Package);
    }

    /**
     * 创建认证请求数据
     */
    public L2Package createChallengeRequest() throws Exception {
        // The old nonce must be cleared first, or getAuthNonce would return it again.
        invalidation();
        getAuthNonce();
        byte[] encodedChallenge =  AesCipher.ecbModeEncryption(buildPlaintextChallenge(), AuthConstants.KEY);
        KeyPackage keyPackage = KeyPackage.createChallengeKeyPackage(encodedChallenge);
        L2Payload l2Payload = new L2Payload(keyPackage);
        L2Package l2Package = L2Package.createAuthenticationL2Package(l2Payload.toByteArray());
        return l2Package;
    }

    private byte[] buildPlaintextChallenge(){
        // 32 bytes is two AES blocks, which NoPadding requires; bytes 4–31 stay zero.
        byte[] plaintextChallenge = new byte[32];
        int copyOffset=0;
        byte[] authNonce = getAuthNonce();
        System.arraycopy(authNonce,0,plaintextChallenge,copyOffset,authNonce.length);
        return plaintextChallenge;
    }

    /**
     * 解析Kn
     * @param l2Package
     * @return
     */
    public boolean parseKn(L2Package l2Package) {
        if(l2Package == null){
            Logger.e(TAG,"parseKn l2Package is null！");
            return false;
        }
        if(L2Header.isAuthenticationL2Header(l2Package.getHeader())){
            L2Payload l2Payload = L2Payload.parseL2Payload(l2Package.getPayload());
            // Takes the key package tagged 2; if there is none, the method returns false.
            KeyPackage keyPackage = l2Payload.getKeyPackage((byte) 2);
            if(keyPackage != null){
                byte[] encodedResponse = keyPackage.getKeyValue();
                // Only a two-block ciphertext is decrypted; any other length falls through to
                // false.
                if(encodedResponse != null && encodedResponse.length == 32){
                    try {
                        byte[] plaintext = AesCipher.ecbModeDecryption(encodedResponse, AuthConstants.KEY);
                        if(plaintext.length != 32){
                            return false;
                        }else{
                            // 前4字节为AN，随后4字节为Kn
                            byte []an = new byte[4];
                            byte []kn = new byte[4];
                            System.arraycopy(plaintext,0,an,0,4);
                            System.arraycopy(plaintext,4,kn,0,4);
                            // A nonce mismatch also ends in false at the bottom of the method.
                            if (authentication(an,kn)){
                                Logger.d(TAG, "accessAuthentication end true");
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    Logger.d(TAG,"accessAuthentication end false");
                }

            }
        }else{
            Logger.e(TAG,"l2Package " + l2Package.toByteArray());
        }
        return false;
    }

    public void invalidation(){
        effective = false;
        // sessionKn is left as it is.
        authNonce = null;
    }

    public KeyPackage createAccessTokenKeyPackage()throws BaseABKey.NotAccessException {
        // Kn is null until a successful authentication stores one.
        if (getKn() == null){
            throw new BaseABKey.NotAccessException();
        }else{
            return KeyPackage.createAccessTokenKeyPackage(getKn());
        }
    }
}
