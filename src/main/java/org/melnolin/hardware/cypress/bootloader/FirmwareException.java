/*
 * Unchecked exception raised by the firmware loaders for a missing file, a malformed line, a bad
 * row length or checksum, and wrapped I/O errors.
 */
package org.melnolin.hardware.cypress.bootloader;

public class FirmwareException extends RuntimeException {
    public FirmwareException() {
    }

    public FirmwareException(String message) {
        super(message);
    }

    public FirmwareException(String message, Throwable cause) {
        super(message, cause);
    }

    public FirmwareException(Throwable cause) {
        super(cause);
    }
}
