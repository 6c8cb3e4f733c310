package org.melnolin.utilities;

/**
 * Fixed-capacity ring buffer. Once it is full, add overwrites the oldest entry.
 */
public class FixedBuffer<T> {
	private int max_size;
	private Object[] table;
	private int size;
	public int read_count = -1;
	public int last_inx = -1;
	public int inx = 0;

	public FixedBuffer(int size) {
		max_size = size;
		table = new Object[max_size];
	}

	public void add(T o) {
		table[inx] = o;
		last_inx = inx;
		inx = (inx + 1) % table.length;
		if (size < table.length)
			size++;
		resetRead();
	}

	/**
	 * Successive calls step from the newest entry toward older ones and stay on the oldest once
	 * reached. Each add restarts from the newest, and an empty buffer returns null.
	 */
	public T getNext() {
		if (read_count < size - 1)
			read_count++;
		int inx = last_inx - read_count;
		inx = inx < 0 ? inx + table.length : inx;
		if (table[inx] != null)
			return (T) table[inx];
		else
			return null;
	}

	/**
	 * Gets a value form the buffer before the last one returned if available.
	 * 
	 * @return A previous entry in the buffer if found or just the last object if there has only been one entry.
	 */
	public T getPrevious() {
		// Steps back toward newer entries, stopping at the newest.
		if (read_count > 0)
			read_count--;
		else if (read_count < 0)
			read_count = 0;
		int inx = last_inx - read_count;
		inx = inx < 0 ? inx + table.length : inx;
		if (table[inx] != null)
			return (T) table[inx];
		else
			return null;
	}

	public void resetRead() {
		read_count = -1;
	}

	public void clear() {
		for (int i = 0; i < table.length; i++)
			table[i] = null;
		inx = 0;
		size = 0;
		read_count = -1;
		last_inx = -1;
	}

	public int size() {
		return size;
	}

}
