/*
 * Builds Bluetooth key frames with L1Package and L2Package and reads them back the way a receiver
 * would, then checks the CRC handling. received() plays the receiving side: it splits raw bytes
 * into an 8-byte L1 header and a payload, so each test first serializes a package and then parses
 * its own output. The first test nests a key package in an L2 payload inside an L1 frame and
 * unwraps each layer in reverse order. The second checks that ack and error frames echo a sequence
 * id, and the third checks Crc16Utils on a fixed frame.
 */
package ak.im.blue.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.abkey.Crc16Utils;

/** The Bluetooth key's L1/L2 framing: a package built for the key parses back, and a corrupted one fails its CRC. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PacketFramingTest {

    /**
     * Rebuilds an L1Package from raw bytes. It asserts that the first 8 bytes form a valid header
     * before parsing them and takes every byte after them as the payload, so wire must be at least
     * 8 bytes long.
     */
    private static L1Package received(byte[] wire) {
        byte[] headerBytes = Arrays.copyOf(wire, 8);
        assertTrue(L1Header.ValidationL1Header(headerBytes));
        L1Package pack = L1Package.createPackage();
        pack.setHeader(L1Header.parseL1Header(headerBytes));
        pack.setPayload(Arrays.copyOfRange(wire, 8, wire.length));
        return pack;
    }

    @Test
    public void packageRoundTripsAndCrcRefusesCorruption() {
        L2Payload payload = new L2Payload();
        payload.addKeyPackage(KeyPackage.createDeviceNameConfigKeyPackage("key-1".getBytes()));
        L2Package sent = L2Package.createParameterConfigL2Package(payload.toByteArray());
        byte[] wire = L1Package.createPackage(sent).toByteArray();

        L1Package pack = received(wire);
        assertTrue(L1Package.validationL1Package(pack));
        L2Package parsed = L2Package.parseL2Package(pack.getPayload());
        assertTrue(L2Header.isParameterConfigL2Header(parsed.getHeader()));
        // The device-name key package is found again by its byte tag, and its value must come back
        // as the same "key-1" bytes.
        KeyPackage name = L2Payload.parseL2Payload(parsed.getPayload()).getKeyPackage((byte) 32);
        assertEquals("key-1", new String(name.getKeyValue()));

        // Flipping the lowest bit of the final byte changes the payload but leaves the header
        // alone, so only the CRC check can reject the frame.
        wire[wire.length - 1] ^= 0x01;
        assertFalse(L1Package.validationL1Package(received(wire)));
    }

    @Test
    public void ackAndErrorPackagesAnswerTheSequenceIdAndSkipTheCrc() {
        L1Package sent = L1Package.createPackage(L2Package.createPingL2Package());
        L1Package ack = received(L1Package.createAckPackage(sent.getHeader().getSequenceId()).toByteArray());
        L1Package err = received(L1Package.createErrPackage(sent.getHeader().getSequenceId()).toByteArray());

        assertTrue(L1Package.isL1AckPackage(ack) && !L1Package.isL1ErrPackage(ack));
        assertTrue(L1Package.isL1ErrPackage(err) && !L1Package.isL1AckPackage(err));
        assertTrue(L1Package.isL1PackageSequenceIdSame(sent, ack));
        assertTrue(L1Package.validationL1Package(ack));
        assertArrayEquals(sent.getHeader().getSequenceId(), err.getHeader().getSequenceId());
    }

    @Test
    public void crc16CheckAcceptsAFrameEndingInItsCrc() {
        // "123456789" followed by its CRC-16/X.25, 0x906E, low byte first
        byte[] frame = Arrays.copyOf("123456789".getBytes(), 11);
        frame[9] = 0x6E;
        frame[10] = (byte) 0x90;
        assertTrue(Crc16Utils.IsCrc16Good(frame));
        // A one-bit change in the data leaves the stored CRC stale, so the same frame now fails.
        frame[0] ^= 0x01;
        assertFalse(Crc16Utils.IsCrc16Good(frame));
    }
}
