/*
 * Links a USB device to the protocol stack as a physical handler. open builds a USBDriverImpl for
 * the device, registers this handler as its packet processor, marks the handler CONNECTED and
 * sends a one-byte ping. From then on, received packets reach process, which feeds them to
 * processInput. Writes and stream writes go through the driver and update the tx counters, and a
 * disconnected device leads to disconnectOnError. Closing is guarded by closeLock and the closing
 * flag, so that concurrent close calls tear the driver down only once.
 */
package org.melnolin.sn.protocol.phy.usb;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.PhysicalHandler;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class USBHandler extends PhysicalHandler  implements USBDriverPacketProcessor {

	private static final Logger logger = LogManager.getLogger(USBHandler.class);
	private static final String MODULE_NAME = "USBHandler";

	private final static int RETURN_VALUE_ERROR = -1;
	private final static int RETURN_VALUE_SUCCESS = 0;

	private final static int DEFAULT_ROUNDTRIP_TIMEOUT = 1000;
	private final static int MAX_PACKET_SIZE = 64;
	private static final int DEWELAB_OUTPUT_STREAM_TIMEOUT_MS = 3000;
	private static final byte[] DEWELAB_PING_PACKET = new byte[1];

	private USBDriver usbDriver;
	/**
	 * True while closeCommon is closing the driver; it is read and written only under closeLock.
	 */
	private boolean closing = false;
	private final Object closeLock = new Object();

	/**
	 * Chain of port and device details from this device up to the root hub, built by
	 * USBUtils.getUsbPath and shown in the status node.
	 */
	private ArrayNode usbpath = null;

	@Override
	protected ObjectNode formatStatusNode(ObjectNode status) {
		status.put("usbpath", usbpath);
		return status;
	}

	public boolean open(UsbDevice device, String connectionName) {
		setState(SNPhysicalProtocol.State.CONNECTING);

		try {
			usbpath = USBUtils.getUsbPath(device);

			usbDriver = new USBDriverImpl(device);
			usbDriver.start(this);

			setIdentifiers(USBUtils.getFormattedIDString(device), connectionName);
			setState(SNPhysicalProtocol.State.CONNECTED);
			// The ping goes straight to the driver once the state is CONNECTED; if it throws, the
			// catch below sets the state to ERROR and open returns false.
			sendPingPacket();
			Notification.report(MODULE_NAME, Severity.INFO, "USB connection established: " + getID());
			notifyConnect(this);
			return true;
		} catch (Exception e) {
			Notification.report(MODULE_NAME, Severity.ERROR, "Exception while trying to open USB: " + e.getMessage());
			setState(SNPhysicalProtocol.State.ERROR);
			return false;
		}
	}

	@Override
	public int disconnectOnError() {
		logger.debug("USB disconnect on error");
		int ret;
		// Protocols are released and the disconnect is notified even when there was nothing to
		// close and the result is RETURN_VALUE_ERROR.
		if (isConnected() || getState() == SNPhysicalProtocol.State.ERROR) {
			closeOnError();
			ret = RETURN_VALUE_SUCCESS;
		} else {
			ret = RETURN_VALUE_ERROR;
		}
		SNProtocol.releaseAll(this);
		notifyDisconnect(this);
		return ret;
	}

	@Override
	protected int close() {
		return closeCommon(SNPhysicalProtocol.State.INACTIVE);
	}

	@Override
	protected int closeOnError() {
		return closeCommon(SNPhysicalProtocol.State.ERROR);
	}

	@Override
	protected void write(byte[] data, int length) {
		try {
			if (isConnected()) {
				// The byte count and send time are updated before the send, so they include a send
				// that then fails.
				txCount += length;
				lastSendTimeStampNano = System.nanoTime();
				usbDriver.sendPacket(data, 0, length, DEFAULT_ROUNDTRIP_TIMEOUT);
			}
		} catch (UsbDisconnectedException e) {
			txErrorCount++;
			logger.warn(e);
			disconnectOnError();
		} catch (Exception e) {
			txErrorCount++;
			reportException(e, true);
		}
	}

	@Override
	public AdapterType getAdapterType() {
		return AdapterType.USB;
	}

	@Override
	protected List<SNProtocol.Layer> getUpperLayerFilter() {
		return Arrays.asList(SNProtocol.Layer.FRAME, SNProtocol.Layer.CUSTOM, SNProtocol.Layer.TRANSPORT, SNProtocol.Layer.MESSAGE);
	}

	@Override
	public void writeStreamData(byte[] data, int length) {
		try {
			if (isConnected()) {
				txCount += length;
				lastSendTimeStampNano = System.nanoTime();
				// Calls the private three-argument overload; only data it reports as sent is counted.
				if (!writeStreamData(data, 0, length)) {
					txCount -= length;
				}
			}
		} catch (UsbDisconnectedException e) {
			logger.debug("UsbDisconnectedException while writing stream data");
			txErrorCount++;
			disconnectOnError();
		} catch (Exception e) {
			reportException(e, true);
		}
	}

	@Override
	public synchronized void process(@Nonnull byte[] data, int offset, int length) {
		processInput(new ByteArrayInputStream(data, offset, length));
	}

	@Override
	public void reportException(@Nonnull Exception e, boolean shouldDisconnect) {
		if (e.getClass().equals(UsbDisconnectedException.class)) {
			logger.warn(String.format("USB device %s has been disconnected from the system", getID()));
		} else {
			logger.warn(e);
		}
		if (shouldDisconnect) {
			// The disconnect runs later on the executor, so the caller returns before the handler
			// is closed.
			DefaultScheduledExecutor.getExecutor().execute(this::disconnectOnError);
		}
	}

	/**
	 * Write data to the streaming output of the device.
	 * If the given range does not cover the whole buffer, it is copied into a buffer of exactly that length.
	 *
	 * @param buffer data to write
	 * @return true, if the packet was sent successfully
	 */
	private boolean writeStreamData(byte[] buffer, int offset, int length) {
		try {
			// Example: offset 4 and length 10 in a 20-byte array send a new 10-byte copy; offset 0
			// with the full length sends the array itself.
			if (offset != 0 || length != buffer.length) {
				byte[] truncated = new byte[length];
				System.arraycopy(buffer, offset, truncated, 0, length);
				buffer = truncated;
			}
			boolean sent = usbDriver.sendStreamingOutPacket(buffer, DEWELAB_OUTPUT_STREAM_TIMEOUT_MS);
			if (!sent) {
				txErrorCount++;
				logger.warn("Streaming output packet was not sent");
			}
			return sent;
		} catch (InterruptedException e) {
			txErrorCount++;
			logger.error(e);
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
		return false;
	}

	private int closeCommon(SNPhysicalProtocol.State newState) {

		synchronized (closeLock) {
			// Only a connected or ERROR handler with no close in progress goes on; a second
			// concurrent caller gets RETURN_VALUE_ERROR.
			if (!(isConnected() || getState() == SNPhysicalProtocol.State.ERROR) || closing) {
				return RETURN_VALUE_ERROR;
			}

			closing = true;
		}
		setState(SNPhysicalProtocol.State.DISCONNECTING);

		try {
			// The driver is closed outside closeLock; a failure is only logged, since
			// shouldDisconnect is false.
			usbDriver.close();
		} catch (Exception e) {
			reportException(e, false);
		}

		synchronized (closeLock) {
			// Done under closeLock, so a concurrent closeCommon sees the cleared flag, the dropped
			// driver and the final state together.
			closing = false;
			usbDriver = null;
			setState(newState);
		}
		return RETURN_VALUE_SUCCESS;
	}

	private void sendPingPacket() throws InterruptedException {
		usbDriver.sendPacket(DEWELAB_PING_PACKET, DEFAULT_ROUNDTRIP_TIMEOUT);
	}

	@Override
	public int getMaxTxSize() {
		return MAX_PACKET_SIZE;
	}

	@Override
	public int getRetryTimeout() {
		return DEFAULT_ROUNDTRIP_TIMEOUT;
	}
}
