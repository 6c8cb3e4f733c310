/*
 * Wraps outgoing payloads in short frames and splits incoming bytes back into them. Each frame is
 * one header byte in the range 0xC0 to 0xFF, whose low six bits hold the payload length minus one,
 * followed by the payload. sendData builds this header and passes the frame to the first lower
 * bind. receiveData walks a buffer frame by frame and hands each payload to the upper protocol
 * named by its first byte. Stray non-frame bytes are collected as text and flushed through
 * sendOutput after each buffer.
 */
package org.melnolin.sn.protocol.frame;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.OutputCallable;

public class ShortFrameHandler extends SNFrameProtocol {
	
	private static final Logger logger = LogManager.getLogger(ShortFrameHandler.class);

	private int textLength = 0;
	private final byte[] textBuffer = new byte[256];

	public static final int ID_LIMIT_HIGH = 0xFF;
	public static final int ID_LIMIT_LOW = 0xC0;
	
	@Override
	public int getMaxTxSize() {
		// Payloads are capped at 64 bytes because the header's six length bits hold at most 0x3F,
		// meaning 64 bytes; a smaller lower-layer limit wins.
		int size = 64;
		SNProtocol lower = getFirstLowerBind();
		if (lower != null) {
			size = lower.getMaxTxSize();
			if (size > 64)
				size = 64;
		}
		return size;
	}

	@Override
	public int getOverheadSize() {
		return 1;
	}

	@Override
	public int sendData(@Nonnull byte[] data, int offset, int length, SNProtocol caller) {

		int error = -1;

		Objects.requireNonNull(data);
		SNProtocol lower = getFirstLowerBind();

		if (lower != null) {

			byte[] snpFrame = new byte[length + 1];

			// For example a 10-byte payload gives 0xC0 | 9 = 0xC9.
			snpFrame[0] = (byte)((ID_LIMIT_LOW | (length - 1)) & 0xff);
			System.arraycopy(data, offset, snpFrame, 1, length);

			if (dumpSNP)
				sendOutput(OutputCallable.OutputType.INFO, "\nSNP Tx(" + snpFrame.length + "): " + ByteUtil.bytesToHex(snpFrame));

			txCount++;

			// The lower layer's return value is passed back to the caller. A missing lower bind yields -1.
			error = lower.sendData(snpFrame, 0, snpFrame.length, this);
			if (error != 0)
				txErrorCount++;

		}
		else
			txErrorCount++;

		return error;

	}

	@Override
	public boolean isValidProtocolID(int id) {
		return id >= ID_LIMIT_LOW && id <= ID_LIMIT_HIGH;
	}

	@Override
	public int receiveData(byte[] data, int offset, int length, SNProtocol from) {

		int error = 0;
		
		if (logger.isTraceEnabled())
			logger.trace("ShortFrame Rx: " + ByteUtil.bytesToHex(data, offset, length));

		// the packet must start with a valid short frame byte
		int bytesRead = offset;
		int endRead = offset + length;

		while (bytesRead < endRead) {

			int first = data[bytesRead] & 0xFF;

			// Zero bytes between frames are skipped without being collected as text.
			if (first == 0) {
				bytesRead++;
				continue;
			}
			
			// Bytes below 0xC0 are not frame headers; they are kept as text and passed on through
			// sendOutput when the buffer is flushed.
			if (!isValidProtocolID(first)) {
				putText(data[bytesRead]);
				logger.debug("Invalid short frame layer id: {}", first);
				bytesRead++;
				continue;
			}

			// Header 0xC9 gives 0x09 + 1 = 10 payload bytes.
			int protocolSize = (first & 0x3F) + 1;

			// if there's not enough left in the buffer for the header byte + payload:
			if (bytesRead + protocolSize + 1  > endRead) {
				logger.warn("Insufficient frame data: " + length);
				break;
			}

			rxCount++;
			
			bytesRead++;
			int skip = getSkipByteCount(data, bytesRead, protocolSize);
			bytesRead += skip;

			// get the next layer identity
			first = data[bytesRead] & 0xff;
			SNProtocol upper = getUpperProtocolBind(first, true);

			if (dumpSNP)
				sendOutput(OutputCallable.OutputType.INFO, "\nSNP Rx(" + (protocolSize - skip) + "): " + ByteUtil.bytesToHex(data, bytesRead, protocolSize - skip));

			// Frames whose first byte matches no upper bind are counted but dropped; the position
			// still advances past them.
			if (upper != null)
				processReceivers(upper, data, bytesRead, protocolSize - skip);

			// advance position
			bytesRead += protocolSize - skip;
			
		}

		flushTextBuffer();
		return error;

	}

	@Override
	public int getRetryTimeout() {
		int retry = 1000;	// DEFAULT RETRY
		SNProtocol lower = getFirstLowerBind();
		if (lower != null)
			retry = lower.getRetryTimeout();
		return retry;
	}

	@Override
	public void onLowerBind(SNProtocol lower) {
		if (lower != null) {
			setIdentifiers("SFrame", lower.getPreset());
			setDumpFrame(preferencesHandler.getDumpSNPmode(lower.getPreset()));
		}
	}

	@Override
	public void onRelease(SNProtocol lower) {}

	@Override
	protected List<Layer> getUpperLayerFilter() {
		return Arrays.asList(Layer.MESSAGE, Layer.TRANSPORT, Layer.CUSTOM);
	}

	@Override
	public void resetParameters(boolean clear) {
		flushTextBuffer();
		super.resetParameters(clear);
	}

	/**
	 * Flushes once all 256 slots are used, so long runs of text are emitted in 256-byte pieces.
	 */
	private void putText(byte b) {
		if (textLength >= textBuffer.length)
			flushTextBuffer();
		textBuffer[textLength] = b;
		textLength++;
	}

	private void flushTextBuffer () {
		if (textLength > 0)
			sendOutput(textBuffer, 0, textLength);
		textLength = 0;
	}

}
