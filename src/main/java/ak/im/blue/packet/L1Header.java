/*
 * Builds and reads the 8-byte L1 packet header. createL1Header makes a data header with a fresh
 * sequence id; createAckL1Header and createErrL1Header make answer headers that reuse a received
 * sequence id and CRC; toByteArray writes the header out. On the reading side, ValidationL1Header
 * checks the magic and length, then parseL1Header decodes the header. The only shared state is the
 * static sequence counter, which nextSequenceId guards with the class lock.
 */
package ak.im.blue.packet;

import app.utils.ByteUtils;
import ak.im.abkey.Crc16Utils;

/**
 * L1包头: 8 bytes, magic, flags (err, ack, version), payload length, CRC16 of the payload and
 * sequence id, multi-byte values big-endian.
 */
public class L1Header {

    // 包头长度
    public static final int HEADER_LENGTH = 8;

    // 包头标识
    private static final byte MAGIC = (byte) 0xAB;

    private static final byte VERSION = 0;

    /**
     * Last sequence id handed out. It is shared by every header and is only changed inside the
     * synchronized nextSequenceId.
     */
    private static short sequenceCounter = 0;

    private byte errFlag;

    private byte ackFlag;

    private byte version = VERSION;

    /**
     * Two-byte fields are kept as raw big-endian byte pairs and copied into the output as they
     * are. The getters return these same arrays.
     */
    private byte[] payloadLength = new byte[2];

    private byte[] crc16 = new byte[2];

    private byte[] sequenceId = new byte[2];

    public byte getErrFlag() {
        return errFlag;
    }

    public byte getAckFlag() {
        return ackFlag;
    }

    public byte[] getPayloadLength() {
        return payloadLength;
    }

    public byte[] getCrc16() {
        return crc16;
    }

    public byte[] getSequenceId() {
        return sequenceId;
    }

    /**
     * 转化为一个字节数组
     *
     * @return
     */
    public byte[] toByteArray() {
        byte[] ret = new byte[HEADER_LENGTH];
        ret[0] = MAGIC;
        // Byte 1 packs err into bit 5, ack into bit 4 and version into the low four bits. For
        // example, an ACK header with version 0 gives 0x10, and an error header gives 0x20.
        ret[1] = (byte) (((errFlag & 0x1) << 5) | ((ackFlag & 0x1) << 4) | (version & 0xf));
        System.arraycopy(payloadLength, 0, ret, 2, 2);
        System.arraycopy(crc16, 0, ret, 4, 2);
        System.arraycopy(sequenceId, 0, ret, 6, 2);
        return ret;
    }

    /**
     * 下一个序列号, 1 .. Short.MAX_VALUE
     */
    private static synchronized byte[] nextSequenceId() {
        // Wraps before incrementing so ids stay in 1..32767. After 32767 the counter resets to 0
        // and the next id is 1, so 0 is never issued.
        if (sequenceCounter >= Short.MAX_VALUE) {
            sequenceCounter = 0;
        }
        sequenceCounter++;
        return ByteUtils.shortToByteArray(sequenceCounter);
    }

    /**
     * 为payload创建包头
     *
     * @param payload
     * @return
     */
    public static L1Header createL1Header(byte[] payload) {
        L1Header ret = new L1Header();
        int len = payload == null ? 0 : payload.length;
        ret.payloadLength = ByteUtils.shortToByteArray((short) len);
        // An empty or null payload keeps the two zero CRC bytes of the field initialiser.
        if (len > 0) {
            ret.crc16 = Crc16Utils.getCRC16(payload);
        }
        ret.sequenceId = nextSequenceId();
        return ret;
    }

    /**
     * 错误包包头
     */
    public static L1Header createErrL1Header(byte[] sequenceId, byte[] crc16) {
        L1Header ret = createAnswerL1Header(sequenceId, crc16);
        ret.errFlag = 1;
        return ret;
    }

    /**
     * ACK包包头
     */
    public static L1Header createAckL1Header(byte[] sequenceId, byte[] crc16) {
        L1Header ret = createAnswerL1Header(sequenceId, crc16);
        ret.ackFlag = 1;
        return ret;
    }

    /**
     * The caller's sequenceId and crc16 arrays are stored by reference. The length field says 12
     * even though this header carries no payload itself.
     */
    private static L1Header createAnswerL1Header(byte[] sequenceId, byte[] crc16) {
        L1Header ret = new L1Header();
        // ACK and error packages carry 12 zero bytes
        ret.payloadLength = ByteUtils.shortToByteArray((short) 12);
        ret.crc16 = crc16;
        ret.sequenceId = sequenceId;
        return ret;
    }

    /**
     * ACK和错误包的CRC: 不取自payload
     */
    public static byte[] createCrc16() {
        return new byte[2];
    }

    /**
     * 是否以L1包头开始
     */
    public static boolean ValidationL1Header(byte[] b) {
        return b != null && b.length >= HEADER_LENGTH && b[0] == MAGIC;
    }

    /**
     * 解析L1包头
     */
    public static L1Header parseL1Header(byte[] b) {
        // Expects at least HEADER_LENGTH bytes. Call ValidationL1Header first, because byte 0 (the
        // magic) is not checked here.
        L1Header ret = new L1Header();
        ret.errFlag = (byte) ((b[1] >> 5) & 0x1);
        ret.ackFlag = (byte) ((b[1] >> 4) & 0x1);
        ret.version = (byte) (b[1] & 0xf);
        System.arraycopy(b, 2, ret.payloadLength, 0, 2);
        System.arraycopy(b, 4, ret.crc16, 0, 2);
        System.arraycopy(b, 6, ret.sequenceId, 0, 2);
        return ret;
    }
}
