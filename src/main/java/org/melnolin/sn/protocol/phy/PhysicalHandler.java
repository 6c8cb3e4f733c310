/*
 * Base for physical links that move raw bytes between a transport and the upper protocols bound to
 * it; subclasses supply close and closeOnError. Outgoing data from sendData or sendStreamingData
 * is copied into a fresh array when needed, its first byte picks the upper binding, and the bytes
 * go to write or writeStreamData. Incoming data enters through processInput. In custom-protocol
 * mode it is wrapped and handed over whole; otherwise it is read into the shared recvBuffer and
 * routed by its first non-skipped byte. The chosen protocol is remembered in lastBinder, so later
 * chunks of the same packet reach it. Byte counts and timestamps are exposed as phy.* attributes.
 */
package org.melnolin.sn.protocol.phy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SendFileRunnable;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public abstract class PhysicalHandler extends SNPhysicalProtocol {
    public static final String FORCE_POLLING_MODE = "force_polling_mode";
    public static final String ROOT_ATTRIBUTE = "phy";
    public static final String TX_ATTRIBUTE = ROOT_ATTRIBUTE + ".tx";
    public static final String RX_ATTRIBUTE = ROOT_ATTRIBUTE + ".rx";
    public static final String TX_TS_ATTRIBUTE = ROOT_ATTRIBUTE + ".tx.time";
    public static final String RX_TS_ATTRIBUTE = ROOT_ATTRIBUTE + ".rx.time";
    private final static Logger logger = LogManager.getLogger(PhysicalHandler.class);
    /**
     * When set, processBinaryInput stops reading and returns 0, so processInput dispatches nothing
     * for that event.
     */
    protected boolean serialError = false;
    /**
     * Shared receive buffer that processBinaryInput fills and processInput routes from; one read
     * event must fit in its 8192 bytes or the whole chunk is dropped.
     */
    protected byte[] recvBuffer = new byte[8192];
    /**
     * Staging area for hex dumps of received bytes, flushed every 64 bytes while dumpData is on.
     */
    protected byte[] textBuffer = new byte[8192];
    private int recvsize = 0;
    protected byte[] byteLineBreak = lineBreak.getBytes();
    /**
     * Protocol that received the previous chunk; while it reports a packet in progress, following
     * chunks go to it unexamined.
     */
    private SNProtocol lastBinder = null;
    /**
     * Set from System.nanoTime at the start of every processInput call, even one that reads
     * nothing; exposed as phy.rx.time.
     */
    private long lastReceiveTimeStampNano;
    /**
     * timestamp of the last sent packet in Nano seconds
     */
    protected long lastSendTimeStampNano;
    /**
     * Pending send file task
     */
    private ScheduledFuture<?> sendFileFuture;

    /**
     * Registers the four phy.* names so they can be queried through getAttributeValues.
     */
    public PhysicalHandler() {
        super();
        attributes.add(RX_ATTRIBUTE);
        attributes.add(TX_ATTRIBUTE);
        attributes.add(RX_TS_ATTRIBUTE);
        attributes.add(TX_TS_ATTRIBUTE);
    }

    /**
     * The prefix "phy" returns all four values and an exact child name returns just that one. Any
     * other name starting with "phy", such as "phy.tx.t", gives an empty map, and a prefix outside
     * phy gives null. Timestamps are raw nanoTime readings, meaningful only as differences.
     */
    @Override
    public Map<String, String> getAttributeValues(final String prefix, final int type) {
        if (prefix == null || !prefix.startsWith(ROOT_ATTRIBUTE))
            return null;
        final Map<String, String> atts = new HashMap<>();
        if (prefix.equals(ROOT_ATTRIBUTE) || prefix.equals(RX_ATTRIBUTE))
            atts.put(RX_ATTRIBUTE, Long.toString(getRxCount()));
        if (prefix.equals(ROOT_ATTRIBUTE) || prefix.equals(TX_ATTRIBUTE))
            atts.put(TX_ATTRIBUTE, Long.toString(getTxCount()));
        if (prefix.equals(ROOT_ATTRIBUTE) || prefix.equals(RX_TS_ATTRIBUTE))
            atts.put(RX_TS_ATTRIBUTE, Long.toString(getLastReceiveTimeStampNano()));
        if (prefix.equals(ROOT_ATTRIBUTE) || prefix.equals(TX_TS_ATTRIBUTE))
            atts.put(TX_TS_ATTRIBUTE, Long.toString(getLastSendTimeStampNano()));
        return atts;
    }

    /**
     * Cancels a pending file transfer and closes only when connected or in ERROR, returning 0 then
     * and -1 otherwise; bound protocols are released and listeners notified in both cases.
     */
    @Override
    public int disconnect() {
        int ret = -1;
        if (isConnected() || getState() == State.ERROR) {
            stopSendFileThread();
            close();
            ret = 0;
        }
        SNProtocol.releaseAll(this);
        notifyDisconnect(this);
        return ret;
    }

    /**
     * Uses the same guard as disconnect but calls closeOnError, and neither releases bindings nor
     * notifies listeners.
     */
    @Override
    public int disconnectOnError() {
        int ret = -1;
        if (isConnected() || getState() == State.ERROR) {
            stopSendFileThread();
            closeOnError();
            ret = 0;
        }
        return ret;
    }

    @Override
    public int receiveData(final byte[] data, final int offset, final int size, final SNProtocol protocol) {
        throw new RuntimeException("Not implemented for basic physical layer");
    }

    @Override
    public int getOverheadSize() {
        return 0;
    }

    @Override
    public void onRelease(final SNProtocol protocol) {
        // do nothing for now
    }

    /**
     * Any non-zero offset, partial size or attach-stream mode forces a copy, so later writes can
     * use data.length. With attach-stream mode on, a protocol given and size above 0, the leading
     * stream byte is dropped. For example, data of length 10 with offset 2 and size 5 becomes a
     * new 4-byte array copied from index 3.
     */
    @Override
    public int sendData(byte[] data, int offset, int size, final SNProtocol protocol) {
        if (!isConnected() || getState() == State.DISCONNECTING)
            return 0;
        boolean attachStream = isAttachStreamProtocolEnabled() && (protocol != null) && size > 0;
        if (offset != 0 || data.length != size || attachStream) {
            // TODO: enhancement: avoid new allocation by checking preceding/trailing
            // data positions
            final int shift = attachStream ? 1 : 0;
            size -= shift;
            final byte[] msg = new byte[size];
            System.arraycopy(data, offset + shift, msg, 0, size);
            data = msg;
            offset = 0;
        }
        if (data.length > 0) {
            // The first payload byte names the upper protocol; masking with 0xFF turns byte -1
            // into id 255.
            final int upperProtoId = data[offset];
            logger.trace(String.format("PHY TX: %s - %s", getID(), ByteUtil.bytesToHex(data, offset, size)));
            if (dumpData)
                sendOutput(OutputCallable.OutputType.INFO, "Tx(" + size + ") : " + ByteUtil.bytesToHex(data, size));

            // TODO: treat other inter connections
            if (!isCustomProtocolEnabled() && getFirstUpperBind() == null)
                getUpperProtocolBind(recvBuffer[0], true);
            final SNProtocol ub = getUpperProtocolBind(upperProtoId & 0xFF, true);

            lastTxTime = System.currentTimeMillis();
            // A bound standard protocol gets the whole array, hex-encoded as text when parseHex is
            // set; that hex branch returns before the status trace. Any other case writes exactly
            // size bytes.
            if (!isCustomProtocolEnabled() && ub != null) {
                lastSendTimeStampNano = System.nanoTime();
                if (parseHex) {
                    byte[] encoded = ByteUtil.bytesToByteHexNoSpaces(data);
                    write(encoded, encoded.length);
                    return 0;
                } else {
                    write(data, data.length);
                }
            } else {
                // TODO Check Web socket stuff
                lastSendTimeStampNano = System.nanoTime();
                write(data, size);
            }
        }
        sendStatus();
        // Every path returns 0, so the value carries no byte count.
        return 0;
    }

    /**
     * Streaming counterpart of sendData: any positive size copies the selected range into a new
     * array without dropping a leading byte, and output goes through writeStreamData. It returns
     * false on every path.
     */
    @Override
    public boolean sendStreamingData(byte[] data, int offset, int size, final SNProtocol protocol) {
        if (!isConnected() || getState() == State.DISCONNECTING)
            return false;
        boolean attachStream = size > 0;
        if (offset != 0 || data.length != size || attachStream) {
            // TODO: enhancement: avoid new allocation
            final byte[] msg = new byte[size];
            System.arraycopy(data, offset, msg, 0, size);
            data = msg;
            offset = 0;
        }
        if (data.length > 0) {
            final int upperProtoId = data[offset];
            logger.trace(String.format("PHY TX: %s - %s", getID(), ByteUtil.bytesToHex(data, offset, size)));
            if (dumpData)
                sendOutput(OutputCallable.OutputType.INFO, "Tx(" + size + ") : " + ByteUtil.bytesToHex(data, size));

            if (!isCustomProtocolEnabled() && getFirstUpperBind() == null)
                getUpperProtocolBind(recvBuffer[0], true);
            final SNProtocol ub = getUpperProtocolBind(upperProtoId & 0xFF, true);
            lastTxTime = System.currentTimeMillis();
            if (!isCustomProtocolEnabled() && ub != null) {
                lastSendTimeStampNano = System.nanoTime();
                writeStreamData(data, data.length);
            } else {
                lastSendTimeStampNano = System.nanoTime();
                writeStreamData(data, size);
            }
        }
        sendStatus();
        return false;
    }

    /**
     * Schedules a SendFileRunnable to start at once on the shared executor and keeps its future so
     * disconnect can cancel it; a request made while sendingFile is set is only logged.
     */
    @Override
    public void sendFile(final File file) {
        if (!sendingFile) {
            sendFileFuture = DefaultScheduledExecutor.getExecutor().schedule(new SendFileRunnable(file, this), 0, TimeUnit.MILLISECONDS);
        } else
            logger.error("Unable to send file, another send file operation already in progress.");
    }

    private long getLastSendTimeStampNano() {
        return lastSendTimeStampNano;
    }

    private long getLastReceiveTimeStampNano() {
        return lastReceiveTimeStampNano;
    }

    /**
     * cancel(true) interrupts the transfer if it is running; clearing the field makes a repeated
     * stop do nothing.
     */
    private void stopSendFileThread() {
        if (sendFileFuture != null) {
            sendFileFuture.cancel(true);
            sendFileFuture = null;
        }
    }

    // TODO: envelope data into protocol stack
    protected void processCustomInput(final InputStream is) throws IOException {
        // Reads only what available() reports, at most 1024 bytes per event. With attach-stream
        // mode a leading 1 is prepended: 5 bytes read give a 6-byte message routed to protocol 1.
        // Without it, the message goes to getCustomProtocolID().
        if (is.available() > 0) {
            final byte[] data = new byte[1024];
            int size = 0;
            while (is.available() > 0 && size < data.length) {
                int ret = is.read(data, size, data.length - size);
                size += ret;
            }
            if (size > 0) {
                final int attachStream = isAttachStreamProtocolEnabled() ? 1 : 0;
                // TODO: enhancement: avoid new allocations with attach feature
                final byte[] msg = new byte[size + attachStream];
                System.arraycopy(data, 0, msg, attachStream, size);
                if (attachStream > 0)
                    msg[0] = 1;
                // rxCount includes the prepended marker byte.
                rxCount += msg.length;
                lastRxTime = System.currentTimeMillis();
                final SNProtocol sn = getUpperProtocolBind(attachStream > 0 ? 1 : getCustomProtocolID(), true);
                if (sn != null) {
                    logger.trace(String.format("PHY RX: %s - %s", getID(), ByteUtil.bytesToHex(msg, 0, msg.length)));
                    processReceivers(sn, msg, 0, msg.length);
                }
                if (dumpData)
                    sendOutput(OutputCallable.OutputType.INFO, "Rx(" + msg.length + ") : " + ByteUtil.bytesToHex(msg, msg.length));
            }
            sendStatus();
        }
    }

    // TODO: check if binary data can be interleaved then use sendData(buffer, sid)
    // TODO: enhance buffering limit
    private int processBinaryInput(final InputStream is) throws IOException {
        // Fills recvBuffer byte by byte until read returns -1 or the link stops being connected,
        // and returns the number of buffer bytes used, including the optional leading 1. On a
        // serial error or a full buffer it returns 0 and the chunk is discarded.
        final boolean attach = isAttachStreamProtocolEnabled();
        int bufferOffset = 0;
        if (attach)
            recvBuffer[bufferOffset++] = 1;
        // Number of bytes waiting in textBuffer for the next hex dump.
        int min = 0;
        while (isConnected() && getState() != State.DISCONNECTING) {
            final int c = is.read();
            if (c <= -1)
                break;
            if (serialError)
                return 0;
            if (dumpData) {
                // TODO: upper layers should handle hex printing ?
                textBuffer[min++] = (byte) (c & 0XFF);
                if (min >= 64) {
                    sendOutput(OutputCallable.OutputType.INFO, "Rx(" + min + ") : " + ByteUtil.bytesToHex(textBuffer, min));
                    min = 0;
                }
            }
            // Counts raw link bytes only; the attach marker is not included here.
            rxCount++;
            // TODO: replace with ring buffer or at least error handler
            if (recvsize >= recvBuffer.length || bufferOffset >= recvBuffer.length) {
                logger.error("Buffer overflow, discarding data");
                recvsize = 0;
                return 0;
            }
            recvBuffer[bufferOffset++] = (byte) (c & 0XFF);
        }
        lastRxTime = System.currentTimeMillis();
        if (dumpData && min > 0)
            sendOutput(OutputCallable.OutputType.INFO, "Rx(" + min + ") : " + ByteUtil.bytesToHex(textBuffer, min));
        return bufferOffset;
    }

    /**
     * Handles one input event: it stamps the receive time and resets heartbeatCount before
     * reading, then either hands everything to the custom path or reads and dispatches a binary
     * chunk.
     */
    protected void processInput(final InputStream is) {
        if (getState() == State.DISCONNECTING) {
            return;
        }
        lastReceiveTimeStampNano = System.nanoTime();
        heartbeatCount = 0;
        try {
            if (isCustomProtocolEnabled()) {
                processCustomInput(is);
                return;
            }
            final int count = processBinaryInput(is);
            if (count > 0) {
                logger.trace(String.format("PHY RX: %s - %s", getID(), ByteUtil.bytesToHex(recvBuffer, 0, count)));
                // A packet still being assembled by the previous protocol gets the whole chunk
                // from index 0, with no skip bytes and no protocol-id lookup.
                if (lastBinder != null && lastBinder.isPacketInProgress()) {
                    processReceivers(lastBinder, recvBuffer, 0, count);
                } else {
                    // getSkipByteCount gives the index of the byte to treat as protocol id; if it
                    // reaches count, nothing is dispatched.
                    final int offset = getSkipByteCount(recvBuffer, 0, count);
                    final int protoID = recvBuffer[offset] & 0XFF;
                    if (offset < count) {
                        final SNProtocol ub = getUpperProtocolBind(protoID, true);
                        if (ub != null) {
                            // TODO: for packet based systems, clear buffer??? But how to recover after buffer
                            // overflow if packets are not delimited
                            // problem is that we should be able to recover fast enough on invalid data
                            processReceivers(ub, recvBuffer, offset, count - offset);
                            // Remembered so the next chunks of this packet bypass id lookup while
                            // the protocol reports a packet in progress.
                            lastBinder = ub;
                        } else if (lastBinder != null) {
                            // keep feeding the last bound protocol while within the retry timeout
                            if (System.currentTimeMillis() - lastRxTime <= getRetryTimeout()) {
                                processReceivers(lastBinder, recvBuffer, offset, count - offset);
                            } else {
                                // Past the retry timeout the old binding is dropped and this chunk
                                // is not delivered.
                                lastBinder = null;
                            }
                        } else {
                            // Nothing matched the id and no previous protocol exists, so the chunk
                            // is searched for a protocol id further in.
                            final SNProtocol detectedUpperProto = processUpperProtocolBind(recvBuffer, offset, count - offset);
                            if (detectedUpperProto != null)
                                lastBinder = detectedUpperProto;
                            else {
                                // With no bindings at all, the chunk is shown as text output.
                                if (getUpperBindCount() == 0) {
                                    sendOutput(OutputCallable.OutputType.OUTPUT, ByteUtil.formatArrayWithInvalidCharacters(recvBuffer, 0, count));
                                }
                                checkUpperBindEndpoints();
                            }
                        }
                    }
                }
            }
            sendStatus();
        } catch (final IOException e) {
            logger.error(e);
        }
    }

    /**
     * Only runs when nothing is bound yet and the upper-layer filter is exactly FRAME. It scans
     * from the second byte for a byte that maps to a bound protocol. The bytes before that byte
     * are printed as text and the rest goes to that protocol. For example, an id found at i = 4
     * prints 4 leading bytes and dispatches size - 4 bytes from offset + 4.
     */
    SNProtocol processUpperProtocolBind(final byte[] buffer, final int offset, final int size) {
        final List<SNProtocol.Layer> layers = getUpperLayerFilter();
        // Protocol detection is limited to FRAME
        if (lastBinder == null && layers.size() == 1 && layers.contains(SNProtocol.Layer.FRAME)) {
            // some text before protocol header
            for (int i = 1; i < size; i++) {
                // TODO: properly handle all formats
                final int id = buffer[offset + i] & 0XFF;
                // FIXME: since we can have many protocols,
                // selection should be done based on the priority of first/last
                // byte then the packet
                // format
                final SNProtocol upperProtocol = getUpperProtocolBind(id, true);
                if (upperProtocol != null) {
                    sendOutput(OutputCallable.OutputType.OUTPUT, ByteUtil.formatArrayWithInvalidCharacters(buffer, offset, i));
                    processReceivers(upperProtocol, buffer, offset + i, size - i);
                    lastBinder = upperProtocol;
                    return upperProtocol;
                }
            }
        }
        return null;
    }

    protected abstract int close();

    protected abstract int closeOnError();

    /**
     * Emits the running byte totals as a TRACE line after sends and receives.
     */
    protected void sendStatus() {
        sendOutput(OutputCallable.OutputType.TRACE, "Rx: " + rxCount + " B, Tx: " + txCount + " B");
    }
}
