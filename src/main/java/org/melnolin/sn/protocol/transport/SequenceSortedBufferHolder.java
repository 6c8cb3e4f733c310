/*
 * Keeps one SequenceSortedBuffer per channel, created on first use, so frames from up to 256
 * channels are reordered independently by their transmit counter. put copies each frame before
 * storing it, so the caller may reuse its array. drain walks the channels in ascending order,
 * passes on what each buffer releases and adds up the gaps it reports as dropped packets.
 */
package org.melnolin.sn.protocol.transport;

import java.util.Arrays;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class SequenceSortedBufferHolder {
    private static final Logger logger = LogManager.getLogger(SequenceSortedBufferHolder.class);
    /**
     * One slot per possible value of an unsigned byte channel ID.
     */
    private static final int MAXIMUM_CHANNEL_COUNT = 256;
    /**
     * Guards only the channels array; each buffer has its own lock.
     */
    private final Object syncObject = new Object();
    private final Object[] channels = new Object[MAXIMUM_CHANNEL_COUNT];
    private long droppedPackets = 0;
    private final int samplesInPacket;
    private final int samplingRate;
    private final int intervalMs;
    
    SequenceSortedBufferHolder(int samplesInPacket, int sampleRateInHz, int intervalMs) {
        this.samplesInPacket = samplesInPacket;
        this.samplingRate = sampleRateInHz;
        this.intervalMs = intervalMs;
    }

    void put(int channelId, int transmitCounter, byte[] data, int offset, int length) {
        SequenceSortedBuffer bufferHolder;
        synchronized (syncObject) {
            bufferHolder = (SequenceSortedBuffer<Object>) channels[channelId];
            if (bufferHolder == null) {
                // 0x3FFF is not a power of two, so the buffer rounds it up to 16384 with mask
                // 0x3FFF, giving one slot per counter value.
                channels[channelId] = bufferHolder = new SequenceSortedBuffer<>(0x3FFF); // 14 bit transmit counter range
            }
        }
        // False means the slot was still occupied; the new frame replaces the old one and only a
        // warning is logged.
        if (!bufferHolder.put(Arrays.copyOfRange(data, offset, length + offset), transmitCounter)) {
            logger.warn("unable to put packet in buffer,  channel: {}, seq: {}", channelId, transmitCounter);
        }
    }
    
    void drain(Consumer<byte[]> consumer) {
        for (int channelId = 0; channelId < MAXIMUM_CHANNEL_COUNT; channelId++) {
            SequenceSortedBuffer<byte[]> bufferHolder;
            synchronized (syncObject) {
                bufferHolder = (SequenceSortedBuffer<byte[]>) channels[channelId];
            }
            if (bufferHolder != null) {
				// Each call releases about half of the stored frames, counting empty slots passed
				// over as missing.
				SequenceSortedBufferOutput sequenceSortedBufferOutput = bufferHolder.get();
				if (sequenceSortedBufferOutput.getDroppedPackets() != 0) {
					int missingPackets = sequenceSortedBufferOutput.getDroppedPackets();
					// Cumulative across all channels since this holder was created.
					droppedPackets += missingPackets;
					logger.warn("{} input packets dropped for channel {}", missingPackets, channelId);
				}
				sequenceSortedBufferOutput.getPackets().forEach(consumer);
            }
        }
    }

	long getDroppedCount() {
		return droppedPackets;
	}
}
