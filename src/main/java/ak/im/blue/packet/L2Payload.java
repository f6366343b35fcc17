/*
 * Holds KeyPackage records indexed by their one-byte key and serializes them back to back in
 * insertion order. Parsing reads each record as a key byte, then a KeyHeader whose size is set by
 * KeyHeader.createKeyHeader, then as many value bytes as that header declares. It stops at the
 * first truncated record and keeps the earlier ones.
 */
package ak.im.blue.packet;

import app.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * L2包的PAYLOAD
 */
public class L2Payload {

    /**
     * LinkedHashMap keeps insertion order for toByteArray; re-adding an existing key replaces the
     * record but keeps its first position.
     */
    private Map<Byte, KeyPackage> keyPackages = new LinkedHashMap<Byte, KeyPackage>();

    public L2Payload() {

    }

    public L2Payload(KeyPackage keyPackage) {
        keyPackages.put(keyPackage.getKey(), keyPackage);
    }

    public void addKeyPackage(KeyPackage keyPackage) {
        keyPackages.put(keyPackage.getKey(), keyPackage);
    }

    public KeyPackage getKeyPackage(byte key) {
        return keyPackages.get(key);
    }

    /**
     * toByteArray()
     *
     * @return
     */
    public byte[] toByteArray() {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {

            // Records are written in map order; an empty map gives an empty array.
            for (KeyPackage keyPackage : keyPackages.values()) {
                byteArrayOutputStream.write(keyPackage.toByteArray());
            }

            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e("L2Payload", e.getMessage());
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * 解析L2Payload
     *
     * @param payload
     * @return
     */
    public static L2Payload parseL2Payload(byte[] payload) {
        L2Payload l2Payload = new L2Payload();
        int offset = 0;
        // The payload must be non-null. Each pass consumes one full record, so offset only moves
        // forward.
        while (offset < payload.length) {
            KeyPackage keyPackage = new KeyPackage();
            keyPackage.setKey(payload[offset]);
            offset++;
            // The returned array serves as the read buffer, and its length fixes how many bytes
            // count as the header.
            byte[] keyHeaderBytes = KeyHeader.createKeyHeader();
            // A truncated header ends parsing; the partial record is never added.
            if (keyHeaderBytes.length > payload.length - offset) {
                Logger.w("L2Payload", "key header exceeds payload length");
                break;
            }
            System.arraycopy(payload, offset, keyHeaderBytes, 0, keyHeaderBytes.length);
            KeyHeader keyHeader = KeyHeader.parseKeyHeader(keyHeaderBytes);
            keyPackage.setHeader(keyHeader);
            offset += keyHeaderBytes.length;
            short valueLength = keyHeader.getValueLength();
            // Guards against negative or overlong lengths. For example, with 4 bytes left and a
            // declared length of 6, parsing stops.
            if (valueLength < 0 || valueLength > payload.length - offset) {
                Logger.w("L2Payload", "invalid value length: " + valueLength);
                break;
            }
            byte[] keyValueBytes = new byte[valueLength];
            System.arraycopy(payload, offset, keyValueBytes, 0, keyValueBytes.length);
            keyPackage.setKeyValue(keyValueBytes);
            // Moves to the next key byte; a zero-length value is valid and adds a record with an
            // empty value.
            offset += valueLength;
            l2Payload.addKeyPackage(keyPackage);
        }
        return l2Payload;
    }
}
