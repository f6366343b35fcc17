/*
 * Models the inner command packet: a 2-byte L2Header (command id, then a byte packing version and
 * reserved) followed by an optional payload. Each factory pairs one of L2Header's preset command
 * headers with a caller's payload. toByteArray serializes, parseL2Package reverses that, and
 * checkPayloadLength caps the serialized size. L1Package wraps the serialized bytes as its own
 * payload.
 */
package ak.im.blue.packet;

import app.utils.Logger;

public class L2Package {

    // 命令包大小
    private static int headerLength = 2;
    /**
     * Limit on the whole serialized package, header included, shared by parseL2Package and
     * checkPayloadLength; maxPayloadLength is derived from it as 2089 - 2 = 2087.
     */
    private static int maxPackageLength = 2089;
    // 数据包大小
    private static final int maxPayloadLength = maxPackageLength - headerLength;

    // L2包头
    private L2Header header;

    public L2Header getHeader() {
        return header;
    }

    public void setHeader(L2Header header) {
        this.header = header;
    }

    // L2包体
    private byte[] payload;

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Stores the array reference as given. Null is allowed, and toByteArray then emits the header
     * alone.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * 将L2包返回成byte[]
     *
     * @return
     */
    public byte[] toByteArray() {
        byte[] ret = null;
        // Without a header the result is null, which the length checks here and in L1Package then
        // dereference.
        if (null != header) {
            byte[] h = header.toByteArray();
            byte[] p = null;
            int len = h.length;
            if (null != payload) {
                p = payload;
                len += p.length;
            } else {
                // Serialization still goes ahead with the header only; every ping and test package
                // takes this path and logs this warning.
                Logger.w("L2Package", "payload is null!");
            }
            // For example, a control header (48) with payload {1, 2, 3} serializes to {48, 0, 1,
            // 2, 3}.
            ret = new byte[len];
            System.arraycopy(h, 0, ret, 0, h.length);
            if (null != p) {
                System.arraycopy(p, 0, ret, h.length, p.length);
            }
        }
        return ret;
    }

    /**
     * 创建L2包
     *
     * @return
     */
    public static L2Package createL2Package() {
        // A bare L2Header has all fields 0, so this serializes to {0, 0}, the same bytes as the
        // authentication header.
        L2Package ret = new L2Package();
        L2Header header = new L2Header();
        ret.setHeader(header);
        ret.setPayload(null);
        return ret;
    }

    /**
     * 创建PING包
     *
     * @return
     */
    public static L2Package createPingL2Package() {
        // Serializes to {99, 0}.
        L2Package ret = new L2Package();
        L2Header header = L2Header.createPingL2Header();
        ret.setHeader(header);
        ret.setPayload(null);
        return ret;
    }

    /**
     * 创建测试包
     *
     * @return
     */
    public static L2Package createTestL2Package() {
        // Serializes to {117, 0}, with no payload.
        L2Package ret = new L2Package();
        L2Header header = L2Header.createTestL2Header();
        ret.setHeader(header);
        ret.setPayload(null);
        return ret;
    }

    /**
     * 解析L2包
     *
     * @param l2Bytes
     * @return
     */
    public static L2Package parseL2Package(byte[] l2Bytes) {

        L2Package ret = null;

        // Accepts 1 to 2089 bytes; null, empty or longer input returns null.
        if ((null != l2Bytes) && (l2Bytes.length != 0) && (maxPackageLength >= l2Bytes.length)) {

            ret = new L2Package();

            L2Header header = new L2Header();

            header.setCommandId(l2Bytes[0]);

            // 长度至少为2个字节,设置version,reserved
            if (l2Bytes.length >= 2) {
                // Masking before the shift keeps the sign bit out. For example, byte 0xF3 gives
                // version 15 and reserved 3. A 1-byte input leaves both at 0.
                header.setVersion((byte) ((l2Bytes[1] & 0xf0) >> 4));
                header.setReserved((byte) (l2Bytes[1] & 0x0f));
            }

            // 数据内容
            byte[] payload = null;
            // Exactly 2 bytes leaves the payload null, so re-serializing gives the same 2 bytes
            // and logs a warning.
            if (l2Bytes.length >= 3) {
                // The payload is everything after the 2 header bytes. For example, a 5-byte input
                // yields a 3-byte payload copied from offset 2.
                payload = new byte[l2Bytes.length - headerLength];
                System.arraycopy(l2Bytes, headerLength, payload, 0, payload.length);
            }

            ret.setHeader(header);
            ret.setPayload(payload);

        }
        return ret;
    }

    /**
     * 创建认证L2包
     *
     * @param payload
     * @return
     */
    public static L2Package createAuthenticationL2Package(byte[] payload) {
        L2Package ret = new L2Package();
        L2Header header = L2Header.createAuthenticationL2Header();
        ret.setHeader(header);
        // The caller's array is kept by reference; null makes a header-only package.
        ret.setPayload(payload);
        return ret;
    }

    /**
     * 创建收到设备指令包
     *
     * @param payload
     * @return
     */
    public static L2Package createDeviceInfoL2Package(byte[] payload) {
        L2Package ret = new L2Package();
        L2Header header = L2Header.createDeviceInfoL2Header();
        ret.setHeader(header);
        ret.setPayload(payload);
        return ret;
    }

    /**
     * 创建收到厂商设置指令包
     *
     * @param payload
     * @return
     */
    public static L2Package createFactorySetL2Package(byte[] payload) {
        L2Package ret = new L2Package();
        L2Header header = L2Header.createFactorySetL2Header();
        ret.setHeader(header);
        // Uses command id 17, which the parse side keeps as a plain command id.
        ret.setPayload(payload);
        return ret;
    }

    /**
     * 创建参数配置指令包
     *
     * @param payload
     * @return
     */
    public static L2Package createParameterConfigL2Package(byte[] payload) {
        L2Package ret = new L2Package();
        L2Header header = L2Header.createParameterConfigL2Header();
        ret.setHeader(header);
        ret.setPayload(payload);
        return ret;
    }

    /**
     * 创建控制指令包
     *
     * @param payload
     * @return
     */
    public static L2Package createControlL2Package(byte[] payload) {
        L2Package ret = new L2Package();
        L2Header header = L2Header.createControlL2Header();
        ret.setHeader(header);
        // Serializes with first byte 48, which L2Header.isControlL2Header recognizes after
        // parsing.
        ret.setPayload(payload);
        return ret;
    }

    /**
     * 创建反馈包
     *
     * @param payload
     * @return
     */
    public static L2Package createFeedbackL2Package(byte[] payload) {
        L2Package ret = new L2Package();
        L2Header header = L2Header.createFeedbackL2Header();
        ret.setHeader(header);
        ret.setPayload(payload);
        return ret;
    }

    /**
     * 创建维护或者测试包
     *
     * @param payload
     * @return
     */
    public static L2Package createMaintenanceOrTestL2Package(byte[] payload) {
        L2Package ret = new L2Package();
        L2Header header = L2Header.createMaintenanceOrTestL2Header();
        ret.setHeader(header);
        ret.setPayload(payload);
        return ret;
    }

    /**
     * 创建固件升级包
     *
     * @param payload
     * @return
     */
    public static L2Package createFirmwareUpdateL2Package(byte[] payload) {
        L2Package ret = new L2Package();
        L2Header header = L2Header.createFirmwareUpdateL2Header();
        ret.setHeader(header);
        // First byte 80.
        ret.setPayload(payload);
        return ret;
    }

    /**
     * 创建透传包
     *
     * @param payload
     * @return
     */
    public static L2Package createPassthroughL2Package(byte[] payload) {
        L2Package ret = new L2Package();
        L2Header header = L2Header.createPassthroughL2Header();
        ret.setHeader(header);
        ret.setPayload(payload);
        return ret;
    }

    /**
     * 创建MCU读写包
     *
     * @param payload
     * @return
     */
    public static L2Package createMcuReadWriteL2Package(byte[] payload) {
        L2Package ret = new L2Package();
        L2Header header = L2Header.createMcuReadWriteL2Header();
        ret.setHeader(header);
        // First byte 97, between passthrough (96) and notify (98).
        ret.setPayload(payload);
        return ret;
    }

    /**
     * 创建透传包
     *
     * @param payload
     * @return
     */
    public static L2Package createAtPassthroughL2Package(byte[] payload) {
        L2Package ret = new L2Package();
        L2Header header = L2Header.createAtPassthroughL2Header();
        ret.setHeader(header);
        // First byte 112, distinct from the 96 used by createPassthroughL2Package.
        ret.setPayload(payload);
        return ret;
    }

    /**
     * 创建LOG重置包
     *
     * @param payload
     * @return
     */
    public static L2Package createResetLogL2Package(byte[] payload) {
        L2Package ret = new L2Package();
        L2Header header = L2Header.createResetLogL2Header();
        ret.setHeader(header);
        // First byte 113, which L2Header.isResetLogL2Header checks through the getter.
        ret.setPayload(payload);
        return ret;
    }

    /**
     * 判断L2Package的长度是否不超过数据包大小
     *
     * @param l2Package
     * @return
     */
    public static boolean checkPayloadLength(L2Package l2Package) {
        // Measures the whole serialized package, header included, against 2089. For example, 2
        // header bytes plus 2087 payload bytes pass, but 2088 payload bytes fail. The header must
        // be non-null, since toByteArray returns null without one.
        int len = l2Package.toByteArray().length;
        if (len >= 0 && len <= maxPackageLength) {
            return true;
        }
        return false;
    }

}
