/*
 * Loads .cyacd and .cyacd2 firmware, from disk or from text built in the test, and runs it through
 * BootloaderHost into a BootloaderDeviceStandIn. The test then checks that device's flash map from
 * row number to bytes and its entered flag. The device is built with a silicon id and a revision,
 * which the host compares with the file header before it writes any row. Malformed rows, a missing
 * file and a bad cyacd2 file must raise FirmwareException.
 */
package org.melnolin.hardware.cypress.bootloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.melnolin.hardware.cypress.bootloader.host.BootloaderHost;
import org.melnolin.stubs.BootloaderDeviceStandIn;

public class BootloaderTest {

    private static CyacdFirmware cyacd(String text) {
        return CyacdFirmware.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void programsEveryRowOfTheFirmwareFile() {
        CyacdFirmware firmware = CyacdFirmware.load("src/test/resources/firmware/example.cyacd");
        BootloaderDeviceStandIn device = new BootloaderDeviceStandIn(0x2E123069L, 0);
        BootloaderHost host = new BootloaderHost(device);
        host.load(firmware);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, device.flash.get(0x10));
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD}, device.flash.get(0x11));
        assertEquals(100, host.getPercentComplete());
        // After programming, the entered flag is back to false, because the host has ended the
        // bootloader session.
        assertFalse("exit sent", device.entered);
    }

    @Test
    public void rowsLongerThanOnePacketAreSentInChunks() {
        // The row header has array 00, row 0020 and length 0080, so only 0x20 and 0x80 add to the
        // checksum.
        StringBuilder row = new StringBuilder(":0000200080");
        int sum = 0x20 + 0x80;
        for (int i = 0; i < 128; i++) {
            row.append(String.format("%02X", i));
            sum += i;
        }
        // The checksum is the two's complement of the byte sum. Here 0x20 + 0x80 + (0 + ... + 127)
        // = 8288, and 8288 mod 256 is 0x60, so the row ends in A0.
        row.append(String.format("%02X", (-sum) & 0xFF));
        BootloaderDeviceStandIn device = new BootloaderDeviceStandIn(0x8E123069L, 0x81);
        // The header carries the same silicon id and revision the device was built with, so the
        // 128-byte row passes the checks and has to be split into packets.
        new BootloaderHost(device).load(cyacd("8E1230698100\n" + row));
        assertEquals(128, device.flash.get(0x20).length);
        assertEquals(127, device.flash.get(0x20)[127]);
    }

    @Test
    public void mismatchingSiliconIdOrRevisionIsRefused() {
        CyacdFirmware firmware = CyacdFirmware.load("src/test/resources/firmware/example.cyacd");
        assertThrows(BootloaderSiliconIdMismatchException.class,
                () -> new BootloaderHost(new BootloaderDeviceStandIn(0x11111111L, 0)).load(firmware));
        BootloaderDeviceStandIn device = new BootloaderDeviceStandIn(0x2E123069L, 1);
        assertThrows(BootloaderDeviceRevisionMismatchException.class, () -> new BootloaderHost(device).load(firmware));
        // The revision check refuses the file before any row is written, so the flash map stays
        // empty.
        assertTrue(device.flash.isEmpty());
    }

    @Test
    public void firmwareFilesAreParsedAndBadRowsRejected() {
        assertThrows(FirmwareException.class, () -> cyacd("2E1230690000\n:000010000401020304E3\n"));
        assertThrows(FirmwareException.class, () -> cyacd("2E1230690000\n:000010000501020304E1\n"));
        assertThrows(FirmwareException.class, () -> CyacdFirmware.load("no-such-file.cyacd"));

        Cyacd2Firmware firmware = Cyacd2Firmware.load("src/test/resources/firmware/example.cyacd2");
        assertEquals(0x2E123069L, firmware.getSiliconId());
        assertEquals(1, firmware.getProductId());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, firmware.getContents().get(0).data);
        // The expected row number is the address 0x10000000 divided by 8, which is 0x2000000.
        assertEquals(0x10000000 / 8, firmware.getContents().get(0).rowNumber);
        assertThrows(FirmwareException.class, () -> Cyacd2Firmware.load(
                new ByteArrayInputStream("016930122E00000001000000\n0000001001\n".getBytes(StandardCharsets.US_ASCII))));
    }
}
