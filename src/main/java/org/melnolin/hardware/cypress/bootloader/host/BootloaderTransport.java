package org.melnolin.hardware.cypress.bootloader.host;

import javax.annotation.Nonnull;

/**
 * Carries bootloader packets to and from the device; errors surface as unchecked
 * BootloaderException.
 */
public interface BootloaderTransport {

    @Nonnull
    byte[] read(int expectedBytes);

    void write(@Nonnull byte[] bytesToSend);

    int getMaximumPacketSize();
}
