package org.melnolin.sn.protocol.phy.usb;

import javax.annotation.Nonnull;

/**
 * Receives what a USBDriver reads from the device, and the driver's reception errors.
 */
public interface USBDriverPacketProcessor {

	/**
	 * Called for each received packet of at most the driver's maximum packet size.
	 */
	void process(@Nonnull byte[] data, int offset, int length);

	/**
	 * Called when the reception fails; shouldDisconnect asks to close the connection.
	 */
	void reportException(@Nonnull Exception e, boolean shouldDisconnect);
}
