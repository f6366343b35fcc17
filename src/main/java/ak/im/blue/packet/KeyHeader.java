package ak.im.blue.packet;

import app.utils.ByteUtils;

/**
 * Header of one key package inside an L2 payload: the length of the key value, two bytes,
 * big-endian.
 */
public class KeyHeader {

    // 包头长度
    public static final int HEADER_LENGTH = 2;

    // 数据长度
    private short valueLength;

    public short getValueLength() {
        return valueLength;
    }

    /**
     * 转化为一个字节数组
     *
     * @return
     */
    public byte[] toByteArray() {
        return ByteUtils.shortToByteArray(valueLength);
    }

    /**
     * 为长度为valueLength的数据创建包头
     *
     * @param valueLength
     * @return
     */
    static KeyHeader createKeyHeader(int valueLength) {
        KeyHeader ret = new KeyHeader();
        ret.valueLength = (short) valueLength;
        return ret;
    }

    /**
     * 一个空的包头缓冲区, 用于读取包头
     *
     * @return
     */
    public static byte[] createKeyHeader() {
        return new byte[HEADER_LENGTH];
    }

    /**
     * 解析包头
     *
     * @param b
     * @return
     */
    public static KeyHeader parseKeyHeader(byte[] b) {
        KeyHeader ret = new KeyHeader();
        ret.valueLength = ByteUtils.ByteArrayToshort(b);
        return ret;
    }
}
