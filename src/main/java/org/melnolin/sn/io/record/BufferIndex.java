package org.melnolin.sn.io.record;

/**
 * Byte position in a record buffer, handed to and updated by the searches.
 */
class BufferIndex {
	private long index;

	BufferIndex(long index) {
		this.index = index;
	}

	long getIndex() {
		return index;
	}

	void setIndex(long index) {
		this.index = index;
	}
}
