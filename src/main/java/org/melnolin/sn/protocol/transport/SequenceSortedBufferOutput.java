package org.melnolin.sn.protocol.transport;

import java.util.List;

/**
 * Entries drained from a SequenceSortedBuffer in sequence order, and the number of empty slots
 * passed on the way.
 */
final class SequenceSortedBufferOutput<T> {

    private final List<T> packets;
    private final int droppedPackets;

    SequenceSortedBufferOutput(List<T> packets, int droppedPackets) {
        this.packets = packets;
        this.droppedPackets = droppedPackets;
    }

    List<T> getPackets() {
        return packets;
    }

    int getDroppedPackets() {
        return droppedPackets;
    }
}
