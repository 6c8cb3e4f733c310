/*
 * Wraps one Android USB device for the protocol layer. The constructor opens the device, claims
 * interface 0 and sorts its endpoints into a control endpoint (address 1), input endpoints and
 * output endpoints. start() keeps two asynchronous requests queued on each input endpoint, each
 * request owning its own buffer as client data, and then launches a reader thread and a processor
 * thread. The reader copies completed data into a bounded queue and re-queues the request; the
 * processor drains that queue into the packet processor in chunks of at most 64 bytes. Outgoing
 * packets go synchronously through bulkTransfer on the control endpoint, and stop() clears the
 * shared active flag before joining both threads.
 */
package org.melnolin.apps.android.iot.usb;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import org.melnolin.sn.protocol.phy.usb.USBDriver;
import org.melnolin.sn.protocol.phy.usb.USBDriverPacketProcessor;
import org.melnolin.utilities.ByteUtil;

public class USBDriverAndroid implements USBDriver {
    private static final String TAG = "USBDriver";

    /**
     * Capacity of each input request buffer, so one completion yields at most 16384 bytes, which
     * the processor thread later splits into up to 256 chunks of 64.
     */
    private static final int INPUT_REQUEST_BUFFER_SIZE = 16384;
    /**
     * Capacity of pendingPackets. The reader uses non-blocking offer, so it never waits here; once
     * 1024 entries are pending, offer returns false and that packet is not queued.
     */
    private static final int ANALOG_PACKET_QUEUE_SIZE = 1024;
    private static final int MULTIPLE_PACKET_COUNT = 1024;
    /**
     * Two requests per input endpoint stay queued, so one is still outstanding while the reader
     * copies and re-queues the other.
     */
    private static final int INPUT_THREAD_IRP_ELEMENT_COUNT = 2;
    /**
     * Chunk size for the processor, the value reported by getMaximumPacketSize, and the base of
     * the 62-byte streaming limit.
     */
    private static final int MAXIMUM_PACKET_SIZE = 64;
    private static final int MAXIMUM_BYTES_IN_OUTPUT_STREAMING_PACKET = MAXIMUM_PACKET_SIZE - Integer.BYTES;
    private static final byte USB_INTERFACE_NUMBER = 0;
    private static final byte CONTROL_ENDPOINT_NUMBER = 1;
    /**
     * Static, so it applies to every instance. It is read in start() and in the reader loop, so it
     * must be set before start(). It selects the length-taking queue overload and the blocking
     * requestWait instead of the 2-second timed wait.
     */
    private static boolean compatibilityMode = false;

    /**
     * Volatile because start() and stop() write it on the caller's thread, while both worker loops
     * read it as their exit condition.
     */
    private volatile boolean active;
    private String serialNumber;
    private USBDriverPacketProcessor packetProcessor;
    private final List<UsbEndpoint> inputPipes = new ArrayList<>();
    private final List<UsbEndpoint> outputPipes = new ArrayList<>();
    private ArrayBlockingQueue<ByteBuffer> streamingOutPacketsActive;
    private ArrayBlockingQueue<ByteBuffer> streamingOutPacketsFree;
    /**
     * Hand-off between the reader and processor threads. Each entry is a fresh copy, so it never
     * aliases a request buffer.
     */
    private ArrayBlockingQueue<byte[]> pendingPackets;
    private Thread readerThread = null;
    private Thread processorThread = null;
    private UsbInterface usbInterface;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbEndpoint controlEndpoint;
    /**
     * Holds every request created by start(), so stop() can close them after the threads have
     * exited.
     */
    private final List<UsbRequest> inputRequests = new ArrayList<>();

    /**
     * A null device throws NullPointerException before the try block. Any exception while opening,
     * claiming or scanning endpoints is rethrown as IllegalStateException.
     */
    public USBDriverAndroid(@Nonnull UsbDevice device, @Nonnull UsbManager usbManager) {
        Objects.requireNonNull(device, "UsbDevice can't be null");
        try {
            pendingPackets = new ArrayBlockingQueue<>(ANALOG_PACKET_QUEUE_SIZE);
            String serial = getSerial(device);
            this.serialNumber = serial;
            usbInterface = device.getInterface(USB_INTERFACE_NUMBER);
            usbDeviceConnection = usbManager.openDevice(device);
            // A force flag of true asks Android to detach any kernel driver bound to the
            // interface.
            usbDeviceConnection.claimInterface(usbInterface, true);

            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                // Compares the full address including the direction bit, so only OUT endpoint 1
                // matches. An IN endpoint numbered 1 has address 0x81 and goes to inputPipes.
                if (endpoint.getAddress() == CONTROL_ENDPOINT_NUMBER) {
                    controlEndpoint = endpoint;
                    Log.d(TAG, "Control endpoint; " + controlEndpoint.getAddress() + " dir: " + controlEndpoint.getDirection());
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    Log.d(getID(), String.format("found input EP: %d", endpoint.getAddress()));
                    inputPipes.add(endpoint);
                } else {
                    Log.d(getID(), String.format("found output EP: %d", endpoint.getAddress()));
                    outputPipes.add(endpoint);
                }
            }

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes effect for requests and waits begun after the call, so it should be set before
     * start().
     */
    public static void setCompatibilityMode(boolean compatibilityMode) {
        USBDriverAndroid.compatibilityMode = compatibilityMode;
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    @SuppressLint("NewApi")
    public void start(@Nonnull USBDriverPacketProcessor packetProcessor) {
        // The processor is stored before active is set and before the threads start, so both
        // workers see it.
        this.packetProcessor = packetProcessor;
        active = true;

        for (UsbEndpoint endpoint : inputPipes) {
            var irpArray = new UsbRequest[INPUT_THREAD_IRP_ELEMENT_COUNT];
            for (int i = 0; i < INPUT_THREAD_IRP_ELEMENT_COUNT; i++) {
                try {
                    irpArray[i] = new UsbRequest();
                    // Added to the list before initialize, so stop() still closes it if initialize
                    // or queue throws.
                    inputRequests.add(irpArray[i]);
                    irpArray[i].initialize(usbDeviceConnection, endpoint);
                    var buffer = ByteBuffer.allocate(INPUT_REQUEST_BUFFER_SIZE);
                    // queue(ByteBuffer) without a length is the newer API; compatibility mode uses
                    // the older overload that takes an explicit length.
                    if (compatibilityMode) {
                        irpArray[i].queue(buffer, INPUT_REQUEST_BUFFER_SIZE);
                    } else {
                        irpArray[i].queue(buffer);
                    }
                    // The buffer travels with the request, so the reader can recover it from
                    // whatever request requestWait returns.
                    irpArray[i].setClientData(buffer);
                } catch (Exception e) {
                    Log.w(getID(), e);
                    // A failure skips the remaining requests for this endpoint only; other
                    // endpoints are still set up and both threads still start.
                    break;
                }
            }
        }

        // The threads start only after the requests are queued, so the first requestWait already
        // has work to wait on.
        readerThread = new Thread(getInputRunnable());
        readerThread.setName("InputThread");
        readerThread.start();
        processorThread = new Thread(getProcessRunnable());
        processorThread.setName("ProcessThread");
        processorThread.start();
    }

    @Override
    public void stop() {
        // Both loops exit at their next check: the reader within the 2-second wait outside
        // compatibility mode, and the processor within its 500 ms poll.
        active = false;
        usbDeviceConnection.close();

        Log.v(getID(), "Joining threads");
        if (readerThread != null) {
            try {
                readerThread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        Log.v(getID(), "reader joined");
        if (processorThread != null) {
            try {
                processorThread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        Log.v(getID(), "processor joined");
        // Requests are closed only after both joins, so none is closed while the reader may still
        // be re-queuing it.
        for (UsbRequest request : inputRequests) {
            request.close();
        }
        inputRequests.clear();
        streamingOutPacketsActive = null;
        streamingOutPacketsFree = null;
        // Cleared only after the processor thread has been joined, so that thread never reads a
        // null processor in its loop.
        packetProcessor = null;
    }

    @Override
    public void sendPacket(@Nonnull byte[] buffer, int offset, int length, long timeout) {
        try {
            var numberOfTransferredBytes = 0;
            Log.v(getID(), String.format("sending packet to usb device [%s]: len: %d, [%s]", serialNumber, length, ByteUtil.bytesToHex(buffer)));
            numberOfTransferredBytes = usbDeviceConnection.bulkTransfer(controlEndpoint, buffer, offset, length, (int) timeout);
            if (numberOfTransferredBytes < 0) {
                Log.w(getID(), "Failed to send packet");
            } else {
                Log.v(getID(), "Packet sent");
            }

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean sendStreamingOutPacket(@Nonnull byte[] buffer, long timeout) throws InterruptedException {
        var bufferSize = buffer.length;
        if (bufferSize > MAXIMUM_PACKET_SIZE - 2) {
            throw new IllegalArgumentException(String.format("analog packet size too big %d > %d bytes", bufferSize, MAXIMUM_PACKET_SIZE - 2));
        }

        ByteBuffer byteBuffer = streamingOutPacketsFree.poll(timeout, TimeUnit.MILLISECONDS);
        if (byteBuffer == null) {
            Log.w(getID(), "output stream timeout [" + serialNumber + "]");
            return false;
        }

        Log.v(getID(), String.format("sending stream packet to usb device [%s]: len: %d, [%s]", serialNumber, buffer.length, ByteUtil.bytesToHex(buffer)));

        // Put followed by flip leaves position 0 and the limit at the payload length, so the
        // consumer reads exactly the payload.
        byteBuffer.put(buffer);
        ((Buffer) byteBuffer).flip();
        return streamingOutPacketsActive.offer(byteBuffer, timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public int getMaximumPacketSize() {
        return MAXIMUM_PACKET_SIZE;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    private static String getSerial(UsbDevice device) {
        return USBUtility.getSerial(device);
    }

    private static <T> T checkNull(T obj, String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
        return obj;
    }

    private Runnable getProcessRunnable() {
        return () -> {
            while (active) {
                try {
                    // The 500 ms poll lets an idle loop recheck active at least twice a second.
                    byte[] packet = pendingPackets.poll(500, TimeUnit.MILLISECONDS);
                    if (packet == null) {
                        continue;
                    }

                    // hand the received data to the processor in chunks of at most one USB packet
                    for (int i = 0; i < packet.length; i += MAXIMUM_PACKET_SIZE) {
                        // For a 150-byte packet, this yields the calls (0, 64), (64, 64) and (128,
                        // 22).
                        packetProcessor.process(packet, i, (packet.length - i) > MAXIMUM_PACKET_SIZE ? MAXIMUM_PACKET_SIZE : (packet.length - i));
                    }
                } catch (InterruptedException e) {
                    Log.w(getID(), e);
                    // An interrupt is reported with disconnect requested, and the processor thread
                    // then ends.
                    packetProcessor.reportException(e, true);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        };
    }

    @SuppressLint("NewApi")
    private Runnable getInputRunnable() {
        return () -> {
            while (active) {
                try {
                    Log.v(TAG, "requestWait");
                    UsbRequest usbRequest;
                    if (compatibilityMode) {
                        // Blocks with no timeout, so the loop only rechecks active when some
                        // request completes.
                        usbRequest = usbDeviceConnection.requestWait();
                    } else {
                        // After 2 seconds with no completion, this throws TimeoutException, which
                        // is caught below so the loop can recheck active.
                        usbRequest = usbDeviceConnection.requestWait(2000);
                    }

                    if (usbRequest == null) {
                        continue;
                    }
                    UsbEndpoint endpoint = usbRequest.getEndpoint();

                    // Only IN completions are read and re-queued; any other completion is ignored.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        var buffer = (ByteBuffer) usbRequest.getClientData();
                        ((Buffer) buffer).flip();
                        var bufferSize = buffer.limit();

                        // A zero-length completion carries no data, but its request is still
                        // re-queued below.
                        if (bufferSize > 0) {
                            var packet = new byte[bufferSize];
                            buffer.get(packet);

                            // The copy frees the request buffer to be cleared and queued again
                            // straight away.
                            pendingPackets.offer(packet);
                            Log.v(TAG, String.format("received packet from ep: %2d, len: %2d, [%s]", endpoint.getEndpointNumber() & 127, packet.length, ByteUtil.bytesToHex(packet, packet.length)));
                        }
                        ((Buffer) buffer).clear();
                        // re-queue the request so the endpoint keeps receiving
                        if (compatibilityMode) {
                            usbRequest.queue(buffer, INPUT_REQUEST_BUFFER_SIZE);
                        } else {
                            usbRequest.queue(buffer);
                        }
                    }
                } catch (TimeoutException e) {
                    Log.d(getID(), String.format("Input thread timeout exception %s", e.getMessage()));
                } catch (BufferOverflowException | IllegalArgumentException e) {
                    // These exceptions are reported with disconnect requested and end the reader
                    // thread; timeouts only log and keep it looping.
                    packetProcessor.reportException(e, true);
                    Log.e(getID(), String.format("Input thread exception %s", e.getMessage()));
                    break;
                }
            }
        };
    }

    private String getID() {
        return TAG;
    }
}
