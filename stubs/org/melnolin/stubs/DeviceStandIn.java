/*
 * Stand-in for an SN device on the wire (test peer, not product code): listens on 127.0.0.1 only,
 * TCP (short frames 0xC0|len-1, or compact frames 0x80|len-1 + payload + CRC-8 poly 0x4D) and UDP
 * (bare message packets) on the same port number. It holds its own message table (descriptions in
 * the device language and argument bytes), speaks first with the description of message 0, answers
 * description queries (7F 80|n; 7F FF with its highest message, ending %!), argument queries (7F n),
 * sets (7F n <bytes>: stored and echoed) and the 0x00 heartbeat. Over TCP, text (bytes 0x10-0x7F)
 * after a stream channel id 1-15 is kept and echoed back on that channel; other text is ignored.
 * Run: main [port] [short|compact], or -Dport=... -Dframing=...; port 0 takes a free one.
 */
package org.melnolin.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceStandIn implements Closeable {

    private static final int MSG_ID = 0x7F;
    private static final int DESC_FLAG = 0x80;
    private static final int MAX_PAYLOAD = 64;

    /** Message n: description and argument bytes (little endian, as the conversions read them). */
    private final String[] descriptions = {
            "%T0{PS-1}\nSerial {:serial}={%lu}\n",
            "out{{:voltage}={%hu*0.01}[V]\n{:mode}={%u}{off,on,auto}\n}",
            "{:temp}={%<i*0.1}[oC]\n%!"};
    private final byte[][] args = {{0x39, 0x30, 0x00, 0x00}, {(byte) 0xF4, 0x01, 0x00}, {(byte) 0xE7, 0x00}};

    private final boolean compact;
    private final ServerSocket server;
    private final DatagramSocket udp;
    private final Set<Socket> links = ConcurrentHashMap.newKeySet();
    private final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
    private volatile boolean running = true;

    public DeviceStandIn(int port, boolean compact) throws IOException {
        this.compact = compact;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(port, 5, local);
        udp = new DatagramSocket(new InetSocketAddress(local, server.getLocalPort()));
        daemon(this::acceptLoop);
        daemon(this::udpLoop);
    }

    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a.length > 0 ? a[0] : System.getProperty("port", "5000"));
        boolean compact = "compact".equals(a.length > 1 ? a[1] : System.getProperty("framing", "short"));
        DeviceStandIn device = new DeviceStandIn(port, compact);
        System.out.println("Device stand-in on 127.0.0.1:" + device.getPort() + " (TCP " + (compact ? "compact" : "short") + " frames, UDP)");
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized byte[] getArgs(int n) {
        return args[n].clone();
    }

    /** Bytes received on stream channels 1-15 (each packet echoed back on its channel). */
    public String getStreamed() {
        synchronized (streamed) {
            return streamed.toString(StandardCharsets.US_ASCII);
        }
    }

    /** Answers one message packet from the host, or null when it asks for nothing this device has. */
    synchronized byte[] answer(byte[] packet) {
        if (packet.length < 2 || (packet[0] & 0xFF) != MSG_ID) return null;
        int n = packet[1] & 0x7F;
        if ((packet[1] & DESC_FLAG) != 0) {
            if (n == 0x7F) n = descriptions.length - 1;
            return n < descriptions.length ? message(n, true) : null;
        }
        if (n >= args.length) return null;
        if (packet.length > 2) args[n] = Arrays.copyOfRange(packet, 2, packet.length);
        return message(n, false);
    }

    private byte[] message(int n, boolean description) {
        byte[] data = description ? descriptions[n].getBytes(StandardCharsets.US_ASCII) : args[n];
        byte[] packet = new byte[data.length + 2];
        packet[0] = (byte) MSG_ID;
        packet[1] = (byte) (n | (description ? DESC_FLAG : 0));
        System.arraycopy(data, 0, packet, 2, data.length);
        return packet;
    }

    /** CRC-8, polynomial 0x4D, initial 0, most significant bit first, over header and payload. */
    static byte crc8(byte[] data, int start, int end) {
        int crc = 0;
        for (int i = start; i < end; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x4D : crc << 1) & 0xFF;
        }
        return (byte) crc;
    }

    private byte[] frame(byte[] payload) {
        if (payload.length > MAX_PAYLOAD) throw new IllegalArgumentException("payload over 64 bytes");
        byte[] f = new byte[payload.length + (compact ? 2 : 1)];
        f[0] = (byte) ((compact ? 0x80 : 0xC0) | (payload.length - 1));
        System.arraycopy(payload, 0, f, 1, payload.length);
        if (compact) f[f.length - 1] = crc8(f, 0, f.length - 1);
        return f;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                links.add(s);
                daemon(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            out.write(frame(message(0, true)));
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int read;
            while (running && (read = in.read(buf)) > 0) {
                pending.write(buf, 0, read);
                byte[] b = pending.toByteArray();
                int i = 0;
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                ByteArrayOutputStream echo = new ByteArrayOutputStream();
                while (i < b.length) {
                    int h = b[i] & 0xFF;
                    if (h == 0) {
                        reply.write(0);
                        i++;
                        continue;
                    }
                    if (h < 0x80) {
                        int end = i + 1;
                        while (end < b.length && (b[end] & 0xFF) > 15 && (b[end] & 0xFF) < 0x80) end++;
                        if (h <= 15 && end > i + 1) {
                            synchronized (streamed) {
                                streamed.write(b, i + 1, end - i - 1);
                            }
                            echo.write(b, i, end - i);
                        }
                        i = end;
                        continue;
                    }
                    int len = (h & 0x3F) + 1;
                    boolean crc = h < 0xC0;
                    int end = i + 1 + len + (crc ? 1 : 0);
                    if (end > b.length) break;
                    if (crc && crc8(b, i, end - 1) != b[end - 1]) {
                        i++;
                        continue;
                    }
                    byte[] answer = answer(Arrays.copyOfRange(b, i + 1, i + 1 + len));
                    if (answer != null) reply.write(frame(answer));
                    i = end;
                }
                pending.reset();
                pending.write(b, i, b.length - i);
                out.write(reply.toByteArray());
                out.flush();
                out.write(echo.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            // the host closed the link
        }
    }

    private void udpLoop() {
        Set<SocketAddress> peers = new HashSet<>();
        byte[] buf = new byte[1024];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                SocketAddress from = p.getSocketAddress();
                byte[] data = Arrays.copyOf(p.getData(), p.getLength());
                if (peers.add(from)) send(message(0, true), from);
                boolean heartbeat = true;
                for (byte b : data) heartbeat &= b == 0;
                byte[] answer = heartbeat ? new byte[]{0} : answer(data);
                if (answer != null) send(answer, from);
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void send(byte[] data, SocketAddress to) throws IOException {
        udp.send(new DatagramPacket(data, data.length, to));
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "device-stand-in");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        running = false;
        server.close();
        udp.close();
        for (Socket s : links) s.close();
    }
}
