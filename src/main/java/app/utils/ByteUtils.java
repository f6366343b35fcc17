package app.utils;

/**
 * Byte conversions for the BLE key protocol. Multi-byte values are big-endian
 * (most significant byte first), as the packet code builds them.
 */
public class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Reads a big-endian short from the first two bytes (one byte: its unsigned value).
     */
    public static short ByteArrayToshort(byte[] b) {
        if (b == null || b.length == 0) {
            return 0;
        }
        if (b.length == 1) {
            return (short) (b[0] & 0xff);
        }
        return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
    }

    public static byte[] shortToByteArray(short s) {
        return new byte[]{(byte) ((s >> 8) & 0xff), (byte) (s & 0xff)};
    }

    public static byte[] intToByteArray(int i) {
        return longToByteArray(i, 4);
    }

    /**
     * The low {@code len} bytes of {@code value}, big-endian.
     */
    public static byte[] longToByteArray(long value, int len) {
        byte[] result = new byte[len];
        for (int k = 0; k < len; k++) {
            result[len - 1 - k] = (byte) ((value >> (8 * k)) & 0xff);
        }
        return result;
    }

    public static String getHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16));
            sb.append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }
}
