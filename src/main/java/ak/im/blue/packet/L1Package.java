/*
 * Models an outer packet made of an L1Header plus raw payload bytes. Static factories build ping,
 * ack, error or L2-wrapping packets, and most of them derive the header from the payload they set.
 * toByteArray concatenates header and payload. The static helpers check an incoming packet's CRC,
 * its err/ack flags and its sequence id, and check whether an L2Package fits the 2089-byte limit.
 */
package ak.im.blue.packet;

import app.utils.ByteUtils;
import ak.im.abkey.Crc16Utils;

import java.util.Arrays;

/**
 * L1包
 */
public class L1Package {

    // L1 Header
    private L1Header header;

    public L1Header getHeader() {
        return header;
    }

    public void setHeader(L1Header header) {
        this.header = header;
    }

    // L1 Payload
    private byte[] payload;

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Private, so instances come only from this class's static factory methods.
     */
    private L1Package() {
    }

    /**
     * header + payload
     *
     * @return
     */
    public byte[] toByteArray() {
        // Stays null when no header is set; a null payload yields the header bytes alone.
        byte[] result = null;

        if (header != null) {

            byte[] h = header.toByteArray();

            int len = h.length;
            byte[] p = null;
            if (payload != null) {
                p = payload;
                len += p.length;
            }

            // For example, a header array h followed by a 2-byte payload gives an array of
            // h.length + 2 bytes.
            result = new byte[len];

            System.arraycopy(h, 0, result, 0, h.length);

            if (p != null) {
                System.arraycopy(p, 0, result, h.length, p.length);
            }
        }

        return result;
    }

    /**
     * 构建PING包
     *
     * @return
     */
    public static L1Package createPingPackage() {
        L1Package ret = new L1Package();

        // The L2 ping package has no payload, so p is just its two header bytes: command id 99 and
        // a zero version/reserved byte.
        L2Package l2Package = L2Package.createPingL2Package();

        byte[] p = l2Package.toByteArray();

        ret.payload = p;
        // The header is derived from the same array stored as the payload, so any later change to
        // the payload leaves the header stale.
        ret.header = L1Header.createL1Header(p);

        return ret;
    }

    /**
     * 创建L1Package
     *
     * @return
     */
    public static L1Package createPackage() {
        // Both header and payload start null, so toByteArray returns null until setHeader is
        // called.
        L1Package ret = new L1Package();
        return ret;
    }

    /**
     * 获取错误包
     *
     * @param sequenceId
     * @return
     */
    public static L1Package createErrPackage(byte[] sequenceId) {
        L1Package ret = new L1Package();

        // Error and ack packets carry 12 zero bytes. Their header comes from the sequence id and
        // L1Header.createCrc16(), not from this payload.
        ret.payload = new byte[12];
        ret.header = L1Header.createErrL1Header(sequenceId, L1Header.createCrc16());
        return ret;
    }

    /**
     * 获取ACK包
     *
     * @return
     */
    public static L1Package createAckPackage(byte[] sequenceId) {
        L1Package ret = new L1Package();
        ret.payload = new byte[12];
        // Mirrors createErrPackage; only the header factory differs.
        ret.header = L1Header.createAckL1Header(sequenceId, L1Header.createCrc16());
        return ret;
    }

    /**
     * 通过L2包创建L1包
     *
     * @return
     */
    public static L1Package createPackage(L2Package l2Package) {
        L1Package ret = new L1Package();

        // If the L2 package has no header, p is null and that null is passed to createL1Header and
        // stored as the payload.
        byte[] p = l2Package.toByteArray();

        ret.setHeader(L1Header.createL1Header(p));

        ret.setPayload(p);

        return ret;
    }

    /**
     * 校验L1包
     *
     * @param l1Package
     * @return
     */
    public static boolean validationL1Package(L1Package l1Package) {

        boolean ret = true;

        // Packets whose header reports a zero payload length skip the CRC check and count as
        // valid. The header must be non-null because it is dereferenced here.
        if (ByteUtils.ByteArrayToshort(l1Package.getHeader().getPayloadLength()) != 0) {

            byte[] crc16 = l1Package.getHeader().getCrc16();

            byte[] b = Crc16Utils.getCRC16(l1Package.getPayload());

            // Ack and error packets are also accepted without comparing CRCs, even though the CRC
            // was already computed above.
            if (!isL1AckPackage(l1Package) && !isL1ErrPackage(l1Package)) {
                ret = Arrays.equals(b, crc16);
            }

        }
        return ret;
    }

    /**
     * 是否为错误包
     *
     * @param l1Package
     * @return
     */
    public static boolean isL1ErrPackage(L1Package l1Package) {
        boolean ret = false;
        if (null != l1Package) {
            L1Header header = l1Package.getHeader();
            // Only the exact combination err=1, ack=0 counts as an error; both flags set or both
            // clear is neither error nor ack.
            if (header.getErrFlag() == 1 && header.getAckFlag() == 0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 是否为ack包
     *
     * @param l1Package
     * @return
     */
    public static boolean isL1AckPackage(L1Package l1Package) {
        boolean ret = false;
        if (null != l1Package) {
            L1Header header = l1Package.getHeader();
            if (header.getErrFlag() == 0 && header.getAckFlag() == 1) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 判断L2Package的长度是否不超过2089字节
     *
     * @param l2Package
     * @return
     */
    public static boolean checkPayloadLength(L2Package l2Package) {
        // The L2 package needs a non-null header, since toByteArray otherwise returns null and
        // .length throws.
        int len = l2Package.toByteArray().length;
        // This limit applies to the whole serialized L2 package, header included, as in
        // L2Package.checkPayloadLength.
        if (len >= 0 && len <= 2089) {
            return true;
        }
        return false;
    }

    /**
     * 判断2个L1包的序列号是否一致
     *
     * @param l1Package1
     * @param l1Package2
     * @return
     */
    public static boolean isL1PackageSequenceIdSame(L1Package l1Package1, L1Package l1Package2) {
        boolean ret = false;
        if ((null != l1Package1) && (null != l1Package2)) {
            byte[] l1SeqId1 = l1Package1.getHeader().getSequenceId();
            byte[] l1SeqId2 = l1Package2.getHeader().getSequenceId();
            // False if either package is null; two null sequence ids compare equal under
            // Arrays.equals.
            ret = Arrays.equals(l1SeqId1, l1SeqId2);
        }
        return ret;
    }
}
