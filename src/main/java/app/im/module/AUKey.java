/*
 * Drives a USB key through USB mass-storage bulk-only framing. getDeviceList and scanDevice pick
 * matching devices from UsbManager, and startCommand opens the device and claims its first
 * interface. Each command method then sends a 31-byte command block wrapper, an optional data
 * phase in whole 512-byte sectors, and reads a 13-byte status wrapper whose byte 12 decides
 * success. Commands need a prior startCommand, and checkConfig rejects them until the connection,
 * interface and both endpoints are set. The message and file methods send op 3 or op 4 with no
 * data, write the input with writeMass at sectors counting from zero, send the other of the two
 * ops, and read the same sectors back with readMass.
 */
package app.im.module;

import app.im.AppContext;
import app.utils.DateUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AUKey extends AKey {
    /**
     * The device this key talks to, set by the UsbDevice constructor or restored from a Parcel; it
     * is the only connection-related field that gets parceled.
     */
    private UsbDevice usbDevice;
    /**
     * Open connection set by startCommand; it is null when opening or claiming failed, which makes
     * checkConfig return false.
     */
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    /**
     * Bulk endpoints taken from interface 0 in startCommand: endpoint 0 serves every read (data in
     * and status) and endpoint 1 every write (command and data out).
     */
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * Command tag written into bytes 4-7 of each wrapper. The constructors seed it from the
     * current date cast to int, which keeps the low 32 bits, and each built command increments it
     * first, so consecutive commands carry consecutive tags.
     */
    public int tag = 0;

    /**
     * Key with no device; status starts as detached.
     */
    public AUKey()
    {
        super();
        tag = (int)DateUtils.getCurDateLong();
        type = "akey.usb";
        status = "detached";
    }

    /**
     * Wraps a found device: path keeps the name UsbManager gave it, and status stays detached
     * until scanDevice marks it attached.
     */
    public AUKey(UsbDevice device){
        super();
        tag = (int)DateUtils.getCurDateLong();
        usbDevice =  device;
        path = device.getDeviceName();
        type = "akey.usb";
        status = "detached";
    }

    /**
     * Reads the superclass fields first, then the device, in the same order writeToParcel writes
     * them. Connection, interface, endpoints and tag are not restored, so tag restarts at 0 and a
     * restored key needs startCommand before any command.
     */
    protected AUKey(Parcel in) {
        super(in);
        usbDevice = in.readParcelable(UsbDevice.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first so the Parcel constructor can read them back in the same
        // order.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(usbDevice, flags);
    }

    /**
     * Lets Android rebuild an AUKey from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<AUKey> CREATOR = new Parcelable.Creator<AUKey>() {
        @Override
        public AUKey createFromParcel(Parcel in) {
            return new AUKey(in);
        }

        @Override
        public AUKey[] newArray(int size) {
            return new AUKey[size];
        }
    };

    public UsbDevice getDevice() {
        return usbDevice;
    }

    /**
     * Returns only devices with vendor id 41 and product id 21, logging every device seen. Any
     * exception from UsbManager is printed and the list gathered so far is returned, so a failure
     * shows up as an empty or partial list.
     */
    public static List<UsbDevice> getDeviceList(){
        UsbManager usbManager = (UsbManager) AppContext.get().getSystemService(Activity.USB_SERVICE);
        List<UsbDevice> devices = new ArrayList<>();
        try {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                Logger.i("AUKey", "search usb device: " + device.getVendorId() + ", " + device.getProductId());
                if (41 == device.getVendorId() && 21 == device.getProductId()) {
                    devices.add(device);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return devices;
    }

    /**
     * Wraps each matching device in a new AUKey marked attached; every call builds fresh objects,
     * so tags and connections are not shared with earlier scans.
     */
    public static List<AUKey> scanDevice() {
        List<UsbDevice> usbDevices = getDeviceList();
        List<AUKey> keys = new ArrayList<>();
        for (UsbDevice device : usbDevices) {
            AUKey key = new AUKey(device);
            key.setStatus("attached");
            keys.add(key);
        }

        return keys;
    }

    @Override
    public synchronized boolean startCommand(){
        UsbManager usbManager = (UsbManager) AppContext.get().getSystemService(Activity.USB_SERVICE);
        boolean ret = true;
        Logger.i("AUKey", "startCommand  by thread " + Thread.currentThread().getId());

        usbInterface = usbDevice.getInterface(0);
        inEndpoint = usbInterface.getEndpoint(0);
        outEndpoint = usbInterface.getEndpoint(1);

        try {
            connection = usbManager.openDevice(usbDevice);
            boolean forceClaim = true;
            if(connection.claimInterface(usbInterface, forceClaim) == false){
                Logger.w("AUKey", "AKey device claim interface failed");
                connection.close();
                connection = null;
                ret = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    @Override
    public synchronized boolean stopCommand(){
        Logger.i("AUKey", "stopCommand  by thread " + Thread.currentThread().getId());
        if(connection != null && usbInterface != null){
            connection.releaseInterface(usbInterface);
            connection.close();
        }

        return true;
    }

    /**
     * True only when the device, connection, interface and both endpoints are all non-null, as
     * after a successful startCommand; every command method checks it before any transfer.
     */
    public boolean checkConfig() {
        boolean bCfg = true;
        if(usbDevice == null || connection == null ||
                usbInterface == null || inEndpoint == null ||
                outEndpoint == null)
            bCfg = false;
        return bCfg;
    }

    /**
     * Builds the wrapper for the key's own command set, with the op code in byte 24 and lbaCount
     * in byte 23. Every call advances the shared tag, so it must run once per command actually
     * sent.
     */
    private byte[] buildCommand(int cmdOp, int lbaCount, int control) {
        byte[] cmdBuf = new byte[31];
        tag++;
        // "USBC" command block wrapper signature
        cmdBuf[0] = (byte)0x55;
        cmdBuf[1] = (byte)0x53;
        cmdBuf[2] = (byte)0x42;
        cmdBuf[3] = (byte)0x43;
        // Tag bytes go most significant first.
        cmdBuf[4] = (byte)((tag>>24)&0xFF);
        cmdBuf[5] = (byte)((tag>>16)&0xFF);
        cmdBuf[6] = (byte)((tag>>8)&0xFF);
        cmdBuf[7] = (byte)(tag&0xFF);
        // The data length lbaCount*512 goes least significant byte first. For lbaCount 1 that is
        // 512, so bytes 8-11 are 00 02 00 00; lbaCount 0 gives a zero length and no data phase.
        cmdBuf[8] = (byte)((lbaCount*512)&0xFF);
        cmdBuf[9] = (byte)(((lbaCount*512)>>8)&0xFF);
        cmdBuf[10] = (byte)(((lbaCount*512)>>16)&0xFF);
        cmdBuf[11] = (byte)(((lbaCount*512)>>24)&0xFF);
        // Direction flags as passed in: callers use 0x80 when a data block comes back from the
        // device and 0x00 otherwise.
        cmdBuf[12] = (byte)(control&0xFF);
        cmdBuf[13] = (byte)0x02;
        // Command block length of 16 bytes.
        cmdBuf[14] = (byte)0x10;
        cmdBuf[15] = (byte)0xFF;
        cmdBuf[16] = (byte)0x35;
        cmdBuf[17] = (byte)0x00;
        cmdBuf[18] = (byte)0x00;
        cmdBuf[19] = (byte)0x00;
        cmdBuf[20] = (byte)0x00;
        cmdBuf[21] = (byte)0x00;
        cmdBuf[22] = (byte)0x00;
        cmdBuf[23] = (byte)(lbaCount&0xFF);
        cmdBuf[24] = (byte)(cmdOp&0xFF);
        cmdBuf[25] = (byte)0x01;
        cmdBuf[26] = (byte)0x52; // mark "RASD"
        cmdBuf[27] = (byte)0x41;
        cmdBuf[28] = (byte)0x53;
        cmdBuf[29] = (byte)0x44;
        cmdBuf[30] = (byte)0x00;

        Logger.i("AUKey", "cmd: \r\n" + StringUtils2.printableBytes(cmdBuf));
        return cmdBuf;
    }

    /**
     * Same wrapper layout as buildCommand through byte 14, but the command block carries op in
     * byte 16, the starting sector lbaNo in bytes 17-20 and lbaCount in byte 23, with every byte
     * from 24 on zero.
     */
    private byte[] buildLbaCommand(int cmdOp, int lbaCount, int lbaNo, int control) {
        byte[] cmdBuf = new byte[31];
        tag++;
        // "USBC" command block wrapper signature
        cmdBuf[0] = (byte)0x55;
        cmdBuf[1] = (byte)0x53;
        cmdBuf[2] = (byte)0x42;
        cmdBuf[3] = (byte)0x43;
        cmdBuf[4] = (byte)((tag>>24)&0xFF);
        cmdBuf[5] = (byte)((tag>>16)&0xFF);
        cmdBuf[6] = (byte)((tag>>8)&0xFF);
        cmdBuf[7] = (byte)(tag&0xFF);
        cmdBuf[8] = (byte)((lbaCount*512)&0xFF);
        cmdBuf[9] = (byte)(((lbaCount*512)>>8)&0xFF);
        cmdBuf[10] = (byte)(((lbaCount*512)>>16)&0xFF);
        cmdBuf[11] = (byte)(((lbaCount*512)>>24)&0xFF);
        cmdBuf[12] = (byte)(control&0xFF);
        cmdBuf[13] = (byte)0x02;
        cmdBuf[14] = (byte)0x10;

        cmdBuf[15] = (byte)0xF6;
        cmdBuf[16] = (byte)(cmdOp&0xFF);
        // Sector number goes most significant byte first: sector 32, where the second file chunk
        // lands, is written 00 00 00 20.
        cmdBuf[17] = (byte)((lbaNo>>24)&0xFF);
        cmdBuf[18] = (byte)((lbaNo>>16)&0xFF);
        cmdBuf[19] = (byte)((lbaNo>>8)&0xFF);
        cmdBuf[20] = (byte)(lbaNo&0xFF);
        cmdBuf[21] = (byte)0x00;
        cmdBuf[22] = (byte)0x00;
        cmdBuf[23] = (byte)(lbaCount&0xFF);
        cmdBuf[24] = (byte)0x00;
        cmdBuf[25] = (byte)0x00;
        cmdBuf[26] = (byte)0x00;
        cmdBuf[27] = (byte)0x00;
        cmdBuf[28] = (byte)0x00;
        cmdBuf[29] = (byte)0x00;
        cmdBuf[30] = (byte)0x00;

        Logger.i("AUKey", "cmd: \r\n" + StringUtils2.printableBytes(cmdBuf));
        return cmdBuf;
    }


    @Override
    public synchronized boolean setId(byte[] id) {
        int i;
        boolean ret = false;
        Logger.i("AUKey", "setId  by thread " + Thread.currentThread().getId());

        if(!checkConfig()){
            Logger.w("AUKey", "config invalid");
            return ret;
        }

        int lbaCount = 1;
        int control = 0x00;
        int op = 2;
        byte[] cmdBuf = buildCommand(op,lbaCount,control);
        byte[] dataBuf = new byte[lbaCount*512];
        for(i = 0; i<id.length; i++){
            dataBuf[i] = id[i];
        }
        byte[] respBuf = new byte[13];

        Logger.i("AUKey", "data: \r\n" + StringUtils2.printableBytes(dataBuf));

        // begin command pipe
        if(connection.bulkTransfer(outEndpoint, cmdBuf, cmdBuf.length, 3000) < 0
                || connection.bulkTransfer(outEndpoint, dataBuf, dataBuf.length, 3000) < 0
                || connection.bulkTransfer(inEndpoint, respBuf, respBuf.length, 3000) < respBuf.length){
            Logger.w("AUKey", "setId transfer failed");
            return false;
        }
        Logger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(respBuf));
        // Byte 12 of the status wrapper is the command status, and zero is the only value taken as
        // success.
        if(respBuf[12] != (byte)0x00){
            ret = false;
        }else{
            ret = true;
        }

        return ret;
    }

    @Override
    public synchronized boolean setPublicKey(byte[] key) {
        int i;
        boolean ret = false;
        Logger.i("AUKey", "setPublicKey by thread " + Thread.currentThread().getId());

        if(!checkConfig()){
            Logger.w("AUKey", "config invalid");
            return ret;
        }

        int lbaCount = 1;
        int control = 0x00;
        int op = 7;
        byte[] cmdBuf = buildCommand(op,lbaCount,control);
        byte[] dataBuf = new byte[lbaCount*512];
        for(i = 0; i<key.length; i++){
            dataBuf[i] = key[i];
        }
        byte[] respBuf = new byte[13];

        Logger.i("AUKey", "data len = " + dataBuf.length);

        // begin command pipe
        if(connection.bulkTransfer(outEndpoint, cmdBuf, cmdBuf.length, 3000) < 0
                || connection.bulkTransfer(outEndpoint, dataBuf, dataBuf.length, 3000) < 0
                || connection.bulkTransfer(inEndpoint, respBuf, respBuf.length, 3000) < respBuf.length){
            Logger.w("AUKey", "setPublicKey transfer failed");
            return false;
        }
        Logger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(respBuf));
        if(respBuf[12] != (byte)0x00){
            ret = false;
        }else{
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean setPrivateKey(byte[] key) {
       return setPublicKey(key);
    }

    @Override
    public synchronized byte[] generateIdKey(String pass){
        byte [] resByte = null;
        Logger.i("AUKey", "generateIdKey  by thread " + Thread.currentThread().getId());
        if(!checkConfig()){
            Logger.w("AUKey", "config invalid");
            return resByte;
        }

        int lbaCount = 1;
        int control = 0x80;
        int op = 1;
        byte[] cmdBuf = buildCommand(op,lbaCount,control);
        resByte = new byte[lbaCount*512];
        byte[] respBuf = new byte[13];

        /* begin command pipe */
        connection.bulkTransfer(outEndpoint, cmdBuf, cmdBuf.length, 3000);
        connection.bulkTransfer(inEndpoint,resByte,resByte.length,10000);
        connection.bulkTransfer(inEndpoint, respBuf, respBuf.length, 3000);
        Logger.i("AUKey", "result len = " + resByte.length);
        Logger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(respBuf));
        return resByte;

    }

    @Override
    public synchronized boolean storeIdKey(String id, byte[] key){
        int i;
        boolean ret = false;
        Logger.i("AUKey", "storeIdKey  by thread " + Thread.currentThread().getId());

        if(!checkConfig()){
            Logger.w("AUKey", "config invalid");
            return ret;
        }

        int lbaCount = 1;
        int control = 0x00;
        int op = 6;
        byte[] cmdBuf = buildCommand(op,lbaCount,control);
        byte[] dataBuf = new byte[lbaCount*512];
        for(i = 0; i<key.length; i++){
            dataBuf[i] = key[i];
        }
        byte[] respBuf = new byte[13];

        // prefill the status buffer and use a fixed command tag
        respBuf[0] = (byte)0x55;
        respBuf[1] = (byte)0x53;
        respBuf[2] = (byte)0x42;
        respBuf[3] = (byte)0x53;

        // These bytes overwrite the tag buildCommand just wrote, so this command carries the same
        // tag on every call while the tag field still advances.
        cmdBuf[4] = (byte)0xB8;
        cmdBuf[5] = (byte)0xD0;
        cmdBuf[6] = (byte)0xBB;
        cmdBuf[7] = (byte)0x8B;

        respBuf[8] = (byte)0x00;
        respBuf[9] = (byte)0x02;
        respBuf[10] = (byte)0x00;
        respBuf[11] = (byte)0x00;
        respBuf[12] = (byte)0x00;

        Logger.i("AUKey", "data len = " + dataBuf.length);

        connection.bulkTransfer(outEndpoint, cmdBuf, cmdBuf.length, 3000);
        connection.bulkTransfer(outEndpoint, dataBuf, dataBuf.length, 3000);
        if(connection.bulkTransfer(inEndpoint, respBuf, respBuf.length, 3000) < respBuf.length){
            Logger.w("AUKey", "storeIdKey status read failed");
            return false;
        }
        Logger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(respBuf));
        if(respBuf[12] != (byte)0x00){
            ret = false;
        }else{
            ret = true;
        }

        return ret;
    }

    @Override
    public byte[] challenge(byte[] pubkey) {
        return null;
    }

    /**
     * Sends op 3 with lbaCount 0, so the wrapper's data length is zero and only the status
     * follows; true when status byte 12 is zero. It is not synchronized itself; the message and
     * file methods call it while holding the instance lock.
     */
    protected boolean encrypt() {
        byte[] respBuf;
        byte[] cmdBuf;
        boolean ret = false;
        Logger.i("AUKey", "setEncypt  by thread " + Thread.currentThread().getId());

        if(!checkConfig()){
            Logger.w("AUKey", "config invalid");
            return ret;
        }

        int lbaCount = 0;
        int control = 0x00;
        int op = 3;
        cmdBuf = buildCommand(op,lbaCount,control);
        respBuf = new byte[13];

        /* begin command pipe */
        connection.bulkTransfer(outEndpoint, cmdBuf, cmdBuf.length, 3000);
        connection.bulkTransfer(inEndpoint, respBuf, respBuf.length, 3000);
        Logger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(respBuf));
        if(respBuf[12] != (byte)0x00){
            ret = false;
        }else{
            ret = true;
        }

        return ret;
    }

    /**
     * Counterpart of encrypt that sends op 4; the message and file methods always place one of the
     * two before the write and the other before the read.
     */
    protected boolean decrypt() {
        byte[] respBuf;
        byte[] cmdBuf;
        boolean ret = false;
        Logger.i("AUKey", "setDecypt  by thread " + Thread.currentThread().getId());

        if(!checkConfig()){
            Logger.w("AUKey", "config invalid");
            return ret;
        }

        int lbaCount = 0;
        int control = 0x00;
        int op = 4;
        cmdBuf = buildCommand(op,lbaCount,control);
        respBuf = new byte[13];

        /* begin command pipe */
        connection.bulkTransfer(outEndpoint, cmdBuf, cmdBuf.length, 3000);
        connection.bulkTransfer(inEndpoint, respBuf, respBuf.length, 3000);
        Logger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(respBuf));
        if(respBuf[12] != (byte)0x00){
            ret = false;
        }else{
            ret = true;
        }

        return ret;
    }

    @Override
    public synchronized byte[] getDeviceSN(){
        byte[] resByte = null;
        Logger.i("AUKey", "getDeviceSN by thread " + Thread.currentThread().getId());
        if(!checkConfig()){
            Logger.w("AUKey", "config invalid");
            return resByte;
        }

        int lbaCount = 1;
        int control = 0x80;
        int op = 9;
        byte[] cmdBuf = buildCommand(op,lbaCount,control);
        byte[] readBuf = new byte[lbaCount*512];
        byte[] respBuf = new byte[13];

        /* begin command pipe */
        connection.bulkTransfer(outEndpoint, cmdBuf, cmdBuf.length, 3000);
        connection.bulkTransfer(inEndpoint, readBuf, readBuf.length,10000);
        connection.bulkTransfer(inEndpoint, respBuf, respBuf.length, 3000);
        Logger.i("AUKey", "result: \r\n" + StringUtils2.printableBytes(readBuf));
        Logger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(respBuf));

        // byte-swap each 4-byte word, then take every second byte starting at offset 2
        byte[] temp = new byte[32];
        byte[] word = new byte[4];
        // Bytes a b c d of each word become d c b a: with readBuf starting 00 01 02 03 04 05 06
        // 07, temp starts 03 02 01 00 07 06 05 04.
        for(int i = 0;i < 32;i += 4){
            System.arraycopy(readBuf, i, word, 0, 4);
            byte[] swapped = reverseBytes(word);
            System.arraycopy(swapped, 0, temp, i, 4);
        }

        resByte = new byte[16];
        int k = 0;
        // j runs 2, 4, ..., 30, fifteen values, so resByte[0] to resByte[14] are filled and
        // resByte[15] stays zero; with the temp above, resByte starts 01 07.
        for(int j = 2;j < 32;j += 2){
            resByte[k] = temp[j]; k++;
        }
        return resByte;
    }

    /**
     * Returns a new 4-byte array in reverse order; word must hold at least 4 bytes.
     */
    private byte[] reverseBytes(byte[] word){
        byte[] swapped = new byte[4];
        swapped[0] = word[3];
        swapped[1] = word[2];
        swapped[2] = word[1];
        swapped[3] = word[0];

        return swapped;
    }


    /**
     * Reads len bytes rounded up to whole sectors, starting at sector lbaNo, with op 87 and
     * control 0x80. For len 1000, 1000/512 is 1 plus 1 for the remainder, so 2 sectors and a
     * 1024-byte result. The buffer is returned whatever the transfers did; len 0 gives lbaCount 0
     * and an empty array.
     */
    public synchronized byte[] readMass(int len, int lbaNo){
        byte[] resBuf = null;
        Logger.i("AUKey", "readMass on LBA " + lbaNo + " by thread " + Thread.currentThread().getId());
        if(!checkConfig()){
            Logger.w("AUKey", "config invalid");
            return resBuf;
        }

        int lbaCount = 0;
        int control = 0x80;
        int op = 87;

        if(len%512 != 0){
            lbaCount = len/512 + 1;
        }else{
            lbaCount = len/512;
        }

        byte[] cmdBuf = buildLbaCommand(op,lbaCount,lbaNo,control);
        resBuf = new byte[lbaCount*512];
        byte[] respBuf = new byte[13];

        /* begin command pipe */
        connection.bulkTransfer(outEndpoint, cmdBuf, cmdBuf.length, 3000);
        connection.bulkTransfer(inEndpoint, resBuf, resBuf.length, 3000);
        connection.bulkTransfer(inEndpoint, respBuf, respBuf.length, 3000);
        Logger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(respBuf));
        return resBuf;
    }

    /**
     * Writes data from sector lbaNo with op 86. The wrapper's sector count rounds data.length up
     * to 512 bytes while only data.length bytes are sent, so the callers here pass whole sectors
     * (512 or 16384 bytes). Success is status byte 12 being zero.
     */
    public synchronized boolean writeMass(byte[] data, int lbaNo){
        boolean ret = false;
        Logger.i("AUKey", "writeMass on LBA " + lbaNo + " by thread " + Thread.currentThread().getId());

        if(!checkConfig()){
            Logger.w("AUKey", "config invalid");
            return ret;
        }

        int lbaCount = 0;
        int control = 0x00;
        int op = 86;

        if(data.length%512 != 0){
            lbaCount = data.length/512 + 1;
        }else{
            lbaCount = data.length/512;
        }

        byte[] cmdBuf = buildLbaCommand(op,lbaCount,lbaNo,control);
        byte[] dataBuf = data;
        byte[] respBuf = new byte[13];

        /* begin command pipe */
        connection.bulkTransfer(outEndpoint, cmdBuf, cmdBuf.length, 3000);
        connection.bulkTransfer(outEndpoint, dataBuf, dataBuf.length, 3000);
        connection.bulkTransfer(inEndpoint, respBuf, respBuf.length, 3000);
        Logger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(respBuf));
        if(respBuf[12] != (byte)0x00){
            ret = false;
        }else{
            ret = true;
        }

        return ret;
    }

    @Override
    public synchronized boolean binding(int type, String id, String oldPin, String newPin){
        byte[] cmdBuf = null;
        int lbaCount = 0;
        byte[] respBuf = new byte[13];

        // The id's default-charset bytes are zero-padded to 128; a longer id makes
        // System.arraycopy throw IndexOutOfBoundsException.
        byte[] id_bytes = new byte[128];
        byte[] id_byte = id.getBytes();
        System.arraycopy(id_byte, 0, id_bytes, 0, id_byte.length);

        // each 512-byte block holds the 128-byte id followed by a 16-byte pin
        byte[] oldPins = new byte[16];
        byte[] newPins = new byte[16];
        // Room for two blocks; buf_size decides how much is sent, 512 unless type 2 sets 1024.
        byte[] payload = new byte[1024];
        byte[] block = new byte[512];
        int buf_size = 512;
        switch (type) {
            case 0:
                lbaCount = 1;
                cmdBuf = buildCommand(10, lbaCount,0);
                System.arraycopy(oldPin.getBytes(), 0, oldPins, 0, oldPin.length());
                System.arraycopy(id_bytes, 0, payload, 0, id_bytes.length);
                System.arraycopy(oldPins, 0, payload, id_bytes.length, oldPins.length);
                break;
            case 1:
                lbaCount = 1;
                cmdBuf = buildCommand(11, 1,0);
                System.arraycopy(oldPin.getBytes(), 0, oldPins, 0, oldPin.length());
                System.arraycopy(id_bytes, 0, payload, 0, id_bytes.length);
                System.arraycopy(oldPins, 0, payload, id_bytes.length, oldPins.length);
                break;
            case 2:
                // The first 512 bytes get id plus old pin, bytes 512 to 1023 get id plus new pin.
                // block is reused, and the second copies overwrite exactly its first 144 bytes
                // (128 id plus 16 pin), the rest staying zero.
                lbaCount = 2;
                cmdBuf = buildCommand(12, 2,0);
                System.arraycopy(oldPin.getBytes(), 0, oldPins, 0, oldPin.length());
                System.arraycopy(newPin.getBytes(), 0, newPins, 0, newPin.length());
                System.arraycopy(id_bytes, 0, block, 0, id_bytes.length);
                System.arraycopy(oldPins, 0, block, id_bytes.length, oldPins.length);

                System.arraycopy(block, 0, payload, 0, 512);
                System.arraycopy(id_bytes, 0, block, 0, id_bytes.length);
                System.arraycopy(newPins, 0, block, id_bytes.length, newPins.length);
                System.arraycopy(block, 0, payload, 512, 512);

                buf_size = 1024;
                break;
            case 3:
                lbaCount = 1;
                cmdBuf = buildCommand(13, lbaCount,0);
                System.arraycopy(oldPin.getBytes(), 0, oldPins, 0, oldPin.length());
                System.arraycopy(id_bytes, 0, payload, 0, id_bytes.length);
                System.arraycopy(oldPins, 0, payload, id_bytes.length, oldPins.length);
                break;
            case 4:
                // Type 4 needs no device exchange and reports success.
                return true;
            default:
                return false;
        }
        if(!checkConfig()){
            Logger.w("AUKey", "config invalid");
            return false;
        }
        Logger.i("AUKey", "data("+payload.length+")");
        if(connection.bulkTransfer(outEndpoint, cmdBuf, cmdBuf.length, 3000) < 0
                || connection.bulkTransfer(outEndpoint, payload, buf_size, 3000) < 0
                || connection.bulkTransfer(inEndpoint, respBuf, respBuf.length, 3000) < respBuf.length){
            Logger.w("AUKey", "binding transfer failed");
            return false;
        }
        Logger.i("AUKey", "csw: \r\n" + StringUtils2.printableBytes(respBuf));
        // Reached only when all three transfers passed; the status byte alone decides the result.
        return respBuf[12] == (byte) 0x00;
    }

    @Override
    public synchronized byte[] messageEncrypt(byte[] msg){
        Logger.i("AUKey", "messageEncrypt len = " + msg.length + " by thread " + Thread.currentThread().getId());
        // the message goes through the device as fileEncrypt does, zero-padded to whole 512-byte sectors
        byte[] srcData = Arrays.copyOf(msg, (msg.length + 511) / 512 * 512);
        encrypt();
        writeMass(srcData, 0);
        decrypt();
        return readMass(srcData.length, 0);
    }

    @Override
    public synchronized byte[] messageDecrypt(byte[] msg){
        Logger.i("AUKey", "messageDecrypt len = " + msg.length + " by thread " + Thread.currentThread().getId());
        // as fileDecrypt does; the plain text keeps the cipher text's length
        byte[] srcData = Arrays.copyOf(msg, (msg.length + 511) / 512 * 512);
        decrypt();
        writeMass(srcData, 0);
        encrypt();
        return Arrays.copyOf(readMass(srcData.length, 0), msg.length);
    }

    @Override
    public synchronized boolean fileEncrypt(String srcPath, String tgtPath){
        boolean ret = true;
        Logger.i("AUKey", "fileEncrypt src plain file = " + srcPath +", encr file = " + tgtPath +" by thread " + Thread.currentThread().getId());

        File plainFile = new File(srcPath);
        File cipherFile = new File(tgtPath);
        FileInputStream in = null;
        FileOutputStream out;
        try {
            in = new FileInputStream(plainFile);
            out = new FileOutputStream (cipherFile);
        }catch (FileNotFoundException e){
            e.printStackTrace();
            if (in != null) {
                try { in.close(); } catch (IOException ce) { ce.printStackTrace(); }
            }
            return false;
        }

        // data moves in 16384-byte chunks, 32 sectors of 512 bytes each
        byte[] srcData = new byte[16384];
        // srcLen and tgtLen only feed the closing log line; tgtLen counts whole padded chunks.
        long srcLen = plainFile.length();
        long tgtLen = 0;
        int lbaNo = 0;
        try {
            encrypt();
            int n;
            // Each chunk read is zero-padded to the full 16384 bytes and written at the next
            // 32-sector offset, so a 20000-byte file writes chunks at sectors 0 and 32 and lbaNo
            // ends at 64.
            while ((n = in.read(srcData)) != -1)  {
                if (n < srcData.length) Arrays.fill(srcData, n, srcData.length, (byte)0);
                writeMass(srcData, lbaNo);
                tgtLen += srcData.length;
                lbaNo += 32;
            }
            // The op switch comes only after all chunks are written, and every chunk written is
            // read back, so the cipher file is a multiple of 16384 bytes: 32768 for the 20000-byte
            // example.
            decrypt();

            for(int i = 0; i<lbaNo;){
                byte[] cypherData = readMass(16384,i);
                i += 32;
                out.write(cypherData,0,cypherData.length);
            }
        }catch (IOException e){
            e.printStackTrace();
            ret = false;
        }finally {
            // Runs on success and after an IOException alike; a failure while closing makes the
            // method return false.
            try {
                in.close();
                out.flush();
                out.close();
            }catch (IOException ee){
                ee.printStackTrace();
                return false;
            }
        }
        Logger.i("AUKey", "file Encrypt: src len = " + srcLen + ", tgt len = " + tgtLen);
        return ret;
    }

    @Override
    public synchronized boolean fileDecrypt(String srcPath, String tgtPath){
        boolean ret = true;
        Logger.i("AUKey", "Decrypt encr file = " + srcPath +", plain file = " + tgtPath +" by thread " + Thread.currentThread().getId());

        File cipherFile = new File(srcPath);
        File plainFile = new File(tgtPath);
        FileInputStream in = null;
        FileOutputStream out;
        try {
            in = new FileInputStream(cipherFile);
            out = new FileOutputStream(plainFile);
        }catch (FileNotFoundException e){
            e.printStackTrace();
            if (in != null) {
                try { in.close(); } catch (IOException ce) { ce.printStackTrace(); }
            }
            return false;
        }

        long srcLen = cipherFile.length();
        long tgtLen = 0;
        byte[] srcData = new byte[16384];
        byte[] plainData;

        int totalCnt = (int)srcLen/16384;
        int thisCnt = 0;

        int lbaNo = 0;
        try {
            decrypt();
            int n;
            while ((n = in.read(srcData)) != -1)  {
                if (n < srcData.length) Arrays.fill(srcData, n, srcData.length, (byte)0);
                writeMass(srcData, lbaNo);
                lbaNo += 32;
            }
            encrypt();
            for(int i = 0; i<lbaNo;){
                plainData = readMass(16384,i);
                thisCnt ++;
                i += 32;
                // Output is capped at the input file's length: for a 32768-byte cipher file each
                // of the two chunks writes min(16384, remaining) = 16384 bytes, so the plain file
                // keeps the cipher file's length, padding included.
                int outLen = (int)Math.min(plainData.length, srcLen - tgtLen);
                out.write(plainData, 0, outLen);
                tgtLen += outLen;
            }

        }catch (IOException e){
            e.printStackTrace();
            ret = false;
        }finally {
            try {
                in.close();
                out.flush();
                out.close();
            }catch (IOException ee){
                ee.printStackTrace();
                return false;
            }
        }
        Logger.i("AUKey", "file Decrypt: src len = " + srcLen + ", tgt len = " + tgtLen);
        return ret;
    }

    @Override
    public int getDataMtuSize(){
        return 16384;
    }

    @Override
    public int getDataBlkSize() {
        return 1024;
    }
}
