/*
 * Reads, writes and checks a 64-byte binding record (name hash plus PIN hash) on a Bluetooth key,
 * and sends file and message encryption through the keyWrapper singleton. binding() dispatches an
 * operation code to private helpers. Most helpers read the record with readMcuBindInfo, parse it
 * into BindInfo, compare or replace MD5 hashes, then write it back with writeBindInfoToMcu. The
 * WorkTask helpers instead wrap sdcObj-built passthrough commands in runTask's connect, work,
 * disconnect sequence. bindingBeforeInit must succeed before binding work is ready; the
 * bindingReady flag records this and is cleared on unbinding or disconnect.
 */
package app.im.module;

import app.im.R;
import ak.im.abkey.HashUtils;
import ak.im.blue.intface.ScanCallback;
import app.im.sdk.manager.BleProtocolStack;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.settings.ABKeySettingActivity;
import app.utils.ByteUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import util.EmptyStrings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ISI.ISISD.SDCObj;
import com.view.askey.api.ASKeyWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Instances compare equal by path (the device address), and the natural order puts the strongest
 * signal first, so a sorted scan list starts with the nearest key.
 */
@SuppressLint("NewApi")
public class ABKey extends BaseABKey implements Comparable<ABKey> {

    /**
     * Handles ID-key generation, key storage and block encryption; every encrypt or decrypt call
     * opens its own connection handle and releases it afterwards.
     */
    private ASKeyWrapper keyWrapper;
    /**
     * Builds the byte frames for the passthrough connect, disconnect, read and write commands and
     * parses their replies; a parse result of 0 means success.
     */
    private SDCObj sdcObj;
    /**
     * Length the bind name is cut or zero-padded to before hashing, so the same name always hashes
     * the same 64 bytes.
     */
    private static final int ONE_BLOCK_SIZE = 64;

    private int rssi;
    private byte[] deviceSn;

    /**
     * Set by bindingBeforeInit once connection, authentication and device info all succeed;
     * cleared by disconnectABKey and by a successful unbind in binding().
     */
    private boolean bindingReady = false;

    /**
     * New instances start as a detached "akey.bt" device; path and rssi are filled in later, for
     * example by scanDevice.
     */
    public ABKey() {
        super();
        keyWrapper = ASKeyWrapper.getInstance();
        sdcObj = SDCObj.getInstance();
        type = "akey.bt";
        status = "detached";
    }

    /**
     * Appends the device path so two keys with the same base name still get distinct names.
     */
    @Override
    public String getName() {
        return super.getName() + "_" + this.path;
    }

    @Override
    public boolean startCommand() {
        return true;
    }

    @Override
    public boolean stopCommand() {
        return true;
    }

    /**
     * Matches the 512-byte plaintext chunk that fileEncrypt reads and hands to the wrapper.
     */
    @Override
    public int getDataMtuSize() {
        return 512;
    }

    @Override
    public int getDataBlkSize() {
        return 512;
    }

    @Override
    public byte[] getDeviceSN() {
        return deviceSn;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public boolean setId(byte[] id) {
        // Returns the wrapper's own result, unlike setPublicKey and setPrivateKey, which report
        // true whatever the wrapper does.
        return keyWrapper.setId(id);
    }

    @Override
    public boolean setPublicKey(byte[] pk) {
        keyWrapper.savePublicKey(pk);
        return true;
    }

    @Override
    public boolean setPrivateKey(byte[] sk) {
        keyWrapper.savePrivateKey(sk);
        return true;
    }

    /**
     * "akey.tf", "akey.bt" and "akey.sw" use the generic generator and any other type string uses
     * the AUKey variant; a null keyType throws NullPointerException from equals.
     */
    @Override
    public byte[] generateIdKey(String keyType) {
        byte[] IDKey;
        if (keyType.equals("akey.tf") || keyType.equals("akey.bt") || keyType.equals("akey.sw")) {
            IDKey = keyWrapper.generateIDKey();
        } else {
            IDKey = keyWrapper.generateIDKeyForAUKey();
        }
        Logger.i("ABKey", "IDKey generated");
        return IDKey;
    }

    /**
     * Uses the same three-way type test as generateIdKey, so a key made for one type is stored by
     * the matching store call.
     */
    @Override
    public boolean storeIdKey(String keyType, byte[] storeKey) {
        if (keyType.equals("akey.tf") || keyType.equals("akey.bt") || keyType.equals("akey.sw"))
            keyWrapper.storeIDKey(storeKey);
        else {
            // For other types storeKey must hold at least 256 bytes, or arraycopy throws; only the
            // first two 128-byte halves are used, and each goes through
            // EmptyStrings.revertByteArray before storage.
            byte[] N = new byte[128];
            System.arraycopy(storeKey, 0, N, 0, N.length);
            byte[] p = new byte[128];
            System.arraycopy(storeKey, N.length, p, 0, p.length);

            N = EmptyStrings.revertByteArray(N);
            p = EmptyStrings.revertByteArray(p);

            // Reassembles the two processed halves in their original order: processed first half
            // in bytes 0–127, processed second half in bytes 128–255.
            byte[] revertIdKey = new byte[256];
            System.arraycopy(N, 0, revertIdKey, 0, N.length);
            System.arraycopy(p, 0, revertIdKey, 0 + N.length, p.length);
            keyWrapper.storeIDKeyForAUKey(revertIdKey);
        }
        return true;
    }

    /**
     * @param sourceFileName:  path of the plain source file
     * @param targetFileName:  path of the encrypted target file
     */
    @Override
    public boolean fileEncrypt(String sourceFileName, String targetFileName) {
        // Encrypts in 512-byte blocks over one device connection; returns false if either file
        // cannot be opened or an I/O error occurs, and true after all blocks are written.
        Logger.i("ABKey", "fileEncrypt plain file = " + sourceFileName
                + ", encr file = " + targetFileName + " by thread " + Thread.currentThread().getId());
        long srcLen = 0, tarLen = 0;
        File localSourceFile = new File(sourceFileName);
        File localTargetFile = new File(targetFileName);

        //open and read source file buffer
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(localSourceFile);
            out = new FileOutputStream(localTargetFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            closeQuietly(in);
            return false;
        }
        // Each plaintext block is always the full 512 bytes, because a short final read is
        // zero-padded before encryption.
        byte[] srcBuf = new byte[512];
        srcLen = localSourceFile.length();

        // One handle serves the whole file, so the device is connected once rather than once per
        // block.
        int connHandle = keyWrapper.connectDev();
        try {
            int n;
            while ((n = in.read(srcBuf)) != -1) {
                // Clears bytes left from the previous read; for a 1000-byte file the second read
                // returns 488, and bytes 488–511 become zero before encryption.
                Arrays.fill(srcBuf, n, srcBuf.length, (byte) 0);
                //encrypt block
                byte[] encrBuf = keyWrapper.EncryptData(connHandle, srcBuf);
                out.write(encrBuf, 0, encrBuf.length);
                tarLen += encrBuf.length;
                Logger.i("ABKey", "plain block len = " + srcBuf.length + ", encr block len = " + encrBuf.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on both the success and the IOException path, so the device handle is released
            // even when a write fails.
            keyWrapper.disconnectDev(connHandle);
            try {
                in.close();
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        Logger.i("ABKey", "file Encrypt: src len = " + srcLen + ", tgt len = " + tarLen);
        return true;
    }

    /**
     * @param sourceFileName:  path of the encrypted source file
     * @param targetFileName:  path of the plain target file
     */
    @Override
    public boolean fileDecrypt(String sourceFileName, String targetFileName) {
        // Reverses fileEncrypt block by block: reads 528-byte ciphertext blocks, decrypts each
        // over a single connection handle and appends the result to the target file.
        Logger.i("ABKey", "Decrypt encr file = " + sourceFileName + ", plain file = " + targetFileName
                + " by thread " + Thread.currentThread().getId());
        long srcLen = 0, tarLen = 0;
        File localTargetFile = new File(targetFileName);
        File localSourceFile = new File(sourceFileName);

        //open and read source file buffer
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(localSourceFile);
            out = new FileOutputStream(localTargetFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            closeQuietly(in);
            return false;
        }
        srcLen = localSourceFile.length();

        // Ciphertext blocks are read as 528 bytes, the size this method expects for one encrypted
        // 512-byte plaintext block.
        byte[] srcBuf = new byte[528];
        int blkNum = (int) srcLen / 528 + (srcLen % 528 > 0 ? 1 : 0);

        int connHandle = keyWrapper.connectDev();
        int blk_count = 0;
        try {
            // The whole 528-byte buffer is passed to DecryptData on each pass, whatever count
            // read() returned.
            while (in.read(srcBuf) != -1) {
                byte[] decrBuf = keyWrapper.DecryptData(connHandle, srcBuf);
                blk_count++;

                out.write(decrBuf, 0, decrBuf.length);
                tarLen += decrBuf.length;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            keyWrapper.disconnectDev(connHandle);
            try {
                in.close();
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        Logger.i("ABKey", "file Decrypt: src len = " + srcLen + ", tgt len = " + tarLen);
        return true;
    }

    /**
     * Used only when the output stream could not be opened, so an input stream opened just before
     * is still closed; a null stream is skipped.
     */
    private static void closeQuietly(FileInputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] challenge(byte[] data) {
        return null;
    }

    /**
     * Opens and closes a connection for every call, so each message is encrypted independently of
     * any file operation.
     */
    @Override
    public byte[] messageEncrypt(byte[] data) {
        int connHandle = keyWrapper.connectDev();
        byte[] encrBuf = keyWrapper.EncryptData(connHandle, data);
        keyWrapper.disconnectDev(connHandle);
        return encrBuf;
    }

    /**
     * Mirrors messageEncrypt with the same connect, operate, disconnect sequence.
     */
    @Override
    public byte[] messageDecrypt(byte[] data) {
        int connHandle = keyWrapper.connectDev();
        byte[] decrBuf = keyWrapper.DecryptData(connHandle, data);
        keyWrapper.disconnectDev(connHandle);
        return decrBuf;
    }

    /**
     * Operation codes: 0 binds name and PIN, 1 checks the PIN, 2 changes the PIN after checking
     * the old one, 3 and 6 clear the record, 4 checks the name, 5 sets a new PIN without checking
     * the old one. Unknown codes return false. name must be non-null for every code, oldPin for
     * 0–2 and newPin for 2 and 5.
     */
    @Override
    public boolean binding(int operate, String name, String oldPin, String newPin) throws ConnectionDisconnectedException {
        boolean result = false;
        // A 64-byte zero buffer, so a short name is zero-padded and a longer one is cut to its
        // first 64 bytes; for example a 10-byte name is hashed as 10 bytes plus 54 zeros.
        byte[] keyNameBytes = new byte[ONE_BLOCK_SIZE];
        byte[] nameBytes = name.getBytes();
        System.arraycopy(nameBytes, 0, keyNameBytes, 0, Math.min(nameBytes.length, ONE_BLOCK_SIZE));
        switch (operate) {
            case 0:
                result = bindKeyInfo(keyNameBytes, oldPin.getBytes());
                if (result) {
                    // Only a successful bind sets the low-battery warning limit.
                    bindingAfterInit();
                }
                break;
            case 1:
                result = checkPinHash(oldPin.getBytes());
                break;
            case 2:
                result = changePinHash(oldPin.getBytes(), newPin.getBytes());
                break;
            case 3:
            case 6:
                // Clearing writes an all-zero record; bindingReady is reset only if that write
                // succeeds, so bindingBeforeInit must run again before the next bind.
                result = rewriteBindInfo();
                if (result)
                    bindingReady = false;
                break;
            case 4:
                result = checkNameHash(keyNameBytes);
                break;
            case 5:
                // A null oldPin makes changePinHash skip the old-PIN comparison and overwrite the
                // stored PIN hash.
                result = changePinHash(null, newPin.getBytes());
                break;
            default:
                result = false;
                break;
        }
        return result;

    }

    /**
     * A zero record of the bind length, used both as the "unbound" pattern for comparison and as
     * the data written when clearing.
     */
    private static byte[] newBindBuffer() {
        return new byte[getBindLength()];
    }

    /**
     * Number of 512-byte blocks needed for the record: with length 64, (64 - 1) / 512 + 1 = 0 + 1
     * = 1.
     */
    private static byte getBlockCount() {
        return (byte) ((getBindLength() - 1) / 512 + 1);
    }

    /**
     * Record layout: bytes 0–31 hold the name hash and bytes 32–63 the PIN hash, each
     * right-aligned in its 32-byte slot with leading zeros.
     */
    private static class BindInfo {
        private String nameHash = "";
        private String pinHash = "";

        /**
         * info must hold at least 64 bytes. nameHash keeps all 32 raw bytes, including leading
         * zero padding, so comparisons elsewhere must include that padding.
         */
        public static BindInfo parseBindInfo(byte[] info) {
            BindInfo pInfo = new BindInfo();
            byte[] name = new byte[32];
            byte[] pin = new byte[32];
            System.arraycopy(info, 0, name, 0, name.length);
            System.arraycopy(info, name.length, pin, 0, pin.length);
            pInfo.nameHash = new String(name);
            // An all-zero PIN slot becomes the string "NULL", which checkPinHash accepts for any
            // PIN.
            int i = 0;
            for (; i < pin.length; i++) {
                if (pin[i] != 0)
                    break;
            }
            if (i == pin.length)
                pInfo.pinHash = new String("NULL");
            else
                pInfo.pinHash = new String(pin);
            return pInfo;
        }

        public byte[] nameToByteArray() {
            return nameHash.getBytes();
        }

        public byte[] pinToByteArray() {
            return pinHash.getBytes();
        }

        /**
         * Produces the 64-byte layout that parseBindInfo reads. A hash shorter than 32 bytes is
         * right-aligned, so a 30-byte name hash lands at bytes 2–31 and a 30-byte PIN hash at
         * bytes 34–63.
         */
        public byte[] toByteArray() {
            byte[] info = new byte[getBindLength()];
            byte[] nameBytes = nameToByteArray();
            byte[] pinBytes = pinToByteArray();
            Logger.e("ABKey", "namehash len " + nameBytes.length + ", pinhash len " + pinBytes.length);
            if (nameBytes.length < 32)
                System.arraycopy(nameBytes, 0, info, 32 - nameBytes.length, nameBytes.length);
            else
                System.arraycopy(nameBytes, 0, info, 0, nameBytes.length);
            if (pinBytes.length < 32)
                System.arraycopy(pinBytes, 0, info, 32 - pinBytes.length + 32, pinBytes.length);
            else
                System.arraycopy(pinBytes, 0, info, 32, pinBytes.length);
            return info;
        }

        /**
         * Both fields hold MD5Hash strings of the raw inputs, so records built here compare
         * against hashes computed the same way.
         */
        public static BindInfo newBindInfo(byte[] name, byte[] pin) throws NoSuchAlgorithmException {
            BindInfo info = new BindInfo();
            info.nameHash = HashUtils.MD5Hash(name);
            info.pinHash = HashUtils.MD5Hash(pin);
            return info;
        }

        @Override
        public String toString() {
            return "BindInfo [nameHash=" + nameHash + ", pinHash=" + pinHash + "]";
        }

        /**
         * Start of the name hash within its slot, matching toByteArray's right alignment; for a
         * 30-byte hash the result is 2, and the value is clamped at 0 when the hash fills or
         * exceeds 32 bytes.
         */
        private int getNameOffset() {
            int offset = 32 - nameToByteArray().length;
            return offset < 0 ? 0 : offset;
        }
    }

    /**
     * Record size in bytes, shared by the read length, the write buffer and the block count.
     */
    private static int getBindLength() {
        return 64;
    }

    /**
     * Uses a default scan window of 4500 ms.
     */
    public static synchronized void scanDevice(final ScanListener listener) {
        scanDevice(listener, 4500);
    }

    /**
     * Blocks the calling thread for timeMillis while the BLE scan runs, then stops the scan;
     * synchronized, so concurrent callers wait for the running scan to finish. The listener is
     * called from the scan callback and may be called more than once per device.
     */
    public static synchronized void scanDevice(final ScanListener listener, long timeMillis) {
        BleProtocolStack.getInstance().startScan(new ScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String path = device.getAddress();
                if (device.getName() != null) {
                    ABKey dev = new ABKey();
                    dev.setPath(path);
                    dev.setRssi(rssi);
                    // Only devices whose advertised name is "ABKEY" plus their address without
                    // colons, in upper case, are reported; address aa:bb:cc:11:22:33 must
                    // advertise as ABKEYAABBCC112233. Unnamed devices are skipped before any
                    // object is built.
                    if ("ABKEY".concat(path.replace(":", "").toUpperCase()).equals(device.getName())) {
                        if (listener != null) {
                            listener.onScan(dev);
                        }
                    }
                }
            }
        });

        try {
            Thread.sleep(timeMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BleProtocolStack.getInstance().stopScan();
    }

    public interface ScanListener {
        void onScan(ABKey dev);
    }

    /**
     * Refuses to bind when the key already holds a different name: a non-empty stored record must
     * carry the same name hash, at the same offset, as the new one. A matching or blank record is
     * overwritten with the new name and PIN hashes.
     */
    private boolean bindKeyInfo(byte[] name, byte[] pin) throws ConnectionDisconnectedException {
        byte numBlockRead = getBlockCount();
        //read bind info
        byte[] bind2Data = readMcuBindInfo(numBlockRead, (short) getBindLength());
        if (bind2Data == null) {
            Logger.d("ABKey", "bind2 response is null");
            return false;
        }
        Logger.i("ABKey", "bind info nameHash " + BindInfo.parseBindInfo(bind2Data).nameHash);
        BindInfo bindInfo = null;
        try {
            bindInfo = BindInfo.newBindInfo(name, pin);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        // Only the name-hash bytes are compared, from the computed offset to byte 31, so leading
        // zero padding is ignored; the stored PIN hash is not checked before rebinding.
        if (!Arrays.equals(bind2Data, newBindBuffer())) {
            Logger.d("ABKey", "bind info not null!");
            byte[] bindData = new byte[32 - bindInfo.getNameOffset()];
            System.arraycopy(bind2Data, bindInfo.getNameOffset(), bindData, 0, bindData.length);
            if (!Arrays.equals(bindInfo.nameToByteArray(), bindData))
                return false;
        }
        // The write covers the whole record, so the PIN hash is replaced even when the same name
        // is bound again.
        byte[] bindData = bindInfo.toByteArray();
        Logger.d("ABKey", "bindInfo is " + bindData.length + " bytes");
        return writeBindInfoToMcu(numBlockRead, bindData);
    }

    /**
     * Passthrough variant of binding: reads the record through sdcObj commands and writes new name
     * and PIN hashes only if the stored record is entirely zero, all inside one runTask
     * connection.
     */
    private boolean initBinding(final byte[] name, final byte[] pin) throws ConnectionDisconnectedException {
        return runTask(new WorkTask() {

            @Override
            public boolean work() throws ConnectionDisconnectedException {
                ResponseFrame responseFrame = null;
                boolean flag = false;
                try {
                    responseFrame = sendPassthroughCommand(sdcObj.NativeGenReadDataCmd(getBindLength()), (byte) 64);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                    return flag;
                }
                if (isFailedResponse(responseFrame))
                    return flag;
                byte[] response = responseFrame.getResponseData();
                if (response == null)
                    return flag;
                byte[] data = sdcObj.NativeParseReadCmdResult(response, getBindLength());
                if (data == null)
                    return flag;
                byte[] bind2Data = newBindBuffer();
                System.arraycopy(data, 0, bind2Data, 0, bind2Data.length);
                // Any non-zero stored byte means the key is already bound, and the task fails
                // without writing.
                if (!Arrays.equals(bind2Data, new byte[bind2Data.length]))
                    return flag;
                BindInfo bindInfo = null;
                try {
                    bindInfo = BindInfo.newBindInfo(name, pin);
                    responseFrame = sendPassthroughCommand(sdcObj.NativeGenWriteDataCmd(bindInfo.toByteArray()), (byte) 48);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return flag;
                }
                if (isFailedResponse(responseFrame))
                    return flag;
                response = responseFrame.getResponseData();
                if (response == null)
                    return flag;
                int result = sdcObj.NativeParseWriteCmdResult(response, getBindLength());
                if (result == 0)
                    flag = true;
                else
                    flag = false;
                return flag;
            }
        });
    }

    /**
     * Unbinds by writing a zero record over the record's single block through the MCU write path.
     */
    private boolean rewriteBindInfo() throws ConnectionDisconnectedException {
        byte[] data = newBindBuffer();
        return writeBindInfoToMcu(getBlockCount(), data);
    }

    /**
     * Passthrough variant of clearing: writes the 64 zero bytes of blankBlock inside one runTask
     * connection and succeeds only when the write result parses as 0.
     */
    private boolean clearBindInfo() throws ConnectionDisconnectedException {
        return runTask(new WorkTask() {
            @Override
            public boolean work() throws ConnectionDisconnectedException {
                ResponseFrame responseFrame = null;
                boolean flag = false;
                try {
                    responseFrame = sendPassthroughCommand(sdcObj.NativeGenWriteDataCmd(blankBlock), (byte) 0x30);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                    return flag;
                }
                if (!isFailedResponse(responseFrame)) {
                    byte[] response = responseFrame.getResponseData();
                    if (response != null) {
                        int data = sdcObj.NativeParseWriteCmdResult(response, blankBlock.length);
                        if (data == 0)
                            flag = true;
                    }
                }
                return flag;
            }
        });
    }

    /**
     * Reads the record and compares its 32-byte name slot with the MD5Hash of name. Returns false
     * if the read fails or the hash algorithm is missing.
     */
    private boolean checkNameHash(byte[] name) throws ConnectionDisconnectedException {
        boolean flag = false;
        byte numBlockRead = getBlockCount();
        byte[] bind2Data = readMcuBindInfo(numBlockRead, (short) getBindLength());
        if (bind2Data == null)
            return flag;
        BindInfo bindInfo = BindInfo.parseBindInfo(bind2Data);
        try {
            String myNameHash = HashUtils.MD5Hash(name);
            Logger.e("ABKey", "info is " + bindInfo.nameHash + "  byte array" + bindInfo.nameToByteArray());
            Logger.e("ABKey", "my info is " + myNameHash);
            byte[] myHashBytes = myNameHash.getBytes();
            // The stored slot keeps its leading zeros, so a shorter computed hash is left-padded
            // with zeros to 32 bytes before comparing; a 30-byte hash gets two leading zero bytes.
            if (myHashBytes.length < 32) {
                byte[] paddedHash = new byte[32];
                System.arraycopy(myHashBytes, 0, paddedHash, 32 - myHashBytes.length, myHashBytes.length);
                flag = bindInfo.nameHash.equals(new String(paddedHash));
            } else
                flag = bindInfo.nameHash.equals(myNameHash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return flag;
        }
        return flag;
    }

    /**
     * Passthrough variant of checkNameHash; it compares the stored slot directly with the unpadded
     * hash string.
     */
    private boolean checkNameHashOnDevice(final byte[] data) throws ConnectionDisconnectedException {
        return runTask(new WorkTask() {

            @Override
            public boolean work() throws ConnectionDisconnectedException {
                ResponseFrame responseFrame = null;
                boolean flag = false;
                try {
                    responseFrame = sendPassthroughCommand(sdcObj.NativeGenReadDataCmd(64), (byte) 0x40);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                }
                if (isFailedResponse(responseFrame))
                    return flag;
                byte[] response = responseFrame.getResponseData();
                if (response == null)
                    return flag;
                byte[] bytes = sdcObj.NativeParseReadCmdResult(response, 64);
                if (bytes == null)
                    return flag;
                BindInfo bindInfo = BindInfo.parseBindInfo(bytes);
                try {
                    flag = bindInfo.nameHash.equals(HashUtils.MD5Hash(data));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                return flag;
            }
        });

    }


    /**
     * Read–modify–write of the PIN slot: the name hash parsed from the device is written back with
     * the new PIN hash. Returns false if the read fails, the old PIN does not match or the write
     * fails.
     */
    private boolean changePinHash(byte[] oldPin, byte[] newPin) throws ConnectionDisconnectedException {
        boolean flag = false;
        byte numBlockRead = getBlockCount();
        byte[] bind2Data = readMcuBindInfo(numBlockRead, (short) getBindLength());
        if (bind2Data == null)
            return flag;
        BindInfo bindInfo = BindInfo.parseBindInfo(bind2Data);
        try {
            // The comparison uses the parsed slot as a string, including any leading zero bytes,
            // while a null oldPin skips the check entirely (operation 5).
            if (null != oldPin && !bindInfo.pinHash.equals(HashUtils.MD5Hash(oldPin))) {
                return flag;
            }
            bindInfo.pinHash = HashUtils.MD5Hash(newPin);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return flag;
        }
        return writeBindInfoToMcu(numBlockRead, bindInfo.toByteArray());
    }

    /**
     * Passthrough variant of changePinHash, doing the read, the check and the write inside one
     * runTask connection.
     */
    private boolean changePinChecked(final byte[] oldPin, final byte[] newPin) throws ConnectionDisconnectedException {
        return runTask(new WorkTask() {

            @Override
            public boolean work() throws ConnectionDisconnectedException {
                ResponseFrame responseFrame = null;
                boolean flag = false;
                try {
                    responseFrame = sendPassthroughCommand(sdcObj.NativeGenReadDataCmd(getBindLength()), (byte) 64);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                }
                if (isFailedResponse(responseFrame))
                    return flag;
                byte[] response = responseFrame.getResponseData();
                if (response == null)
                    return flag;
                byte[] data = sdcObj.NativeParseReadCmdResult(response, getBindLength());
                if (data == null)
                    return flag;
                BindInfo bindInfo = BindInfo.parseBindInfo(data);
                try {
                    if (null != oldPin && !bindInfo.pinHash.equals(HashUtils.MD5Hash(oldPin))) {
                        return flag;
                    }
                    bindInfo.pinHash = HashUtils.MD5Hash(newPin);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return flag;
                }
                try {
                    responseFrame = sendPassthroughCommand(sdcObj.NativeGenWriteDataCmd(bindInfo.toByteArray()), (byte) 0x30);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                }
                if (isFailedResponse(responseFrame))
                    return flag;
                response = responseFrame.getResponseData();
                if (response == null)
                    return flag;
                int result = sdcObj.NativeParseWriteCmdResult(response, getBindLength());
                if (result == 0)
                    flag = true;
                return flag;
            }
        });

    }

    /**
     * Passes when the stored PIN slot was all zero (parsed as "NULL"), so a key bound without a
     * PIN accepts any input; otherwise the stored slot must equal the MD5Hash of pin.
     */
    private boolean checkPinHash(byte[] pin) throws ConnectionDisconnectedException {
        boolean flag = false;
        byte numBlockRead = getBlockCount();
        byte[] bind2Data = readMcuBindInfo(numBlockRead, (short) getBindLength());
        if (bind2Data == null)
            return flag;
        BindInfo bindInfo = BindInfo.parseBindInfo(bind2Data);
        try {
            if (bindInfo.pinHash.equals("NULL")) {
                Logger.e("ABKey", "pin hash is NULL, also pass.");
                flag = true;
            } else {
                Logger.e("ABKey", "abkey namehash " + bindInfo.nameHash);
                Logger.e("ABKey", "abkey pinhash check");
                flag = bindInfo.pinHash.equals(HashUtils.MD5Hash(pin));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return flag;
        }
        return flag;
    }

    /**
     * Passthrough variant of checkPinHash; it has no "NULL" rule, so an empty PIN slot never
     * matches.
     */
    private boolean checkPinHashOnDevice(final byte[] pin) throws ConnectionDisconnectedException {
        return runTask(new WorkTask() {

            @Override
            public boolean work() throws ConnectionDisconnectedException {
                ResponseFrame responseFrame = null;
                boolean flag = false;
                try {
                    responseFrame = sendPassthroughCommand(sdcObj.NativeGenReadDataCmd(getBindLength()), (byte) 64);
                } catch (NotAccessException e) {
                    e.printStackTrace();
                }
                if (isFailedResponse(responseFrame))
                    return flag;
                byte[] response = responseFrame.getResponseData();
                if (response == null)
                    return flag;
                byte[] data = sdcObj.NativeParseReadCmdResult(response, getBindLength());
                if (data == null)
                    return flag;
                BindInfo bindInfo = BindInfo.parseBindInfo(data);
                try {
                    flag = bindInfo.pinHash.equals(HashUtils.MD5Hash(pin));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                return flag;
            }
        });
    }

    /**
     * A missing frame or one whose isResults() is false both count as failure.
     */
    private boolean isFailedResponse(ResponseFrame responseFrame) {
        return responseFrame == null || !responseFrame.isResults();
    }

    /**
     * A unit of passthrough work that runTask runs between the connect and disconnect commands.
     */
    private static abstract class WorkTask {
        public abstract boolean work() throws ConnectionDisconnectedException;
    }

    /**
     * Stops at the first step that fails, so when connect or work() fails no disconnect command is
     * sent; true means all three steps succeeded.
     */
    private boolean runTask(WorkTask workTask) throws ConnectionDisconnectedException {
        if (!connect()) {
            Logger.d("ABKey", "connect error!");
            return false;
        }
        if (!workTask.work()) {
            Logger.d("ABKey", "work error!");
            return false;
        }
        if (!disconnect()) {
            Logger.d("ABKey", "disconnect error!");
            return false;
        }
        return true;
    }

    /**
     * Sends the passthrough connect command and succeeds only when the frame is positive, carries
     * data and sdcObj parses that data as 0. A NotAccessException yields false;
     * ConnectionDisconnectedException propagates.
     */
    public boolean connect() throws ConnectionDisconnectedException {
        boolean flag = false;
        byte[] connect = sdcObj.NativeGenConnectCmd();
        ResponseFrame responseFrame = null;
        try {
            responseFrame = sendPassthroughCommand(connect, (byte) 0x00);
        } catch (NotAccessException e) {
            e.printStackTrace();
            return flag;
        }
        if (isFailedResponse(responseFrame))
            return flag;
        byte[] response = responseFrame.getResponseData();
        if (response == null)
            return flag;
        int data = sdcObj.NativeParseConnectCmdResult(response);
        if (data == 0)
            flag = true;
        return flag;
    }

    /**
     * Success depends only on the response frame; unlike connect, the reply data is not parsed. A
     * NotAccessException leaves the frame null, which counts as failure.
     */
    public boolean disconnect() throws ConnectionDisconnectedException {
        ResponseFrame responseFrame = null;
        try {
            responseFrame = sendPassthroughCommand(sdcObj.NativeGenDisconnectCmd(), (byte) 0x21);
        } catch (NotAccessException e) {
            e.printStackTrace();
        }
        return !isFailedResponse(responseFrame);
    }

    /**
     * Sends a 64-byte passthrough read and ignores the reply.
     */
    public void testTF() throws ConnectionDisconnectedException {
        try {
            sendPassthroughCommand(sdcObj.NativeGenReadDataCmd(64), (byte) 0x40);
        } catch (NotAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getMacAddress() {
        return getPath();
    }

    /**
     * Reads the binding record with MCU operation 0, sending the byte count as a two-byte array.
     * Returns the raw response data only when the frame reports success, and null otherwise.
     */
    public byte[] readMcuBindInfo(byte numBlkGet, short byteGet) throws ConnectionDisconnectedException {
        ResponseFrame responseFrame = null;
        byte[] resData = null;
        try {
            responseFrame = sendMcuReadWriteCommand((byte) 0, numBlkGet, ByteUtils.shortToByteArray(byteGet), null);
        } catch (NotAccessException e) {
            e.printStackTrace();
            return resData;
        }
        if (responseFrame == null) {
            Logger.d("ABKey", "readMcuBindInfo responseFrame is null");
            return resData;
        }
        if (responseFrame.isResults()) {
            return responseFrame.getResponseData();
        } else {
            Logger.d("ABKey", "readMcuBindInfo reqCod error");
            return resData;
        }
    }

    /**
     * Writes dataToSend with MCU operation 0x21 over numBlk blocks; the result is the frame's
     * isResults flag, and false when no frame comes back or access is refused.
     */
    public boolean writeBindInfoToMcu(byte numBlk, byte[] dataToSend) throws ConnectionDisconnectedException {
        Logger.i("ABKey", "writeBindInfoToMcu");
        ResponseFrame responseFrame = null;
        boolean flag = false;
        try {
            responseFrame = sendMcuReadWriteCommand((byte) 0x21, numBlk, null, dataToSend);
        } catch (NotAccessException e) {
            e.printStackTrace();
            return flag;
        }
        if (responseFrame == null) {
            Logger.d("ABKey", "writeBindInfoToMcu responseFrame is null");
            return flag;
        }
        flag = responseFrame.isResults();
        return flag;
    }

    /**
     * Equality uses path alone, so two objects for the same address found in separate scans are
     * equal; path must be non-null on this side.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ABKey abKey = (ABKey) o;
        return this.path.equals(abKey.path);

    }

    /**
     * Any exception from setting the limit to 10 is logged and swallowed, so a completed bind
     * stays successful.
     */
    public void bindingAfterInit() {
        try {
            setLowBatteryWarningLimit(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the key for binding: ensures a connection with up to three openConnection attempts,
     * authenticates if access is not yet granted, then loads device info if none is cached. Any
     * failing step returns false.
     */
    public boolean bindingBeforeInit() {
        if (!isConnected()) {
            //检测最多三次，尝试3次连接
            boolean connect = false;
            // Stops at the first successful attempt; after three failures the method returns false
            // without trying authentication.
            for (int i = 1; i <= 3; i++) {
                connect = openConnection();
                if (connect) break;
            }
            if (!connect) {
                Logger.e("ABKey", "openConnection() false");
                return false;
            }
        }
        if (!isCanAccess()) {
            boolean result = accessAuthentication();
            if (!result) {
                Logger.e("ABKey", "accessAuthentication() false");
                return false;
            }
            Logger.e("ABKey", "accessAuthentication() succ");
        }
        try {
            // Device info is queried only once; when it is already cached the key counts as ready
            // without another request. serialNumber is copied only after a successful lookup.
            if (super.bleDeviceInfo == null) {
                bindingReady = lookInfoAndState();
                if (bindingReady) {
                    serialNumber = super.bleDeviceInfo.getSerialNumber();
                }
            } else {
                bindingReady = true;
                Logger.e("ABKey", "lookInfoAndState ok");
            }
        } catch (NotAccessException e) {
            e.printStackTrace();
            return false;
        }
        return bindingReady;
    }

    @Override
    public boolean isBindingBeforeInit() {
        return bindingReady;
    }

    public void setBindingBeforeInit(boolean bindingBeforeInit) {
        this.bindingReady = bindingBeforeInit;
    }

    /**
     * Any disconnect clears the readiness flag, so binding work after a reconnect needs
     * bindingBeforeInit again.
     */
    @Override
    public void disconnectABKey(boolean keepConnection) {
        super.disconnectABKey(keepConnection);
        bindingReady = false;
    }

    /**
     * Shows a non-cancelable dialog telling the user the key is bound elsewhere; "yes" opens the
     * key settings screen for the current user's bound key, and "no" cancels the dialog.
     */
    public static void showUnbindingAlertDialog(final Context context, DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnCancelListener onCancelListener) {
        String messages = context.getString(R.string.abkey_other_unbinding_notify);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setTitle(context.getResources().getString(R.string.akey_status));
        alertDialog.setMessage(messages);
        alertDialog.setCancelable(false);
        // The positive button carries the "no" text and the negative button the "yes" text, so
        // cancel listeners fire on "no".
        alertDialog.setPositiveButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.setNegativeButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, ABKeySettingActivity.class);
                String serial = null;
                String bindingString;
                String[] bindingId = null;
                String key_id = null;
                try {
                    bindingString = UserManager.getInstance().getUserMe().getBindingID();
                    // The split limit is 3, so everything after the second underscore is the key
                    // id; "a_b_c_d" gives key id "c_d". A lookup error or fewer than three parts
                    // leaves the key id null, and the click then starts nothing.
                    bindingId = bindingString.split("_", 3);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("ABKey", "get binding id error");
                }
                if (bindingId != null && bindingId.length >= 3) {
                    key_id = bindingId[2];
                }
                if (key_id == null || key_id.trim().isEmpty()) {
                    return;
                }
                serial = key_id;

                intent.putExtra("abkey_key", serial);
                context.startActivity(intent);
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.setOnDismissListener(onDismissListener);
        alert.setOnCancelListener(onCancelListener);
        alert.show();
    }

    /**
     * Sorts descending by rssi: -40 against -70 gives -1, so the stronger -40 comes first. A null
     * argument also gives -1, placing non-null keys ahead of it.
     */
    @Override
    public int compareTo(ABKey another) {
        return another == null || this.rssi > another.rssi ? -1 : this.rssi < another.rssi ? 1 : 0;
    }

    /**
     * Accepts only 12-character serials and checks fixed slices with StringUtils2: position 0 and
     * positions 4–7 with the decimal test, positions 1, 2 and 3 with the hex test, and positions
     * 8–11 with the negated decimal test. A null serial throws NullPointerException.
     */
    public static boolean checkSn(String serial) {
        if (serial.length() == 12) {
            String cm_head = serial.substring(0, 1);
            String safe_level = serial.substring(1, 2);
            String profile_code = serial.substring(2, 3);
            String key_style = serial.substring(3, 4);
            String pc_date = serial.substring(4, 8);
            String number = serial.substring(8, 12);
            if (StringUtils2.isDecimalString(cm_head) && StringUtils2.isHexString(safe_level)
                    && StringUtils2.isHexString(profile_code) && StringUtils2.isHexString(key_style)
                    && StringUtils2.isDecimalString(pc_date) && !StringUtils2.isDecimalString(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 64 zero bytes, the same size as a binding record, written by clearBindInfo to blank the
     * record.
     */
    private static final byte[] blankBlock = new byte[64];
}
