/*
 * Parses the original cyacd text firmware. The first line is a header with the silicon id,
 * revision and checksum type in hex. Each line after it starts with ':' and holds an array id, row
 * number, data length, the data and a checksum. Each row's length and checksum are checked before
 * its data is stored as a FlashArray in file order. loadFile, parseHexString and FlashArray are
 * also used by Cyacd2Firmware, and loading failures are raised as FirmwareException.
 */
package org.melnolin.hardware.cypress.bootloader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class CyacdFirmware {

    private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(CyacdFirmware.class);

    private long siliconId;
    private int siliconRevision;
    private int checksumType;
    private final List<FlashArray> contents =
            new ArrayList<>();

    private CyacdFirmware() { }

    public static CyacdFirmware load(String filename) {
        return loadFile(filename, CyacdFirmware::load);
    }

    /**
     * Opens the file for the given stream loader, as both firmware formats do.
     */
    static <T> T loadFile(String filename, Function<InputStream, T> loader) {
        logger.debug("loading firmware file {}", filename);
        try (final InputStream in = new FileInputStream(filename)) {
            return loader.apply(in);
        } catch (FirmwareException fe) {
            throw fe;
        } catch (FileNotFoundException e) {
            throw new FirmwareException("firmware file " + filename + " not found");
        } catch (Exception e) {
            throw new FirmwareException("unknown exception", e);
        }

    }

    public static CyacdFirmware load(InputStream in) {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            CyacdFirmware cyacdFirmware = new CyacdFirmware();
            String line = br.readLine();
            parseHeader(cyacdFirmware, line);
            while ((line = br.readLine()) != null) {
                if (line.charAt(0) != ':') {
                    throw new FirmwareException("invalid flash row format [" + line + "]");
                }
                byte b[] = parseHexString(line.substring(1));
                final int arrayId = b[0] & 0xFF;
                // Bytes 1–2 and 3–4 are big-endian: 01 2A gives row 0x012A = 298.
                final int rowNumber = (b[1] & 0xFF) << 8 | b[2] & 0xFF;
                final int dataLength = (b[3] & 0xFF) << 8 | b[4] & 0xFF;
                // The 6 extra bytes are the 5 header bytes plus the trailing checksum, so a row
                // with 64 data bytes decodes to 70 bytes.
                if (dataLength != b.length - 6) {
                    throw new FirmwareException("invalid data length for row [" + line + "]");
                }
                int checksum = b[b.length - 1] & 0xFF;
                // The checksum covers every byte before it, including the array id, row number and
                // length bytes.
                if (checksum != checksum(b, 0, b.length - 1)) {
                    throw new FirmwareException("invalid checksum for row [" + line + "]");
                }
                // Only the data bytes are stored, starting at offset 5 and leaving out the
                // checksum.
                cyacdFirmware.contents.add(new FlashArray(arrayId, rowNumber, b, 5, b.length - 6));
            }
            return cyacdFirmware;
        } catch (IOException e) {
            throw new FirmwareException("unknown exception", e);
        }
    }

    public long getSiliconId() {
        return siliconId;
    }

    public int getSiliconRevision() {
        return siliconRevision;
    }

    public int getChecksumType() {
        return checksumType;
    }

    public List<FlashArray> getContents() {
        return Collections.unmodifiableList(contents);
    }

    @Override
    public String toString() {
        return "CyacdFirmware{" +
                "siliconId=" + Long.toHexString(siliconId) +
                ", siliconRevision=" + Long.toHexString(siliconRevision) +
                ",\nchecksumType=" + Long.toHexString(checksumType) +
                '}';
    }

    /**
     * Two characters form one byte, high nibble first, so "1F" gives 31; a trailing odd character
     * is dropped.
     */
    static byte[] parseHexString(String s) {
        final byte[] bytes = new byte[s.length() / 2];
        for (int i = 0, j = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) ((Character.digit(s.charAt(j++), 16) << 4) +
                    Character.digit(s.charAt(j++), 16));
        }
        return bytes;
    }

    /**
     * Two's complement of the low byte of the sum: bytes 01 and 02 sum to 3, and (~3 + 1) & 0xFF =
     * 0xFD. Adding the checksum to the bytes then gives 0 mod 256.
     */
    private static int checksum(byte b[], int offset, int count) {
        int sum = 0;
        for (int i = offset; i < offset + count; ++i) {
            sum += b[i] & 0xFF;
        }
        return ((~sum + 1) & 0xFF);
    }

    /**
     * The header is read by position: characters 0–8 are the silicon id, 8–10 the revision and
     * 10–12 the checksum type. Any characters after these are ignored.
     */
    private static void parseHeader(CyacdFirmware cyacdFirmware, String data) {
        cyacdFirmware.siliconId = Long.parseLong(data.substring(0, 8), 16);
        cyacdFirmware.siliconRevision = Integer.parseInt(data.substring(8, 10), 16);
        cyacdFirmware.checksumType = Integer.parseInt(data.substring(10, 12), 16);
    }

    /**
     * One flash row: the array it belongs to, its row number within that array, and its data
     * bytes.
     */
    public static class FlashArray {

        public final int arrayId;
        public final int rowNumber;
        public final byte[] data;

        /**
         * Copies count bytes from offset, so the row does not share the buffer decoded from its
         * line.
         */
        FlashArray(int arrayId, int rowNumber, byte[] data, int offset, int count) {
            this.arrayId = arrayId;
            this.rowNumber = rowNumber;
            this.data = Arrays.copyOfRange(data, offset, count + offset);
        }

    }
}
