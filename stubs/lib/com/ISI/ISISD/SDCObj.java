/* Stand-in for the ISI secure-SD card SDK (JNI command builders for a device, not available here): only the members the app calls; no card is ever found. */
package com.ISI.ISISD;

public class SDCObj {
    private static final SDCObj INSTANCE = new SDCObj();

    public static SDCObj getInstance() {
        return INSTANCE;
    }

    public byte[] NativeGenConnectCmd() {
        return new byte[0];
    }

    public byte[] NativeGenDisconnectCmd() {
        return new byte[0];
    }

    public byte[] NativeGenReadDataCmd(int length) {
        return new byte[0];
    }

    public byte[] NativeGenWriteDataCmd(byte[] data) {
        return new byte[0];
    }

    // A non-zero result is a failed connect: there is no card.
    public int NativeParseConnectCmdResult(byte[] response) {
        return -1;
    }

    public byte[] NativeParseReadCmdResult(byte[] response, int length) {
        return null;
    }

    public int NativeParseWriteCmdResult(byte[] response, int length) {
        return -1;
    }

    // null: no card on any path.
    public String enumDev() {
        return null;
    }

    public byte[] getDeviceSN() {
        return null;
    }

    public boolean setRootPath(byte[] devPath, byte[] rootPath, byte[] fileName) {
        return false;
    }
}
