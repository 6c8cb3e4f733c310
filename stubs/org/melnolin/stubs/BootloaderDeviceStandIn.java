package org.melnolin.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

import org.melnolin.hardware.cypress.bootloader.BootloaderException;
import org.melnolin.hardware.cypress.bootloader.CyacdFirmware;
import org.melnolin.hardware.cypress.bootloader.host.BootloaderHost;
import org.melnolin.hardware.cypress.bootloader.host.BootloaderTransport;

/**
 * Stand-in for a Cypress HID bootloader device (no HID device exists on these machines). It is
 * handed to BootloaderHost where HidBootloader would use BootloaderTransportHID. It checks each
 * packet's framing and checksum, answers ENTER_BOOTLOADER with its silicon id and revision,
 * collects SEND_DATA bytes, stores them as a flash row on PROGRAM_ROW and answers every command
 * but EXIT_BOOTLOADER with a status packet.
 */
public class BootloaderDeviceStandIn implements BootloaderTransport {

    static final int SUCCESS = 0x00, LENGTH_ERROR = 0x03, COMMAND_ERROR = 0x05, CHECKSUM_ERROR = 0x08;

    private final long siliconId;
    private final int siliconRevision;
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    private final ByteArrayOutputStream rowBuffer = new ByteArrayOutputStream();
    /** Programmed rows, keyed by array id << 16 | row number. */
    public final Map<Integer, byte[]> flash = new TreeMap<>();
    public boolean entered;

    public BootloaderDeviceStandIn(long siliconId, int siliconRevision) {
        this.siliconId = siliconId;
        this.siliconRevision = siliconRevision;
    }

    @Override
    public byte[] read(int expectedBytes) {
        if (replies.isEmpty()) {
            throw new BootloaderException("stand-in device: read timed out");
        }
        return replies.poll();
    }

    @Override
    public void write(byte[] p) {
        int length = p.length < 7 ? -1 : (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
        if (length < 0 || p[0] != 0x01 || p[p.length - 1] != 0x17 || length + 7 != p.length) {
            reply(LENGTH_ERROR, new byte[0]);
            return;
        }
        int checksum = (p[length + 4] & 0xFF) | (p[length + 5] & 0xFF) << 8;
        if (checksum != checksum(p, length + 4)) {
            reply(CHECKSUM_ERROR, new byte[0]);
            return;
        }
        switch (p[1]) {
            case 0x38: // ENTER_BOOTLOADER
                entered = true;
                rowBuffer.reset();
                reply(SUCCESS, new byte[]{(byte) siliconId, (byte) (siliconId >> 8),
                        (byte) (siliconId >> 16), (byte) (siliconId >> 24), (byte) siliconRevision,
                        0x01, 0x1E, 0x01});
                break;
            case 0x37: // SEND_DATA
                rowBuffer.write(p, 4, length);
                reply(entered ? SUCCESS : COMMAND_ERROR, new byte[0]);
                break;
            case 0x39: // PROGRAM_ROW: array id, row number (little-endian)
                if (!entered || length != 3) {
                    reply(COMMAND_ERROR, new byte[0]);
                    break;
                }
                flash.put((p[4] & 0xFF) << 16 | (p[5] & 0xFF) | (p[6] & 0xFF) << 8, rowBuffer.toByteArray());
                rowBuffer.reset();
                reply(SUCCESS, new byte[0]);
                break;
            case 0x3B: // EXIT_BOOTLOADER: leaves for the application, no reply
                entered = false;
                break;
            default:
                reply(COMMAND_ERROR, new byte[0]);
        }
    }

    @Override
    public int getMaximumPacketSize() {
        return 64;
    }

    private void reply(int status, byte[] contents) {
        byte[] r = new byte[contents.length + 7];
        r[0] = 0x01;
        r[1] = (byte) status;
        r[2] = (byte) contents.length;
        r[3] = (byte) (contents.length >> 8);
        System.arraycopy(contents, 0, r, 4, contents.length);
        int checksum = checksum(r, contents.length + 4);
        r[contents.length + 4] = (byte) checksum;
        r[contents.length + 5] = (byte) (checksum >> 8);
        r[contents.length + 6] = 0x17;
        replies.add(r);
    }

    private static int checksum(byte[] b, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += b[i] & 0xFF;
        }
        return (~sum + 1) & 0xFFFF;
    }

    /**
     * Programs the .cyacd file of the first argument into a stand-in device whose silicon id and
     * revision are the file's, or the second (hex) and third arguments, then prints its rows.
     */
    public static void main(String[] args) {
        CyacdFirmware firmware = CyacdFirmware.load(args[0]);
        BootloaderDeviceStandIn device = new BootloaderDeviceStandIn(
                args.length > 1 ? Long.parseLong(args[1], 16) : firmware.getSiliconId(),
                args.length > 2 ? Integer.parseInt(args[2], 16) : firmware.getSiliconRevision());
        BootloaderHost host = new BootloaderHost(device);
        host.load(firmware);
        device.flash.forEach((key, data) -> {
            StringBuilder hex = new StringBuilder();
            for (byte b : data) {
                hex.append(String.format("%02x", b));
            }
            System.out.printf("array %d row %d: %s%n", key >> 16, key & 0xFFFF, hex);
        });
        System.out.println("programmed " + host.getPercentComplete() + " %");
    }
}
