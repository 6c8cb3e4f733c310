package org.melnolin.sn.io.record;

/**
 * Base of all records: a timestamp and the number of equal samples it stands for (1 unless
 * given). Records are ordered and compared by timestamp only.
 */
public abstract class Record implements Comparable<Record> {

	private long timestamp;
	private int count;

	protected Record(long timestamp) {
		this(timestamp, 1);
	}

	protected Record(long timestamp, int count) {
		this.timestamp = timestamp;
		this.count = count;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * One more equal sample: the record moves to the timestamp of the latest one.
	 */
	public void increaseCount(long timestamp) {
		count++;
		this.timestamp = timestamp;
	}

	@Override
	public int compareTo(Record other) {
		return Long.compare(timestamp, other.timestamp);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Record))
			return false;
		return timestamp == ((Record) obj).timestamp;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(timestamp);
	}
}
