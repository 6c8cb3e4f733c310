package org.melnolin.hardware.cypress.bootloader;

/**
 * The device reports another silicon id than the firmware image is built for.
 */
public class BootloaderSiliconIdMismatchException extends BootloaderException {
    public BootloaderSiliconIdMismatchException(long deviceId, long firmwareSiliconId) {
        super(String.format("silicon id mismatch: device %08x, firmware %08x", deviceId, firmwareSiliconId));
    }
}
