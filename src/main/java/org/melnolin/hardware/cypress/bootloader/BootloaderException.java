/*
 * Unchecked exception for bootloader failures, with the four usual RuntimeException constructors
 * for a message and a cause.
 */
package org.melnolin.hardware.cypress.bootloader;

public class BootloaderException extends RuntimeException {
    public BootloaderException() {
    }

    public BootloaderException(String message) {
        super(message);
    }

    public BootloaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public BootloaderException(Throwable cause) {
        super(cause);
    }
}
