package org.melnolin.sn;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.melnolin.sn.protocol.ForwardService;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;
import org.melnolin.sn.protocol.phy.udp.UDPForwardFactory;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.sn.protocol.stream.StreamHandler;
import org.melnolin.stubs.DeviceStandIn;

public class ForwardAndStreamJobTest {

    /**
     * Each test runs between Stack.use and Stack.closeAll, so it starts with Stack.DM registered
     * and leaves no link open behind a device for the next test.
     */
    @Rule
    public final TestRule links = Stack.links();

    /** Job 4a: a device's traffic is forwarded to a UDP receiver, whose packets reach the device. */
    @Test
    public void forwardsDeviceOverUdp() throws Exception {
        // Forwarding must be given the managers and the UDP factory before getProtocolLayer and
        // createNewForwardService are used below.
        ForwardService.setParameters(Stack.PM, Stack.DM, new UDPForwardFactory(), false);
        try (DeviceStandIn standIn = new DeviceStandIn(0, true);
             DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Each receive below throws a SocketTimeoutException after 5 s without a packet, so
            // the test fails instead of hanging.
            receiver.setSoTimeout(5000);
            TCPConnectionManager.getInstance().openTCPConnection("127.0.0.1", standIn.getPort(), "bench-fwd", Stack.PM);
            Device device = Stack.loadedDevice(20000);
            SNProtocol layer = ForwardService.getProtocolLayer(Stack.DM.getDeviceName(device));
            // Forwarding is started on the layer that serves this device's name and is aimed at
            // the receiver's loopback port.
            assertTrue(layer.startForwarding(ForwardService.createNewForwardService(), "127.0.0.1", receiver.getLocalPort()));

            // Reading the text makes the stack exchange messages with the device, and the
            // forwarder passes those messages on to the receiver.
            device.getTextAccess().getTextContent(null, null, 5000, -1, System.currentTimeMillis());
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            receiver.receive(packet);
            assertEquals(0x7F, packet.getData()[0] & 0xFF);

            byte[] query = {0x7F, 0x02};
            // Replying to the packet's source address reaches the forwarder's own socket, which
            // hands the bytes on to the device.
            receiver.send(new DatagramPacket(query, query.length, packet.getSocketAddress()));
            byte[] expected = {0x7F, 0x02, (byte) 0xE7, 0x00};
            long end = System.currentTimeMillis() + 5000;
            byte[] got;
            // Other forwarded packets may arrive before the reply, so packets are read until one
            // equals the expected four bytes or 5 s pass. Only the received length of each packet
            // is compared.
            do {
                receiver.receive(packet);
                got = Arrays.copyOf(packet.getData(), packet.getLength());
            } while (!Arrays.equals(expected, got) && System.currentTimeMillis() < end);
            assertArrayEquals(expected, got);
            layer.stopForwarding();
        }
    }

    /** Job 4b: the TCP stream bridge carries client bytes and a sent file to the device and back. */
    @Test
    public void bridgesStreamAndSendsFile() throws Exception {
        File file = new File(Stack.DIR, "send.txt");
        // Twenty copies of the 13-character text make a 260-byte file, which is the count the
        // final readAtLeast waits for.
        Files.write(file.toPath(), "file-content-".repeat(20).getBytes(StandardCharsets.US_ASCII));
        try (DeviceStandIn standIn = new DeviceStandIn(0, false)) {
            TCPConnectionManager.getInstance().openTCPConnection("127.0.0.1", standIn.getPort(), "bench-stream", Stack.PM);
            Device device = Stack.loadedDevice(20000);
            device.getTextAccess().getTextContent(null, null, 5000, -1, System.currentTimeMillis());
            // The stream is attached to the first physical handler, the TCP link just opened. The
            // stream layer is then looked up among all of the manager's protocol layers.
            SNPhysicalProtocol phy = Stack.PM.getPhysicalHandlers()[0];
            assertTrue(phy.attachStream());
            SNStreamProtocol stream = (SNStreamProtocol) Stack.PM.getAllProtocolLayers().stream()
                    .filter(l -> l instanceof SNStreamProtocol).findFirst().orElseThrow();
            int port = Integer.parseInt(stream.getStreamPort());
            assertTrue(port >= 33100 && port <= 33200);

            try (Socket client = new Socket("127.0.0.1", port)) {
                client.setSoTimeout(5000);
                // as a person types once connected: bytes back from the device before the stream lists its client reach none
                Stack.await("the stream's client", 5000, () -> stream.getClientStatus().startsWith("Connected Clients: 1,"));
                OutputStream out = client.getOutputStream();
                out.write("hello".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Stack.await("stream bytes at the device", 5000, () -> standIn.getStreamed().contains("hello"));
                assertEquals("hello", readAtLeast(client.getInputStream(), 5));

                // sendFile pushes the file through the same stream. The client must then see all
                // 260 characters once control bytes are stripped.
                stream.sendFile(file);
                Stack.await("the file at the device", 5000, () -> standIn.getStreamed().endsWith("file-content-".repeat(20)));
                assertEquals("file-content-".repeat(20), readAtLeast(client.getInputStream(), 13 * 20));
            }
        }
    }

    /** A second link bound under one stream protocol closes the first link's stream server. */
    @Test
    public void secondLinkReplacesStreamServer() {
        // The stream protocol and both lower layers are bare SNStreamProtocol instances, so no
        // link or device takes part and only the StreamHandler list is checked.
        SNStreamProtocol stream = new SNStreamProtocol(0x21);
        SNProtocol first = new SNStreamProtocol(0x22);
        SNProtocol second = new SNStreamProtocol(0x23);
        SNProtocol.bind(first, stream);
        SNProtocol.bind(second, stream);
        // After the second lower layer is bound, exactly one stream handler has this stream as its
        // callback, not two.
        assertEquals(1, Arrays.stream(StreamHandler.getStreamList()).filter(h -> h.getCallbackReference() == stream).count());
        SNProtocol.release(first, stream);
        SNProtocol.release(second, stream);
        // Releasing both binds removes that handler from the list.
        assertEquals(0, Arrays.stream(StreamHandler.getStreamList()).filter(h -> h.getCallbackReference() == stream).count());
    }

    /**
     * Reads until at least n characters remain after bytes 0x00 to 0x0F are dropped, or until the
     * stream ends. A read that blocks past the socket timeout throws.
     */
    private static String readAtLeast(InputStream in, int n) throws Exception {
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[1024];
        while (sb.length() < n) {
            int r = in.read(buf);
            if (r < 0) break;
            // a read of the link is handed up whole: heartbeats and stream ids of packets read together stay in
            sb.append(new String(buf, 0, r, StandardCharsets.US_ASCII).replaceAll("[\\x00-\\x0F]", ""));
        }
        return sb.toString();
    }
}
