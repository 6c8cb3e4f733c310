package org.melnolin.sn;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.ec.ECLegacyProtocol;
import org.melnolin.sn.protocol.ec.ECMessageHandler;
import org.melnolin.sn.protocol.ec.XTEA;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.phy.PhysicalHandler;

/** Rules the EC link rests on: frame checksum and XTEA. */
public class ECRulesTest {

    /** A physical layer that keeps what is written to it. */
    static class CapturePhy extends PhysicalHandler {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        CapturePhy() {
            setState(State.CONNECTED);
        }

        @Override
        protected synchronized void write(byte[] data, int length) {
            written.write(data, 0, length);
        }

        synchronized byte[] written() {
            return written.toByteArray();
        }

        @Override
        protected int close() {
            setState(State.INACTIVE);
            return 0;
        }

        @Override
        protected int closeOnError() {
            return close();
        }

        @Override
        public int getRetryTimeout() {
            return 1000;
        }
    }

    /** The module's auth challenge is answered only when the frame sums to zero. */
    @Test
    public void frameWithBadChecksumIsRefused() throws Exception {
        byte[] challenge = {9, 9, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0};
        int sum = 0;
        for (int i = 0; i < 10; i++) sum += challenge[i];
        challenge[10] = (byte) -sum;

        assertTrue(authAnswered(challenge));
        challenge[10]++;
        assertFalse(authAnswered(challenge));
    }

    private static boolean authAnswered(byte[] input) throws InterruptedException {
        CapturePhy phy = new CapturePhy();
        ECLegacyProtocol ecl = new ECLegacyProtocol();
        SNProtocol.bind(phy, ecl);
        try {
            ecl.receiveData(input, 0, input.length, phy);
            Thread.sleep(300);
            byte[] out = phy.written();
            // an answer is a frame of length 9 starting with the auth protocol byte
            for (int i = 0; i + 1 < out.length; i++) if (out[i] == 9 && out[i + 1] == 9) return true;
            return false;
        } finally {
            phy.disconnect();
        }
    }

    /** A network frame too short to hold a message is passed over, and later input is still taken. */
    @Test
    public void shortNetworkFrameIsPassedOver() {
        CapturePhy phy = new CapturePhy();
        ECLegacyProtocol ecl = new ECLegacyProtocol();
        SNProtocol.bind(phy, ecl);
        try {
            // length 8, net, from module D3000000, id 0, msg byte that also makes the sum zero
            byte[] frame = {8, 2, 0x20, (byte) 0xD3, 0, 0, 0, 0, 0, 3, 0, 0};
            assertEquals(0, ecl.receiveData(frame, 0, frame.length, phy));
            assertEquals(0, ecl.receiveData(new byte[]{0, 0}, 0, 2, phy));
        } finally {
            phy.disconnect();
        }
    }

    /** The message id and arguments follow the NUL by bytes, whatever characters the description holds. */
    @Test
    public void messageAfterNonAsciiDescription() {
        ECMessageHandler handler = ECMessageHandler.getInstance(ECMessageHandler.EC_ID, null, null);
        byte[] desc = "T°".getBytes(StandardCharsets.UTF_8);
        byte[] raw = Arrays.copyOf(desc, desc.length + 4);
        raw[desc.length + 2] = 1;
        raw[desc.length + 3] = 0x2A;
        Message m = handler.decodeMessage(raw, 0, raw.length);
        assertEquals(1, m.getNumber());
        assertArrayEquals(new byte[]{0x2A}, m.getArgs());
    }

    /** XTEA: what one side encrypts the other decrypts; a changed byte is refused. */
    @Test
    public void xteaRoundTripAndTamperedPacket() throws Exception {
        byte[] key = XTEA.generateKey("bench key");
        byte[] peerKey = key.clone();
        for (int i = 16; i < 20; i++) peerKey[i] = (byte) ~peerKey[i];
        XTEA sender = new XTEA(key, 100, 0);
        byte[] plain = "header:payload to protect".getBytes();

        byte[] packet = sender.encrypt(plain, 7);
        assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 7, plain.length), Arrays.copyOfRange(packet, 16, packet.length)));
        byte[] tampered = packet.clone();
        assertEquals(plain.length - 7, new XTEA(peerKey, 0, 0).decrypt(packet, 7, packet.length - 7));
        assertArrayEquals(Arrays.copyOfRange(plain, 7, plain.length), Arrays.copyOfRange(packet, 16, packet.length));

        tampered[20] ^= 1;
        assertEquals(-1, new XTEA(peerKey, 0, 0).decrypt(tampered, 7, tampered.length - 7));
    }
}
