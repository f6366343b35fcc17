package ak.im.abkey;

public class Crc16Utils {

    private final static int tableHi[] = new int[256];
    private final static int tableLo[] = new int[256];

    // CRC-16/X.25 table (reflected polynomial 0x8408), split into its high and low bytes
    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
            tableHi[i] = crc >> 8;
            tableLo[i] = crc & 0xFF;
        }
    }

    public static byte[] getCRC16(byte[] buf) {
        if(buf == null || buf.length == 0)
            return null;
        int index = 0;
        int crc = 0;
        byte[] newData = new byte[2];
        crc = 65535;
        for (byte data : buf) {
            crc ^= (255 & data);
            for (int i = 0; i < 8; i++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0xa001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        newData[index] = (byte) (255 & crc);
        newData[index + 1] = (byte) (crc >> 8);
        return newData;
    }

    // Table-driven check: a buffer that ends with a valid CRC leaves the registers at fixed values.
    public static boolean IsCrc16Good(byte []buf) {
        if (buf == null || buf.length == 0)
            return false;

        int crcHi = 255;
        int crcLo = 255;
        int crcIndex;

        for (byte data : buf) {
            // calculate the CRC
            crcIndex = (crcHi ^ (data & 0xFF));

            // XOR table look-up with LSB
            crcHi = (crcLo ^ Crc16Utils.tableLo[crcIndex]);
            crcLo = Crc16Utils.tableHi[crcIndex];
        }

        return (crcLo == 0xF0 && crcHi == 0xB8);
    }

}
