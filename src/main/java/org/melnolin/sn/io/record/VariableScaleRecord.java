/*
 * Extends VariableRecord with a scale timestamp, starting at 0, and a next record count, starting
 * at 1. Both are package-private and set only by callers. equals and hashCode simply defer to the
 * parent.
 */
package org.melnolin.sn.io.record;

import org.melnolin.sn.protocol.SNTreeNode;

final class VariableScaleRecord extends VariableRecord {
	private long scaleTimestamp = 0;
	private int nextRecCount = 1;

	VariableScaleRecord(String parameter, SNTreeNode value, long receiveTime, int recCount) {
		super(parameter, value, receiveTime, recCount);
	}

	long getScaleTimestamp() {
		return scaleTimestamp;
	}

	int getNextRecCount() {
		return nextRecCount;
	}

	void setNextRecCount(int nextCount) {
		nextRecCount = nextCount;
	}

	void setScaleTimestamp(long receiveTime) {
		scaleTimestamp = receiveTime;
	}
	
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
