package org.melnolin.sn.io.record;

/**
 * A message record found by the average search; points to the record in the middle of its
 * average window, or null for that record itself.
 */
class ReferenceRecord extends MessageRecord {

	private ReferenceRecord reference = null;

	ReferenceRecord(int msg, byte[] value, byte valueLength, long timestamp, int count) {
		super(msg, value, valueLength, timestamp, count);
	}

	ReferenceRecord getReference() {
		return reference;
	}

	void setReference(ReferenceRecord reference) {
		this.reference = reference;
	}

}
