/*
 * Implements BootloaderTransport over a hid4java HidDevice. Each packet goes out as one HID report
 * with report id 0, and each read takes one report within a timeout. Its 64-byte limit is what
 * BootloaderHost uses to size data chunks.
 */
package org.melnolin.hardware.cypress.bootloader.host;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.hid4java.HidDevice;
import org.melnolin.hardware.cypress.bootloader.BootloaderException;

public class BootloaderTransportHID implements BootloaderTransport {

    private final HidDevice hidDevice;
    private final int ioTimeout;

    private static final int DEFAULT_IO_TIMEOUT_MS = 1000;

    public BootloaderTransportHID(HidDevice hidDevice) {
        this(hidDevice, DEFAULT_IO_TIMEOUT_MS);
    }

    public BootloaderTransportHID(HidDevice hidDevice, int ioTimeout) {
        this.hidDevice = hidDevice;
        this.ioTimeout = ioTimeout;
    }

    @Override
    @Nonnull
    public byte[] read(@SuppressWarnings("unused") int expectedBytes) {
        // Reads a single report of up to 64 bytes. expectedBytes is ignored, and the returned
        // array holds only the bytes actually read.
        byte[] buffer = new byte[MAXIMUM_PACKET_SIZE];
        int read = hidDevice.read(buffer, ioTimeout);
        // A return of 0 means the timeout passed with no data, and a negative value is a device
        // error; both throw.
        if (read > 0) {
            return Arrays.copyOfRange(buffer, 0, read);
        } else if (read == 0) {
            throw new BootloaderException(String.format("HID device pid:%04x, vid: %04x read timed out", hidDevice.getProductId(), hidDevice.getVendorId()));
        } else {
            throw new BootloaderException(String.format("HID device pid:%04x, vid: %04x read error occurred", hidDevice.getProductId(), hidDevice.getVendorId()));
        }
    }

    @Override
    public void write(@Nonnull byte[] bytesToSend) {
        // Sent with report id 0; a result of zero or less counts as a failed write.
        if (hidDevice.write(bytesToSend, bytesToSend.length, (byte) 0) <= 0) {
            throw new BootloaderException(String.format("HID device pid:%04x, vid: %04x write error occurred", hidDevice.getProductId(), hidDevice.getVendorId()));
        }
    }

    private static final int MAXIMUM_PACKET_SIZE = 64;

    @Override
    public int getMaximumPacketSize() {
        return MAXIMUM_PACKET_SIZE;
    }
}
