/*
 * Frames outgoing packets with a one-byte header carrying the length and a trailing CRC-8 or zero
 * byte, and rebuilds frames from incoming byte chunks. Incoming bytes collect in receiveBuffer,
 * and receive scans them for header bytes, passing every other byte to output as text. Once a
 * frame is fully buffered, processFrame checks its last byte and hands the payload to the upper
 * protocol chosen by the ID byte after any skip bytes. After a check error, the next good frame is
 * held in pendingBuffer and released with the following good frame or by a timer after
 * PENDING_TIMEOUT ms.
 */
package org.melnolin.sn.protocol.frame;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class CompactFrameHandler extends SNFrameProtocol
{
    private static final Logger logger = LogManager.getLogger(CompactFrameHandler.class);

    /**
     * In the header range 0x80 to 0xBF bit 6 is clear, so the low six bits carry the length.
     */
    public final static int ID_LIMIT_LOW = 0x80;
    public static final int ID_LIMIT_HIGH = 0xbf;
    /**
     * Milliseconds without a valid frame before a held frame is released; the timer checks at half
     * this period.
     */
    public static final int PENDING_TIMEOUT = 100;

    private final byte[] receiveBuffer = new byte[8192];
    private final byte[] textBuffer = new byte[8192];
    /**
     * Holds one frame that arrived right after a check error until processFrame or
     * checkPendingFrame delivers it.
     */
    private final byte[] pendingBuffer = new byte[1024];
    private int pendingLength = 0;
    private boolean errorMode = false;
    private int textLength = 0;
    private int frameTimeout = 1000;

    private int receiveSize = 0;
    private int readInx = 0;
    /**
     * Index of the current frame's header in receiveBuffer, or -1 when no frame is in progress.
     */
    private int frameStart = -1;
    /**
     * Bytes after the header up to and including the check byte: the length field plus two.
     */
    private int expectedLength = 0;
    private long lastReceivedFrame = 0;
    private long lastStartedFrame = 0;
    private final CRCHandler crcHandler = CRCHandler.getInstance();
    private ScheduledFuture<?> scheduledFuture;

    public CompactFrameHandler ()
    {
        super();
        // First check after 100 ms, then every 50 ms until onRelease cancels it.
        scheduledFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(this::checkPendingFrame, PENDING_TIMEOUT, PENDING_TIMEOUT / 2, TimeUnit.MILLISECONDS);
    }

    private synchronized void checkPendingFrame ()
    {
        // Fires only after PENDING_TIMEOUT ms with no valid frame; if no upper protocol matches
        // the held ID byte, the frame stays held.
        if (System.currentTimeMillis() - lastReceivedFrame >= PENDING_TIMEOUT && pendingLength > 0)
        {
            final SNProtocol upperProtocolBind = getUpperProtocolBind(pendingBuffer[0] & 0xFF, true);
            if (upperProtocolBind != null)
            {
                processReceivers(upperProtocolBind, pendingBuffer, 0, pendingLength);
                pendingLength = 0;
            }
        }
    }

    @Override
    public int getMaxTxSize ()
    {
        final SNProtocol lowerBind = getFirstLowerBind();
        if (lowerBind != null)
        {
            final int maxTxSize = lowerBind.getMaxTxSize();
            // The six-bit length field allows at most 64 payload bytes per frame.
            if (maxTxSize > 64) return 64;
            return maxTxSize;

        }
        return 64;
    }

    @Override
    public int sendData (@Nonnull byte[] packet, int offset, int packetLength, SNProtocol sendingProtocol)
    {
        Objects.requireNonNull(packet);
        final SNProtocol lowerBind = getFirstLowerBind();
        if (lowerBind != null)
        {
            // One header byte, the packet and one check byte; without CRC the last byte stays
            // zero, which the receiver requires.
            byte[] payload = new byte[packetLength + getOverheadSize()];
            // The length field is packetLength - 1, so a 5-byte packet gives header 0x84 and a
            // 7-byte frame.
            payload[0] = (byte) ((packetLength - getOverheadSize() + 1 | ID_LIMIT_LOW) & 0xFF);
            System.arraycopy(packet, offset, payload, 1, packetLength);
            if (checkCRC)
            {
                // The CRC covers the header and the packet, everything except the check byte.
                byte crc = crcHandler.checksum(payload, 0, payload.length - 1);
                payload[payload.length - 1] = crc;
            }

            if (dumpSNP)
            {
                sendOutput(OutputCallable.OutputType.INFO, "\nSNP Tx(" + payload.length + "): " + ByteUtil.bytesToHex(payload));
            }
            txCount++;
            int error = lowerBind.sendData(payload, 0, payload.length, this);
            if (error != 0)
                txErrorCount++;
            return error;
        }
        txErrorCount++;
        return -1;
    }

    @Override
    public int receiveData (byte[] packet, int offset, int length, SNProtocol callingProtocol)
    {
        try
        {
            logger.trace("F_RAW Rx: " + ByteUtil.bytesToHex(packet, offset, length));
            // A partial frame older than frameTimeout counts as an error, and all buffered bytes
            // are dropped.
            if (frameTimeout > 0 && frameStart >= 0 && System.currentTimeMillis() - lastStartedFrame > frameTimeout)
            {
                rxErrorCount++;
                resetParameters(false);
            }

            // Discards already scanned bytes by shifting the unread ones to the front. While a
            // frame is in progress readInx equals frameStart, so the frame then starts at 0 and
            // its timer restarts.
            if (receiveSize + length >= receiveBuffer.length)
            {
                receiveSize -= readInx;
                System.arraycopy(receiveBuffer, readInx, receiveBuffer, 0, receiveSize);
                readInx = 0;
                if (frameStart >= 0)
                {
                    frameStart = 0;
                    lastStartedFrame = System.currentTimeMillis();
                }
            }
            System.arraycopy(packet, offset, receiveBuffer, receiveSize, length);
            receiveSize += length;
            return receive();
        }
        catch (Exception e)
        {
            // Any exception, such as a chunk that still does not fit after compaction, is logged
            // and reported as -1.
            logger.error(e);
        }
        return -1;
    }

    @Override
    public int getRetryTimeout ()
    {
        SNProtocol lowerBind = getFirstLowerBind();
        if (lowerBind != null)
        {
            return lowerBind.getRetryTimeout();
        }
        return 1000;
    }

    @Override
    public void onLowerBind (SNProtocol lowerProtocol)
    {
        flushTextBuffer();
        if (lowerProtocol != null)
        {
            setIdentifiers("Frame", lowerProtocol.getPreset());
            final SerialDriverSettings sd = preferencesHandler.getCommunicationPreset(lowerProtocol.getPreset());
            setCheckCRC(preferencesHandler.getCRCMode(lowerProtocol.getPreset()));
            setDumpFrame(preferencesHandler.getDumpSNPmode(lowerProtocol.getPreset()));
            if (sd != null)
            {
                // A zero or negative setting falls back to one second.
                frameTimeout = sd.frameTimeout > 0 ? sd.frameTimeout : 1000;
            }
        }
    }

    @Override
    public void onRelease (SNProtocol newUpperProtocol)
    {
        // The timer is stopped only once no lower binding remains.
        if (getFirstLowerBind() == null && scheduledFuture != null)
        {
            try
            {
                scheduledFuture.cancel(true);
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            scheduledFuture = null;
        }
    }

    @Override
    protected List<Layer> getUpperLayerFilter ()
    {
        return Arrays.asList(Layer.MESSAGE, Layer.TRANSPORT, Layer.CUSTOM);
    }

    @Override
    public void resetParameters (boolean resetAll)
    {
        logger.debug("Frame parameter reset ");
        receiveSize = 0;
        readInx = 0;
        frameStart = -1;
        lastStartedFrame = 0;
        expectedLength = 0;
        flushTextBuffer();
        // Restarting this clock gives a held frame a full timeout before the timer releases it.
        lastReceivedFrame = System.currentTimeMillis();

        super.resetParameters(resetAll);
    }

    @Override
    public boolean isPacketInProgress ()
    {
        return frameStart >= 0;
    }

    /**
     * Repeats until no complete frame remains: it scans for a header while sending other bytes out
     * as text, then hands each fully buffered frame to processFrame; it always returns 0.
     */
    private int receive ()
    {
        boolean received = true;
        while (received)
        {
            if (frameStart < 0)
            {
                for (int i = readInx; i < receiveSize; i++)
                {
                    int h = receiveBuffer[i] & 0xFF;
                    if ((h & 0xFF) >= ID_LIMIT_LOW && (h & 0xFF) <= ID_LIMIT_HIGH)
                    {
                        frameStart = i;
                        lastStartedFrame = System.currentTimeMillis();
                        // Because bit 6 is clear, masking with 0x7f gives the same six-bit length;
                        // 0x84 gives 4 + 2 = 6.
                        expectedLength = (h & 0x7f) + getOverheadSize();
                        break;
                    }
                    else
                    {
                        textLength = putText((char) h, textLength);
                    }
                    // Not reached for a header byte, so readInx stays equal to frameStart.
                    readInx = i + 1;
                }
            }
            flushTextBuffer();
            received = false;
            // The frame is complete once its check byte at frameStart + expectedLength is
            // buffered; for header 0x84 that is seven bytes from frameStart.
            if (frameStart >= 0 && receiveSize > frameStart + expectedLength)
            {
                received = true;
                boolean valid = processFrame();
                // A valid frame moves reading past its check byte, while an invalid one skips only
                // its header byte, so the scan can resync inside it.
                readInx = valid ? frameStart + expectedLength : readInx;
                readInx++;
                if (valid)
                {
                    lastReceivedFrame = System.currentTimeMillis();
                }
                frameStart = -1;
                lastStartedFrame = 0;
            }
        }
        return 0;
    }

    /**
     * Returns false on a bad check byte or an unknown upper ID. Otherwise it returns true and
     * delivers the bytes from the ID byte, found after getSkipByteCount skip bytes, to the end of
     * the frame.
     */
    private synchronized boolean processFrame ()
    {
        int h = receiveBuffer[frameStart] & 0xFF;
        int length = (h & 0x3F);
        int frameLength = length + 1;
        int upperBindIndexOffset = getSkipByteCount(receiveBuffer, frameStart + 1, frameLength);
        int upperBindId = receiveBuffer[frameStart + 1 + upperBindIndexOffset] & 0xFF;
        if ((h & 0xFF) >= ID_LIMIT_LOW && isValidUpperBindID(upperBindId))
        {
            if (dumpSNP)
            {
                sendOutput(OutputCallable.OutputType.INFO, "\nSNP Rx(" + (frameLength + getOverheadSize()) + "): " + ByteUtil.bytesToHex(receiveBuffer, frameStart, frameLength + getOverheadSize()));
            }
            logger.trace("FRAME Rx: " + ByteUtil.bytesToHex(receiveBuffer, frameStart, frameLength + getOverheadSize()));
            if (frameLength > 0)
            {
                if (checkCRC)
                {
                    // The range stops before the check byte, matching sendData.
                    byte cs = crcHandler.checksum(receiveBuffer, frameStart, frameStart + frameLength + 1);
                    if (cs != receiveBuffer[frameStart + frameLength + 1])
                    {
                        logger.trace("Frame error: CRC error");
                        rxErrorCount++;
                        // Tells the next good frame to wait in pendingBuffer; any frame already
                        // held is dropped.
                        errorMode = true;
                        pendingLength = 0;

                        checkUpperBindEndpoints();
                        logger.trace("CRC E Rx: " + ByteUtil.bytesToHex(receiveBuffer, frameStart, frameLength + getOverheadSize()));
                        return false;
                    }
                }
                else
                {
                    // Without CRC checking, the trailing byte must be zero, as sendData writes it.
                    if (receiveBuffer[frameStart + frameLength + 1] != 0)
                    {
                        logger.warn("Frame error");
                        rxErrorCount++;
                        errorMode = true;
                        pendingLength = 0;

                        return false;
                    }
                }
                rxCount++;

                final SNProtocol upperProtocolBind = getUpperProtocolBind(upperBindId, true);
                if (upperProtocolBind != null)
                {
                    if (errorMode)
                    {
                        System.arraycopy(receiveBuffer, frameStart + 1 + upperBindIndexOffset, pendingBuffer, 0, frameLength - upperBindIndexOffset);
                        pendingLength = frameLength - upperBindIndexOffset;
                        errorMode = false;
                    }
                    else
                    {
                        // A held frame is delivered before the current one, keeping arrival order.
                        if (pendingLength > 0)
                        {
                            processReceivers(upperProtocolBind, pendingBuffer, 0, pendingLength);
                            pendingLength = 0;
                        }
                        processReceivers(upperProtocolBind, receiveBuffer, frameStart + 1 + upperBindIndexOffset, frameLength - upperBindIndexOffset);

                    }
                }
                return true;
            }
        }
        return false;
    }

    private int putText (char h, int textIndex)
    {
        textBuffer[textIndex] = (byte) (h & 0xFF);
        return textIndex + 1;
    }

    /**
     * Passes collected non-frame bytes to output and empties the buffer.
     */
    private void flushTextBuffer ()
    {
        if (textLength > 0)
        {
            sendOutput(textBuffer, 0, textLength);
        }
        textLength = 0;
    }

    @Override
    public int getOverheadSize ()
    {
        // One header byte plus one trailing check byte.
        return 2;
    }

    @Override
    public boolean isValidProtocolID (int protocolID)
    {
        return protocolID > ID_LIMIT_LOW && protocolID <= ID_LIMIT_HIGH;
    }

}
