/*
 * Keeps a bounded, thread-safe first-in-first-out buffer of messages in a fixed ring of Message
 * slots, all created up front. put copies the given fields into the slot at currentIndex instead
 * of storing the caller's object. Once the buffer is full, each put overwrites the oldest entry by
 * also advancing startIndex. remove hands back the slot object itself, so its contents change once
 * later puts wrap round to that slot.
 */
package org.melnolin.sn.protocol.message;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class MessageFifo {
	private final Message[] storage;
	private final int maximumSize;
	private int currentSize;
	private int currentIndex;
	private int startIndex;

	public MessageFifo(int maximumSize) {
		this.maximumSize = maximumSize;
		storage = new Message[this.maximumSize];

		for (int i = 0; i < maximumSize; i++)
			storage[i] = new Message(0, null, null, MessageFlags.MID_NORMAL);
	}

	public synchronized int size() {
		return currentSize;
	}

	public synchronized void clear() {
		currentSize = currentIndex = startIndex = 0;
	}

	public int getMaximumSize() {
		return maximumSize;
	}

	public synchronized boolean isFull() {
		return currentSize == maximumSize;
	}

	public synchronized Message remove() {
		Message retval = null;

		if (currentSize > 0) {
			retval = storage[startIndex];

			startIndex = (startIndex + 1) % maximumSize;
			currentSize--;
		}

		return retval;
	}

	public synchronized void put(@Nonnull Message message) {
		Objects.requireNonNull(message);
		put(message.getNumber(), message.getDescription(), message.getArgs(), message.getFlags(), message.getStatus());
	}

	public synchronized void put(int number, byte[] description, byte[] args, MessageFlags flags, MessageStatus status) {
		final long now = System.currentTimeMillis();

		storage[currentIndex].setNumber(number, now);
		storage[currentIndex].setDescription(description, now);
		storage[currentIndex].setArgs(args, now);
		storage[currentIndex].setFlags(flags, null);
		storage[currentIndex].setStatus(status);

		currentIndex = (currentIndex + 1) % maximumSize;

		// With maximumSize 3 and three entries, a fourth put writes slot 0 and moves startIndex
		// from 0 to 1, so size stays 3.
		if (currentSize >= maximumSize)
			startIndex = (startIndex + 1) % maximumSize;
		else
			currentSize++;
	}
}
