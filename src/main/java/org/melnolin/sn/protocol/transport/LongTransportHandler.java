/*
 * Frames upper-layer payloads with a four-byte header carrying the protocol ID, the channel and a
 * 14-bit sequence counter, then passes them to the first lower bind. Incoming frames are not
 * delivered at once. receiveData parks each one in a per-channel SequenceSortedBufferHolder keyed
 * by its counter. A fixed-rate task started in onLowerBind drains that holder, and processPacket
 * strips the header and routes the payload to the upper bind chosen by channel and inner protocol
 * ID. onLowerBind must run first, because the holder reference is null until then and an earlier
 * frame only produces a logged warning.
 */
package org.melnolin.sn.protocol.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class LongTransportHandler extends SNTransportProtocol {

	public static final int ID = 125;
	/**
	 * Serves both as the drain period and as the interval passed to the holder.
	 */
	private static final int REQUEST_LONG_FORMAT_PACKETS_INTERVAL_MS = 100;
	/**
	 * Keeps the sequence counter within 0..16383, the 14 bits the header has room for.
	 */
	private static final int COUNTER_MASK = 0x3FFF;
	private static final Logger logger = LogManager.getLogger(LongTransportHandler.class);
	private static final int SAMPLES_IN_LONG_FORMAT_PACKET = 24;
	
	/**
	 * transmitCount is the counter written into the next outgoing header.
	 */
	private int transmitCount = 0, streamTransmitCount = 0;
	/**
	 * Atomic so the drain task, running on the executor thread, sees the holder that onLowerBind
	 * installs.
	 */
	private AtomicReference<SequenceSortedBufferHolder> longProtocolChannelBuffers = new AtomicReference<>();
	private ScheduledFuture<?> drainFuture;

	@Override
	public int sendData(@Nonnull byte[] data, int offset, int length, @Nonnull SNProtocol upperProtocol) {
		Objects.requireNonNull(upperProtocol, "SNProtocol reference must not be null");
		int channel = upperProtocol.getChannel();
		if (channel >= 0) {
			SNProtocol lowerProtocol = getFirstLowerBind();
			if (lowerProtocol != null) {
				/*
					Long transport header:
					--------------------------------
					[       1       |    1    |     2     |   ...   ]
					[ PROTOCOL  ID  | channel | txCounter | payload ]
					--------------------------------
					txCounter is 14 bit, little endian
				 */
				
				byte[] newFrame = new byte[length + 4];
				// For example, counter 0x1234 is written as byte 0x34 followed by byte 0x12.
				int counter = transmitCount, frameIndex=0;

				newFrame[frameIndex++] = (byte)ID;
				newFrame[frameIndex++] = (byte)(channel & 0xFF);
				newFrame[frameIndex++] = (byte)(counter & 0x00FF);
				// Only the low 6 bits of the second byte are used, so the value decodes back
				// within COUNTER_MASK.
				newFrame[frameIndex++] = (byte)((counter & 0x3F00) >> 8 );

				//Copy the data
				System.arraycopy(data, offset, newFrame, frameIndex, length);

				//Send the data
				lowerProtocol.sendData(newFrame, 0, newFrame.length, this);
				txCount++;

				//increment transmitCount
				transmitCount = (transmitCount + 1) & COUNTER_MASK;
				return 0;
			}
		}
		// Reached when the upper protocol has a negative channel or no lower bind exists.
		txErrorCount++;
		return -1;
	}

	@Override
	public int receiveData(byte[] data, int offset, int length, SNProtocol origin) {
		ByteBuffer inputBuffer = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN);

		try {
			if (inputBuffer.get() == ID) {
				int channel = inputBuffer.get() & 0xFF;
				// The mask drops the two spare high bits of the little-endian short, so 0x1234
				// gives 4660.
				int txCounter = inputBuffer.getShort() & COUNTER_MASK;
				// The whole frame, header included, is stored; processPacket removes the header
				// after reordering.
				longProtocolChannelBuffers.get().put(channel, txCounter, data, offset, length);
			}
		} catch (Exception e){
			// Any failure, such as a frame too short to read the header, is logged and the frame
			// discarded; the method still returns 0.
			logger.warn(e);
		}
		return 0;
	}

	@Override
	public int getRetryTimeout() {
		SNProtocol lowerProtocol = getFirstLowerBind();
		// The lower layer's timeout is scaled by the number of channels sharing it, so three upper
		// binds over a 50 ms link give 150.
		if (lowerProtocol != null) return  lowerProtocol.getRetryTimeout() * getUpperBindCount();
		else return 1;
	}

	@Override
	public void onLowerBind(SNProtocol lowerProtocol) {
		Objects.requireNonNull(lowerProtocol, "SNProtocol instance must not be null");
		setIdentifiers("LongTransport", lowerProtocol.getPreset());
		// A new holder discards any frames the previous one had not yet drained and restarts its
		// dropped count.
		longProtocolChannelBuffers.set(new SequenceSortedBufferHolder(SAMPLES_IN_LONG_FORMAT_PACKET, 100000, REQUEST_LONG_FORMAT_PACKETS_INTERVAL_MS));

		//Periodically drain the sorted buffers and pass the packets upwards in sequence order
		if (drainFuture != null) drainFuture.cancel(false);
		// Starts immediately and repeats every 100 ms.
		drainFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
			SequenceSortedBufferHolder bufferHolder = longProtocolChannelBuffers.get();
			if (bufferHolder != null) {
				bufferHolder.drain(p -> processPacket(p, 0, p.length));
				// Copies the holder's cumulative count rather than adding to it.
				rx_dropped_count = bufferHolder.getDroppedCount();
			}
		}, 0, REQUEST_LONG_FORMAT_PACKETS_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onRelease(SNProtocol lowerProtocol) {
		// Resets only once no lower bind remains.
		if(getFirstLowerBind() == null) {
			resetParameters(false);
			drainFuture.cancel(true);
		}
	}

	private void processPacket(byte[] packet, int offset, int length) {
		// Requiring more than 4 bytes guarantees at least one byte after the header.
		if (packet == null || offset < 0 || length <= 4 || packet.length - offset < length) {
			rxErrorCount++;
			return;
		}
		// Byte 1 of the stored frame is the channel written by the sender.
		int channelId = packet[offset + 1] & 0xFF;
		offset += 4;
		length -= 4;
		int skipLength = getSkipByteCount(packet, offset, length);
		// The skip must leave at least one byte, which is read below as the inner protocol ID.
		if (skipLength < 0 || skipLength >= length) {
			rxErrorCount++;
			return;
		}
		offset += skipLength;
		// The first byte after the skipped bytes selects the upper protocol for this channel.
		SNProtocol upperLink = getUpperProtocolBind(packet[offset] & 0xFF, channelId, true);
		if (upperLink != null) {
			byte[] payload = new byte[length - skipLength];
			System.arraycopy(packet, offset, payload, 0, payload.length);
			upperLink.receiveData(payload, 0 , payload.length, this);
			rxCount++;
		} else {
			rxErrorCount++;
		}
	}

	@Override
	public void resetParameters(boolean isUpperLink) {
		// Outgoing sequence numbering restarts at 0 after a reset.
		transmitCount = 0;
		super.resetParameters(isUpperLink);
	}

	@Override
	public int getOverheadSize() {
		return  4;
	}

	//Check if the protocol is a valid ID
	@Override
	public boolean isValidProtocolID(int id) {
		return (id == ID) ? true : false;
	}
}
