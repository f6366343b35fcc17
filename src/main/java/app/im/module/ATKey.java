/*
 * Adapts an SD-card key device to the AKey contract. It finds the card through sysfs, rewrites its
 * serial, and hands key storage, encryption and cloud binding to the shared ASKeyWrapper and
 * SDCObj instances. Every encrypt or decrypt path opens a device handle with connectDev, streams
 * data through it, and releases it with disconnectDev. The static capacity-code table is filled
 * only by the constructor, so at least one ATKey must exist before convertSN takes its
 * reformatting branch; scanDevice keeps that order by building the instance before it converts the
 * serial.
 */
package app.im.module;

import util.EmptyStrings;

import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.annotation.SuppressLint;

import com.ISI.ISISD.SDCObj;
import com.view.askey.api.ASKeyWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class ATKey extends AKey {

    /**
     * Both fields hold process-wide instances from getInstance, so all ATKey objects drive the
     * same wrapper state.
     */
    final ASKeyWrapper askeyWrapper;
    final SDCObj sdcObj;

    /**
     * Maps card capacity to a single code character. It is static and shared across instances, and
     * each constructor call re-puts the same seven entries.
     */
    private static final Map<Integer, String> sizeCodeMap = new HashMap<>();
    /**
     * Candidate sysfs block-device directories, probed in this order; the first one that matches
     * wins.
     */
    private static final String devicePaths[] = {
            "/sys/block/mmcblk0/device",
            "/sys/block/mmcblk1/device",
            "/sys/block/mmcblk2/device"
    };

    public ATKey(String rootPath) {
        this.askeyWrapper = ASKeyWrapper.getInstance();
        this.sdcObj = SDCObj.getInstance();

        this.path = rootPath;
        this.type = "akey.tf";
        this.status = "detached";

        sizeCodeMap.put(8, "8");
        sizeCodeMap.put(16, "9");
        sizeCodeMap.put(32, "A");
        sizeCodeMap.put(64, "B");
        sizeCodeMap.put(128, "C");
        sizeCodeMap.put(256, "D");
        sizeCodeMap.put(512, "E");
    }

    /**
     * Two formats come out of this method. For example, "0X0123" loses its prefix, starts with
     * "0", and becomes "01230001". With name "AS32" and serial "12100010", the capacity code is
     * "A", the head is "1", vendor 2 becomes "02", check 0x10 becomes "16" and num 0x0010 becomes
     * "0016", giving "0A1102160016".
     */
    public static String convertSN(String name, String serial_ascii) {
        //去掉序列号的 0X 前缀
        if (serial_ascii.startsWith("0X")) {
            serial_ascii = serial_ascii.substring(2, serial_ascii.length());
        }

        String serial = null;
        if (serial_ascii.startsWith("0") ||
            serial_ascii.contains("31201B78")) {
            serial = serial_ascii + "0001";
        } else {
            //先取容量字段
            int AStype = Integer.valueOf(name.replace("AS",""));
            String capacity = sizeCodeMap.get(AStype);

            //取首字符
            String head =  serial_ascii.substring(0, 1);

            //第2~4字符转为10进制（不足2位补0）
            int vendor = Integer.valueOf(serial_ascii.substring(1, 2), 16);
            // A check value of 100 or more prints as three digits, because %02d only pads and
            // never truncates.
            int check = Integer.valueOf(serial_ascii.substring(2, 4), 16);

            //第5~8字符转为10进制（不足4位补0）
            int num = Integer.valueOf(serial_ascii.substring(4, 8), 16);

            serial = "0" + capacity + "1" + head + String.format("%02d", vendor) + String.format("%02d", check) + String.format("%04d", num);

            Logger.i("ATKey", "name " + name + ", src serial: " + serial_ascii + ", tgt serial: " + serial);
        }
        return serial;
    }

    /**
     * Reads the type, name and serial attributes of each device directory. Any exception, such as
     * a missing file or a null readLine, silently moves on to the next path. Returns null when no
     * SD card with a matching name is found.
     */
    public static ATKey scanDevice() {
        for (String devPath : devicePaths) {
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(devPath + "/type");
                br = new BufferedReader(fr);
                String type = br.readLine().trim().toUpperCase();
                br.close();

                fr = new FileReader(devPath + "/name");
                br = new BufferedReader(fr);
                String name = br.readLine().trim().toUpperCase();

                // The type and name values were upper-cased, so the comparisons are effectively
                // case-insensitive.
                if (type.equals("SD") && (name.equals("SA02G") || name.startsWith("AS"))) {
                    ATKey device = new ATKey("");
                    device.setStatus("attached");

                    br.close();
                    fr = new FileReader(devPath + "/serial");
                    br = new BufferedReader(fr);
                    String serial = br.readLine().trim().toUpperCase();

                    device.setSerialNumber(convertSN(name, serial));
                    return device;
                }
            } catch (Exception ex) {

            } finally {
                // Closing fr and then br closes the same reader twice. An exception here is
                // swallowed so the loop can continue.
                try {
                    fr.close();
                    br.close();
                } catch (Exception ex1) {

                }
            }
        }

        return null;
    }

    public String enumDev() {
        return sdcObj.enumDev();
    }

    @Override
    public boolean setId(byte[] ids) {
        return askeyWrapper.setId(ids);
    }

    @Override
    public boolean setPublicKey(byte[] key) {
        askeyWrapper.savePublicKey(key);
        return true;
    }

    @Override
    public boolean setPrivateKey(byte[] key) {
        askeyWrapper.savePrivateKey(key);
        return true;
    }

    @Override
    public byte[] generateIdKey(String transformName) {
        byte[] idKey;
        // Only the two transform names tied to this device family use the plain key generator;
        // every other name uses the AU variant.
        if (transformName.equals("akey.tf") || transformName.equals("akey.bt")) {
            idKey = askeyWrapper.generateIDKey();
        } else {
            idKey = askeyWrapper.generateIDKeyForAUKey();
        }
        Logger.i("ATKey", "IDKey generated");
        return idKey;
    }

    /**
     * 非 akey.tf / akey.bt 时，256 字节密钥的前后两段 128 字节分别逆序后存储。
     * offset: 0--------127
     * offset: 128---------255
     */
    @Override
    public boolean storeIdKey(String transformName, byte[] idKey) {
        // The same transform-name split as generateIdKey decides between plain storage and the
        // reversed AU layout.
        if (transformName.equals("akey.tf") || transformName.equals("akey.bt")) {
            askeyWrapper.storeIDKey(idKey);
        } else {
            // idKey must hold at least 256 bytes, and anything past 256 is ignored. After
            // reversal, input byte 0 lands at offset 127 and byte 128 lands at offset 255.
            byte[] head = new byte[128];
            System.arraycopy(idKey, 0, head, 0, 128);
            byte[] tail = new byte[128];
            System.arraycopy(idKey, 128, tail, 0, 128);

            byte[] revertHead = EmptyStrings.revertByteArray(head);
            byte[] revertTail = EmptyStrings.revertByteArray(tail);

            byte[] revertIdKey = new byte[128 + 128];
            System.arraycopy(revertHead, 0, revertIdKey, 0, 128);
            System.arraycopy(revertTail, 0, revertIdKey, 128, 128);

            askeyWrapper.storeIDKeyForAUKey(revertIdKey);
        }
        return true;
    }

    @Override
    public boolean fileEncrypt(String plainFilePath, String encryptedFilePath) {

        Logger.i("ATKey", "fileEncrypt plain file = " + plainFilePath + ", encr file = " + encryptedFilePath + " by thread " + Thread.currentThread().getId());

        File plainFile = new File(plainFilePath);
        File encryptedFile = new File(encryptedFilePath);

        FileInputStream plainStream = null;
        FileOutputStream encryptedStream = null;
        try {
            plainStream = new FileInputStream(plainFile);
            // If the output cannot be opened, the input stream that was already opened is closed
            // before returning false.
            encryptedStream = new FileOutputStream(encryptedFile);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            try {
                if (plainStream != null) plainStream.close();
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
            return false;
        }

        // Each read fills a 512-byte block, matching getDataBlkSize. The whole buffer is passed to
        // EncryptData on every pass; a short last read is padded with zeros.
        byte[] buf = new byte[512];
        // The byte counts feed only the final log line. The output length is the sum of the
        // EncryptData results, not the source size.
        long srcBytesLen = plainFile.length();
        long tgtBytesLen = 0;

        // The handle is opened only after both streams succeed, so a failed open never leaves the
        // device connected. The finally block always disconnects it.
        int hDev = askeyWrapper.connectDev();

        try {
            int n;
            while ((n = plainStream.read(buf)) != -1) {
                // For example, a 1000-byte file is read as 512 bytes and then 488 bytes. The
                // second read is padded with 24 zeros, so both calls pass the full 512-byte
                // buffer.
                Arrays.fill(buf, n, buf.length, (byte) 0);
                byte[] encryptedBuf = askeyWrapper.EncryptData(hDev, buf);
                encryptedStream.write(encryptedBuf, 0, encryptedBuf.length);
                tgtBytesLen += encryptedBuf.length;
                Logger.i("ATKey", "plain block len = " + buf.length + ", encr block len = " + encryptedBuf.length);
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
            return false;
        } finally {
            askeyWrapper.disconnectDev(hDev);
            try {
                plainStream.close();
                encryptedStream.flush();
                encryptedStream.close();
            } catch (IOException ioex) {
                ioex.printStackTrace();
                // Returning from finally replaces the success path. A failed close or flush
                // reports false even when every block was written.
                return false;
            }
        }
        Logger.i("ATKey", "file Encrypt: src len = " + srcBytesLen + ", tgt len = " + tgtBytesLen);
        return true;
    }

    @Override
    public boolean fileDecrypt(String encryptedFilePath, String plainFilePath) {
        Logger.i("ATKey", "Decrypt encr file = " + encryptedFilePath + ", plain file = " + plainFilePath + " by thread " + Thread.currentThread().getId());

        File plainFile = new File(plainFilePath);
        File encryptedFile = new File(encryptedFilePath);

        FileInputStream encryptedStream = null;
        FileOutputStream plainStream = null;
        try {
            encryptedStream = new FileInputStream(encryptedFile);
            plainStream = new FileOutputStream(plainFile);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            try {
                if (encryptedStream != null) encryptedStream.close();
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
            return false;
        }

        long srcBytesLen = encryptedFile.length();
        long tgtBytesLen = 0;

        int blkCnt = (int) srcBytesLen / 528;
        if (srcBytesLen % 528 > 0) {
            ++blkCnt;
        }

        // Each read takes up to 528 bytes and passes the whole buffer to DecryptData. The
        // plaintext written is whatever DecryptData returns for that buffer.
        byte[] buf = new byte[528];

        int hDev = askeyWrapper.connectDev();
        try {
            int seq = 0;

            while (encryptedStream.read(buf) != -1) {
                byte[] plainBuf = askeyWrapper.DecryptData(hDev, buf);
                ++seq;
                plainStream.write(plainBuf, 0, plainBuf.length);
                tgtBytesLen += plainBuf.length;
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
            return false;
        } finally {
            askeyWrapper.disconnectDev(hDev);
            try {
                encryptedStream.close();
                plainStream.flush();
                plainStream.close();
            } catch (IOException ioex) {
                ioex.printStackTrace();
                return false;
            }
        }
        Logger.i("ATKey", "file Decrypt: src len = " + srcBytesLen + ", tgt len = " + tgtBytesLen);
        return true;
    }

    @Override
    public int getDataMtuSize() {
        // Matches the 512-byte blocks that fileEncrypt reads.
        return 512;
    }

    @Override
    public int getDataBlkSize() {
        return 512;
    }

    @Override
    public byte[] getDeviceSN() {
        return sdcObj.getDeviceSN();
    }

    /**
     * The createDir result is logged but does not affect the return value. The same path is passed
     * twice as bytes in the platform default charset, together with the "/sdif.dat" name.
     */
    public boolean setRootPath(String path) {
        Logger.w("ATKey", "create path: " + FileUtils.createDir(new File(path)));
        return sdcObj.setRootPath(path.getBytes(), path.getBytes(), "/sdif.dat".getBytes());
    }

    @Override
    public byte[] challenge(byte[] seed) {
        return null;
    }

    @Override
    public boolean binding(int bindAct, String bindName, String authorize, String cloudDomain){
        boolean ret = false;
        // The cellphone is derived from bindName, while the serial sent for actions 0 and 4 comes
        // from getName().
        String cellphone = StringUtils2.getCellphoneByName(bindName);
        Logger.i("ATKey", "before binding-atkey,name:" + cellphone + ",len:" + bindName.length());
        String serial = getName();
        switch (bindAct) {
            case 0:
                ret = askeyWrapper.cloudAKeyNotBound(cellphone, serial);
                break;
            case 1:
                ret = askeyWrapper.cloudAKeyActivate(cellphone, authorize);
                break;
            case 2:
                ret = askeyWrapper.cloudAKeyUnbinding(cellphone, authorize);
                break;
            case 3:
                ret = askeyWrapper.cloudAKeyUnbinding(cellphone, authorize);
                break;
            case 4:
                ret = askeyWrapper.cloudAKeySerialMatch(cellphone, serial);
                break;
            case 5:
                // Case 5 falls through into default, which only breaks, so ret keeps the wrapper's
                // result.
                ret = askeyWrapper.cloudAKeyForcedUnbind(cellphone);
            default:
                break;
        }
        return ret;
    }

    @Override
    public boolean startCommand() {
        return true;
    }

    @Override
    public boolean stopCommand() {
        return true;
    }

    @Override
    public byte[] messageEncrypt(byte[] message) {
        // Each message opens and closes its own device handle, unlike the file methods, which hold
        // one handle for the whole file.
        int hDev = askeyWrapper.connectDev();
        byte[] encrMsg = askeyWrapper.EncryptData(hDev, message);
        askeyWrapper.disconnectDev(hDev);
        return encrMsg;
    }

    @Override
    public byte[] messageDecrypt(byte[] cipherMessage) {
        int hDev = askeyWrapper.connectDev();
        // The ciphertext goes to DecryptData in a single call, so the caller must supply a buffer
        // in the form the wrapper expects.
        byte[] plainMsg = askeyWrapper.DecryptData(hDev, cipherMessage);
        askeyWrapper.disconnectDev(hDev);
        return plainMsg;
    }
}
