package org.melnolin.hardware.cypress.bootloader;

/**
 * The device reports another silicon revision than the firmware image is built for.
 */
public class BootloaderDeviceRevisionMismatchException extends BootloaderException {
    public BootloaderDeviceRevisionMismatchException(int deviceRevision, int firmwareRevision) {
        super(String.format("device revision mismatch: device %02x, firmware %02x", deviceRevision, firmwareRevision));
    }
}
