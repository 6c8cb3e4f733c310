package org.melnolin.sn.protocol.phy.usb;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbInterface;
import javax.usb.UsbIrp;
import javax.usb.UsbPipe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.ByteUtil;

/**
 * Desktop USB driver for one device over javax.usb. It claims interface 0 and sends all command
 * packets through the endpoint at address 1. Every IN endpoint is read by its own thread, and
 * streaming packets are written to the first other OUT endpoint by a writer thread.
 */
public class USBDriverImpl implements USBDriver {
	private static final Logger logger = LogManager.getLogger(USBDriverImpl.class);

	private static final int INPUT_REQUEST_BUFFER_SIZE = 16384;
	private static final int STREAMING_OUT_QUEUE_SIZE = 64;
	private static final int MAXIMUM_PACKET_SIZE = 64;
	private static final byte USB_INTERFACE_NUMBER = 0;
	private static final byte CONTROL_ENDPOINT_NUMBER = 1;

	private volatile boolean active;
	private final String serialNumber;
	private USBDriverPacketProcessor packetProcessor;
	private final UsbInterface usbInterface;
	private UsbPipe controlPipe;
	private final List<UsbPipe> inputPipes = new ArrayList<>();
	private final List<UsbPipe> outputPipes = new ArrayList<>();
	private final List<Thread> threads = new ArrayList<>();
	private final ArrayBlockingQueue<byte[]> streamingOutPackets = new ArrayBlockingQueue<>(STREAMING_OUT_QUEUE_SIZE);

	public USBDriverImpl(@Nonnull UsbDevice device) throws UsbException {
		Objects.requireNonNull(device, "UsbDevice can't be null");
		serialNumber = USBUtils.getSerial(device);
		usbInterface = device.getActiveUsbConfiguration().getUsbInterface(USB_INTERFACE_NUMBER);
		// Forced, so a kernel driver that already holds the interface is detached.
		usbInterface.claim(iface -> true);

		for (Object o : usbInterface.getUsbEndpoints()) {
			UsbEndpoint endpoint = (UsbEndpoint) o;
			UsbPipe pipe = endpoint.getUsbPipe();
			pipe.open();
			// The address includes the direction bit, so this matches only OUT endpoint 1.
			if (endpoint.getUsbEndpointDescriptor().bEndpointAddress() == CONTROL_ENDPOINT_NUMBER) {
				controlPipe = pipe;
			} else if (endpoint.getDirection() == UsbConst.ENDPOINT_DIRECTION_IN) {
				inputPipes.add(pipe);
			} else {
				outputPipes.add(pipe);
			}
		}
	}

	@Override
	public void close() {
		stop();
	}

	@Override
	public void start(@Nonnull USBDriverPacketProcessor packetProcessor) {
		this.packetProcessor = packetProcessor;
		active = true;

		for (UsbPipe pipe : inputPipes) {
			threads.add(new Thread(getInputRunnable(pipe), "InputThread"));
		}
		if (!outputPipes.isEmpty()) {
			threads.add(new Thread(getStreamingOutRunnable(outputPipes.get(0)), "StreamOutThread"));
		}
		threads.forEach(Thread::start);
	}

	@Override
	public void stop() {
		// Cleared first so the loops exit; the aborts end the transfers they wait on.
		active = false;
		for (UsbPipe pipe : inputPipes) {
			abort(pipe);
		}
		for (Thread thread : threads) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		threads.clear();

		try {
			List<UsbPipe> pipes = new ArrayList<>(inputPipes);
			pipes.addAll(outputPipes);
			if (controlPipe != null)
				pipes.add(controlPipe);
			for (UsbPipe pipe : pipes) {
				if (pipe.isOpen())
					pipe.close();
			}
			if (usbInterface.isClaimed())
				usbInterface.release();
		} catch (UsbException e) {
			logger.warn(e);
		}
		streamingOutPackets.clear();
		packetProcessor = null;
	}

	@Override
	public void sendPacket(@Nonnull byte[] buffer, int offset, int length, long timeout) throws InterruptedException {
		logger.trace(String.format("sending packet to usb device [%s]: len: %d, [%s]", serialNumber, length, ByteUtil.bytesToHex(buffer, length)));
		if (!submit(controlPipe, buffer, offset, length, timeout)) {
			logger.warn("Failed to send packet");
		}
	}

	@Override
	public boolean sendStreamingOutPacket(@Nonnull byte[] buffer, long timeout) throws InterruptedException {
		// The payload limit is 62 bytes (64 - 2).
		if (buffer.length > MAXIMUM_PACKET_SIZE - 2) {
			throw new IllegalArgumentException(String.format("analog packet size too big %d > %d bytes", buffer.length, MAXIMUM_PACKET_SIZE - 2));
		}
		if (!streamingOutPackets.offer(buffer.clone(), timeout, TimeUnit.MILLISECONDS)) {
			logger.warn("output stream timeout [" + serialNumber + "]");
			return false;
		}
		return true;
	}

	@Override
	public int getMaximumPacketSize() {
		return MAXIMUM_PACKET_SIZE;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Submits the data and waits up to timeout ms; an unfinished transfer is aborted. Returns true
	 * when the transfer completed.
	 */
	private boolean submit(UsbPipe pipe, byte[] buffer, int offset, int length, long timeout) throws InterruptedException {
		UsbIrp irp = pipe.createUsbIrp();
		irp.setData(buffer, offset, length);
		try {
			pipe.asyncSubmit(irp);
		} catch (UsbException e) {
			throw new IllegalStateException(e);
		}
		irp.waitUntilComplete(timeout);
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		if (!irp.isComplete()) {
			abort(pipe);
			return false;
		}
		if (irp.isUsbException()) {
			throw new IllegalStateException(irp.getUsbException());
		}
		return true;
	}

	private static void abort(UsbPipe pipe) {
		try {
			pipe.abortAllSubmissions();
		} catch (RuntimeException e) {
			logger.debug(e);
		}
	}

	private Runnable getInputRunnable(UsbPipe pipe) {
		return () -> {
			byte[] buffer = new byte[INPUT_REQUEST_BUFFER_SIZE];
			while (active) {
				try {
					// Waits until data arrive or the pipe is aborted.
					int length = pipe.syncSubmit(buffer);
					// hand the received data to the processor in chunks of at most one USB packet
					for (int i = 0; i < length; i += MAXIMUM_PACKET_SIZE) {
						packetProcessor.process(buffer, i, Math.min(length - i, MAXIMUM_PACKET_SIZE));
					}
				} catch (Exception e) {
					if (active) {
						logger.error(String.format("Input thread exception %s", e.getMessage()));
						packetProcessor.reportException(e, true);
					}
					return;
				}
			}
		};
	}

	private Runnable getStreamingOutRunnable(UsbPipe pipe) {
		return () -> {
			while (active) {
				try {
					byte[] packet = streamingOutPackets.poll(500, TimeUnit.MILLISECONDS);
					if (packet != null) {
						pipe.syncSubmit(packet);
					}
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					if (active) {
						logger.error(String.format("Stream output exception %s", e.getMessage()));
						packetProcessor.reportException(e, true);
					}
					return;
				}
			}
		};
	}
}
