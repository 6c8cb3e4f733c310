package org.melnolin.sn.protocol.transport;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Ring buffer that stores entries at the position given by their sequence counter
 * and hands them out in sequence order.
 */
final class SequenceSortedBuffer<T> {

    private static final int DEFAULT_INTERVAL_TOLERANCE_MULTIPLIER = 4;
    private static final int OUTPUT_OVERSIZE = 16;
    private final Object syncObject = new Object();
    private final Object[] dataStore;
    private final int inputMask;
    private int inputPtr;
    private int inputCounter;

    SequenceSortedBuffer(int capacity){
        // Nonzero sizes that are not a power of 2 are rounded up so that masking can replace
        // modulo. For example, 0x3FFF becomes 16384 with mask 0x3FFF.
        if (capacity == 0 || ((capacity - 1) & capacity)!=0) { //check if this is power of 2, if not make it so
        	capacity = nextPowerOf2(capacity);
		}
        dataStore = new Object[capacity];
        inputMask = capacity - 1;
    }

    SequenceSortedBuffer(int samplesInPacket, int sampleRateInHz, int intervalMilliseconds) {
        this(samplesInPacket, sampleRateInHz, intervalMilliseconds, DEFAULT_INTERVAL_TOLERANCE_MULTIPLIER);
    }

    boolean put(@Nonnull T data, int transmitCounter) {
		// Counters that differ by the capacity share one slot.
		int index = transmitCounter & inputMask;
        synchronized (syncObject) {
       		// An occupied slot is overwritten without being counted again, and false is returned.
       		boolean isAdded = (dataStore[index] == null);
			dataStore[index] = data;
            if(isAdded) {
            	inputCounter++;    //Increment the counter
            }
            return isAdded;
        }
    }
    
    SequenceSortedBufferOutput<T> get() {
    	// Read outside the lock and used only as a size hint.
    	ArrayList<T> output = new ArrayList<>(inputCounter + OUTPUT_OVERSIZE);
		int missingPackets = 0;
        synchronized (syncObject) {
        	// Drains half the stored entries, rounded up, so entries that arrive late can still
        	// fill earlier slots. For example, 5 stored gives 3 drained and 1 stored gives 1.
        	int drainCount = getCounterWithDelay(inputCounter);  //number of packets to drain
        	// i advances only on filled slots, and empty slots passed on the way count as missing.
        	for (int i = 0; i < drainCount;) {
        		if (dataStore[inputPtr] != null) {
					i++;
        			output.add((T) dataStore[inputPtr]);
        			dataStore[inputPtr] = null; //Mark as empty
				} else {
        			missingPackets++;
				}
				//When reaching the end, restart from 0
                inputPtr = (inputPtr + 1) & inputMask;
        	}
        	inputCounter -= drainCount;
        }
		return new SequenceSortedBufferOutput<>(output, missingPackets);
    }
    
    private int getCounterWithDelay(int counter) {
		return (counter + 1) / 2;
	}

	/**
	 * For example, 100000 Hz * 100 ms / 1000 / 24 is 416 packets (integer division), times 4 gives
	 * 1664, rounded up to 2048.
	 */
	private SequenceSortedBuffer(int samplesInPacket, int sampleRateInHz, int targetBufferIntervalMilliseconds, int intervalToleranceMultiplier) {
		this(sampleRateInHz *
				targetBufferIntervalMilliseconds / 1000 / samplesInPacket * intervalToleranceMultiplier);
	}

    //Method takes an int v and returns the next power of 2 that is not smaller than v
    private int nextPowerOf2(int v) {
    	// Smears the highest set bit downward. A power of 2 returns itself, and 1664 gives 2048.
    	v = v - 1;
    	v |= v >>> 1;
    	v |= v >>> 2;
    	v |= v >>> 4;
    	v |= v >>> 8;
    	v |= v >>> 16;
    	return v + 1;
	}
}
