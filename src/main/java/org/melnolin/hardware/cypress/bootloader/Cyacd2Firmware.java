/*
 * Parses the cyacd2 text firmware format into header values and a list of flash rows, using the
 * older format's FlashArray type. The file-based load passes the file to CyacdFirmware.loadFile,
 * which calls the stream loader. The stream loader reads one hex header line, then one hex row for
 * each ':' line, and skips '@' metadata lines. Rows are kept in file order and exposed as a
 * read-only list.
 */
package org.melnolin.hardware.cypress.bootloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cyacd2Firmware {

    private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(Cyacd2Firmware.class);

    private long siliconId;
    private int siliconRevision;
    private int checksumType;
    private int appId;
    private long productId;
    private final List<CyacdFirmware.FlashArray> contents =
            new ArrayList<CyacdFirmware.FlashArray>();

    Cyacd2Firmware() { }

    /**
     * Every failure surfaces as FirmwareException, as in CyacdFirmware.load(String).
     */
    public static Cyacd2Firmware load(String filename) {
        return CyacdFirmware.loadFile(filename, Cyacd2Firmware::load);
    }

    /**
     * Header: file version 01, silicon id (4, little-endian), silicon revision, checksum type,
     * app id, product id (4, little-endian). Then '@' lines (APPINFO, EIV) and rows ':' with a
     * little-endian 4-byte address and the row data; a row's number is its address divided by
     * its length, in array 0.
     */
    public static Cyacd2Firmware load(InputStream in) {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.US_ASCII))) {
            Cyacd2Firmware firmware = new Cyacd2Firmware();
            String line = br.readLine();
            // 24 hex characters are exactly the 12 header bytes: 1 version, 4 silicon id, 1
            // revision, 1 checksum type, 1 app id and 4 product id.
            if (line == null || line.length() < 24 || !line.startsWith("01")) {
                throw new FirmwareException("invalid header [" + line + "]");
            }
            ByteBuffer header = ByteBuffer.wrap(CyacdFirmware.parseHexString(line)).order(ByteOrder.LITTLE_ENDIAN);
            // Skips the version byte, which the "01" prefix test already checked.
            header.get();
            // The mask reads the 32-bit field as unsigned, so bytes ff ff ff ff give 4294967295
            // instead of -1.
            firmware.siliconId = header.getInt() & 0xFFFFFFFFL;
            firmware.siliconRevision = header.get() & 0xFF;
            firmware.checksumType = header.get() & 0xFF;
            firmware.appId = header.get() & 0xFF;
            firmware.productId = header.getInt() & 0xFFFFFFFFL;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("@")) {
                    continue;
                }
                // 11 characters means ':' plus 10 hex digits, which is 5 bytes: the 4 address
                // bytes and at least one data byte, so the row length used as a divisor below is
                // never zero.
                if (!line.startsWith(":") || line.length() < 11) {
                    throw new FirmwareException("invalid flash row format [" + line + "]");
                }
                byte[] b = CyacdFirmware.parseHexString(line.substring(1));
                long address = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                // Row number is address over data length: 128 data bytes at address 4096 give row
                // 32. The copy starts after the 4 address bytes.
                firmware.contents.add(new CyacdFirmware.FlashArray(0,
                        (int) (address / (b.length - 4)), b, 4, b.length - 4));
            }
            return firmware;
        } catch (IOException e) {
            // I/O errors, including those raised while closing the reader, come out as
            // FirmwareException.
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

    public int getAppId() {
        return appId;
    }

    public long getProductId() {
        return productId;
    }

    /**
     * Read-only view of the rows; the list itself cannot be changed through it.
     */
    public List<CyacdFirmware.FlashArray> getContents() {
        return Collections.unmodifiableList(contents);
    }
}
