/*
 * Stand-in for an EC module behind the legacy EC serial framing, reached over TCP (test peer, not
 * product code): listens on 127.0.0.1 only. Frames are a 7-bit length byte, the payload and a
 * checksum byte making the frame sum to zero; two zero bytes are a terminate. The module opens with
 * an XTEA auth challenge (0x09 + 8 bytes; the nonce's second word has bit 0 clear), checks the answer
 * with its own key (the nonce with that bit set, enciphered), refuses a wrong one with a new challenge. Once
 * authenticated it reports the arguments of message 0 (its status) about once a second and answers
 * the host's NET/MSG requests (description query 0x7000, argument query or set 0x5000 with bytes:
 * stored and echoed) from its own message table. Every answer and every terminate seen is followed
 * by a terminate, so the host may send its next frame.
 * Run: main [port], or -Dport=...; -Dkey=<32 hex digits> sets the module key (default all zero).
 */
package org.melnolin.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ECModuleStandIn implements Closeable {

    private static final int NET = 0x02, FROM_MODULE = 0x20, MSG = 0x03, XAUTH = 0x09;
    private static final int DESC_QUERY = 0x7000, EOM = 0xC000, ID_MASK = 0x3FF;
    private static final int DELTA = 0x9E3779B9;
    private static final int STATUS_INTERVAL = 1000;

    private static final byte[] ADDRESS = {0x00, 0x00, 0x12, 0x34};

    private final String[] descriptions = {
            "%T0{EC-7 module} {:fw}={%hu/100}\n",
            "{:level}={%hu}[l]\n{:pump}={%b}{off,on}\n"};
    private final byte[][] args = {{0x2C}, {0x32, 0x00}};

    private final int[] key = new int[4];
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket server;
    private final Set<Socket> links = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;
    private volatile boolean authenticated = false;

    public ECModuleStandIn(int port, byte[] key16) throws IOException {
        for (int i = 0; i < 4; i++) key[i] = word(key16, i * 4);
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "ec-module-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a.length > 0 ? a[0] : System.getProperty("port", "5001"));
        String hex = System.getProperty("key", "00000000000000000000000000000000");
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) key[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        ECModuleStandIn module = new ECModuleStandIn(port, key);
        System.out.println("EC module stand-in on 127.0.0.1:" + module.getPort() + " (connect with an identifier ending in /ecl)");
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public synchronized byte[] getArgs(int n) {
        return args[n].clone();
    }

    private static int word(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    /** XTEA, 32 cycles, on the two words v[0], v[1]. */
    int[] encipher(int v0, int v1) {
        int sum = 0;
        for (int i = 0; i < 32; i++) {
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
        }
        return new int[]{v0, v1};
    }

    int[] decipher(int v0, int v1) {
        int sum = DELTA * 32;
        for (int i = 0; i < 32; i++) {
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
            sum -= DELTA;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
        }
        return new int[]{v0, v1};
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                links.add(s);
                Thread t = new Thread(() -> serve(s), "ec-module-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            authenticated = false;
            int[] nonce = {random.nextInt(), random.nextInt() & ~1};
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(frame(challenge(nonce)));
            reply.write(new byte[]{0, 0});
            out.write(reply.toByteArray());
            out.flush();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int read;
            int counter = 1;
            long lastStatus = 0;
            while (running && (read = in.read(buf)) > 0) {
                pending.write(buf, 0, read);
                byte[] b = pending.toByteArray();
                reply.reset();
                boolean terminate = false;
                int i = 0;
                while (i < b.length) {
                    int len = b[i] & 0x7F;
                    if (len == 0) {
                        terminate |= b[i] == 0;
                        i++;
                        continue;
                    }
                    if (i + len + 2 > b.length) break;
                    byte sum = 0;
                    for (int k = i; k < i + len + 2; k++) sum += b[k];
                    if (sum != 0) {
                        i++;
                        continue;
                    }
                    byte[] p = Arrays.copyOfRange(b, i + 1, i + 1 + len);
                    i += len + 2;
                    terminate = true;
                    if ((p[0] & 0xFF) == XAUTH && p.length == 9) {
                        int[] r = decipher(word(p, 1), word(p, 5));
                        if (r[0] == nonce[0] && r[1] == (nonce[1] | 1)) {
                            authenticated = true;
                        } else {
                            nonce = new int[]{random.nextInt(), random.nextInt() & ~1};
                            reply.write(frame(challenge(nonce)));
                        }
                    } else if (authenticated && p.length >= 12 && p[1] == NET && p[8] == MSG
                            && Arrays.equals(ADDRESS, Arrays.copyOfRange(p, 2, 6))) {
                        byte[] answer = answer(Arrays.copyOfRange(p, 9, p.length));
                        if (answer != null) reply.write(frame(network(counter++, answer)));
                    }
                }
                pending.reset();
                pending.write(b, i, b.length - i);
                if (authenticated && terminate && System.currentTimeMillis() - lastStatus >= STATUS_INTERVAL) {
                    reply.write(frame(network(counter++, message(0, false))));
                    lastStatus = System.currentTimeMillis();
                }
                if (terminate) reply.write(new byte[]{0, 0});
                out.write(reply.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            // the host closed the link
        }
    }

    /** Host data: NUL (empty description), 2-byte id with flags, argument bytes. */
    synchronized byte[] answer(byte[] data) {
        if (data.length < 3 || data[0] != 0) return null;
        int mid = (data[1] & 0xFF) << 8 | (data[2] & 0xFF);
        int n = mid & ID_MASK;
        if (n >= descriptions.length) return null;
        boolean description = (mid & 0xF000) == DESC_QUERY;
        if (!description && data.length > 3) args[n] = Arrays.copyOfRange(data, 3, data.length);
        return message(n, description);
    }

    /** Module data: description (may be empty), NUL, 2-byte id (EOM on the last description), arguments. */
    private byte[] message(int n, boolean description) {
        byte[] desc = description ? descriptions[n].getBytes(StandardCharsets.US_ASCII) : new byte[0];
        int mid = n | (description && n == descriptions.length - 1 ? EOM : 0);
        byte[] m = new byte[desc.length + 3 + args[n].length];
        System.arraycopy(desc, 0, m, 0, desc.length);
        m[desc.length + 1] = (byte) (mid >> 8);
        m[desc.length + 2] = (byte) mid;
        System.arraycopy(args[n], 0, m, desc.length + 3, args[n].length);
        return m;
    }

    private byte[] challenge(int[] nonce) {
        int[] c = encipher(nonce[0], nonce[1]);
        byte[] p = new byte[9];
        p[0] = XAUTH;
        for (int k = 0; k < 4; k++) {
            p[1 + k] = (byte) (c[0] >>> (24 - 8 * k));
            p[5 + k] = (byte) (c[1] >>> (24 - 8 * k));
        }
        return p;
    }

    private static byte[] network(int counter, byte[] data) {
        byte[] p = new byte[9 + data.length];
        p[0] = NET;
        p[1] = FROM_MODULE;
        System.arraycopy(ADDRESS, 0, p, 2, 4);
        p[6] = (byte) (counter >> 8);
        p[7] = (byte) counter;
        p[8] = MSG;
        System.arraycopy(data, 0, p, 9, data.length);
        return p;
    }

    /** Length byte, payload, checksum: the frame sums to zero modulo 256. */
    static byte[] frame(byte[] payload) {
        if (payload.length > 127) throw new IllegalArgumentException("payload over 127 bytes");
        byte[] f = new byte[payload.length + 2];
        f[0] = (byte) payload.length;
        int sum = payload.length;
        for (int k = 0; k < payload.length; k++) {
            f[k + 1] = payload[k];
            sum += payload[k];
        }
        f[f.length - 1] = (byte) -sum;
        return f;
    }

    @Override
    public void close() throws IOException {
        running = false;
        server.close();
        for (Socket s : links) s.close();
    }
}
