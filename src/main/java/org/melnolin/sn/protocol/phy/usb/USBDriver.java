package org.melnolin.sn.protocol.phy.usb;

import javax.annotation.Nonnull;

/**
 * Driver for a single USB device. Reception runs between start() and stop(), and close() releases
 * the device.
 */
public interface USBDriver extends AutoCloseable {

	/**
	 * @return the maximum packet size supported by the driver
	 */
	int getMaximumPacketSize();

	/**
	 * @return the serial number of the device
	 */
	String getSerialNumber();

	/**
	 * Send a packet to the device.  The data to be sent is described by offset+length within the data buffer.
	 *
	 * @param data    A byte[] containing the data to send to the driver.
	 * @param offset  The starting offset of the data within the byte[]
	 * @param length  The length of data starting at offset
	 * @param timeout A timeout to use with the USB operation.
	 */
	void sendPacket(@Nonnull byte[] data, int offset, int length, long timeout) throws InterruptedException;

	/**
	 * Prepare or send a packet specially formatted for the Dewelab stream output.
	 *
	 * @param data    A byte[] containing the data to send to the driver.
	 * @param timeout A timeout to wait before failing to send data, in ms.
	 * @return True, if the packet was sent successfully.
	 */
	boolean sendStreamingOutPacket(@Nonnull byte[] data, long timeout)  throws InterruptedException;


	/**
	 * Send a packet to the device.  The whole data buffer is sent; its length is used in lieu of offset/length values.
	 *
	 * @param data    A byte[] containing the data to send to the driver.
	 * @param timeout A timeout to use with the USB operation.
	 */
	default void sendPacket(@Nonnull byte[] data, long timeout) throws InterruptedException {
		// Sends the whole array as one packet, from offset 0 through data.length. The array must
		// not be null.
		sendPacket(data, 0, data.length, timeout);
	}

	/**
	 * Called to start data reception from the USB device.  USBDriverPacketProcessor.process will be called when
	 * the specific underlying driver receives data.
	 *
	 * @param usbDriverPacketProcessor  The processor that receives each packet coming from the USB device.
	 */
	void start(@Nonnull USBDriverPacketProcessor usbDriverPacketProcessor);

	/**
	 * Stops data reception from the USB device.
	 */
	void stop();
}
