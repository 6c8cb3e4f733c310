/*
 * Base message layer above the SNProtocol transport that sends outbound messages one at a time,
 * with retries. pendingMessages holds queued messages, messageInProgress holds the one awaiting an
 * answer, and errorMessages can be searched after a failure. A task started in the constructor
 * runs every 100 ms. It resends the in-progress message once its last send is older than the retry
 * timeout, discards it after its maximum number of tries, and otherwise sends the head of the
 * queue. Bind and release events reach the static listener list on the shared executor.
 */
package org.melnolin.sn.protocol.message;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public abstract class SNMessageProtocol extends SNProtocol implements MessageCallable {

	private static final int DEFAULT_RETRY_COUNT = 10;
	private static final int DEFAULT_TIMEOUT = 1000;
	/**
	 * Shared by every protocol instance. The copy-on-write list lets notify tasks iterate while
	 * adds happen, and the synchronized block makes contains-then-add one step, so each listener
	 * is added only once.
	 */
	private static final List<MessageProtocolListener> listeners = new CopyOnWriteArrayList<>();
	public static final String MESSAGE_LAYER_RETRY_COUNT = "message_layer_retry_count";
	public static final String MESSAGE_LAYER_TIMEOUT = "message_layer_timeout";
	protected static final String TAG = "MessageProtocol";
	public static final int MAXIMUM_PENDING_MESSAGE_COUNT = 1;

	public static void addMessageProtocolListener(MessageProtocolListener messageProtocolListener) {
		synchronized (listeners) {
			if (messageProtocolListener != null && !listeners.contains(messageProtocolListener))
				listeners.add(messageProtocolListener);
		}
	}

	/**
	 * Static and null until registerDeviceManager gets a non-null value; formatStatusNode
	 * dereferences it for each device.
	 */
	protected static DeviceManager deviceManager;

	public static void registerDeviceManager(DeviceManager dm) {
		if (dm != null)
			deviceManager = dm;
	}

	@Nonnull
	public static DeviceManager getDeviceManager() {
		return deviceManager;
	}

	protected boolean processing;
	protected boolean retrying;

	/**
	 * The synchronized wrappers make each single call atomic; getMessage also holds the list's
	 * monitor while it loops.
	 */
	protected final List<Message> pendingMessages = Collections.synchronizedList(new ArrayList<>()); // used for synchronization
	protected final List<Message> errorMessages = Collections.synchronizedList(new ArrayList<>()); // used for synchronization

	/**
	 * NullLock's lock and unlock do nothing, so the stateLock sections exclude no other thread.
	 */
	protected final Lock stateLock = new NullLock();
	private final Logger logger = LogManager.getLogger(SNMessageProtocol.class);

	@Override
	public void resetParameters(boolean clearStatistics) {
		stateLock.lock();
		try {
			pendingMessages.clear();
			errorMessages.clear();
			processing = false;
			messageInProgress = null;
			retrying = false;
			// Counters are zeroed only on request; the queues and the in-progress state are always
			// cleared before the superclass resets.
			if (clearStatistics)
				rxDiscardCount = txDiscardCount = txRetryCount = 0;
			super.resetParameters(clearStatistics);
		} finally {
			stateLock.unlock();
		}
	}

	protected Message messageInProgress = null;
	protected volatile boolean putInProgress = false;

	protected int rxDiscardCount;
	protected int txDiscardCount;
	protected int txRetryCount;

	public int getRxDiscardedMessageCount() {
		return rxDiscardCount;
	}

	public int getTxDiscardedMessageCount() {
		return txDiscardCount;
	}

	public int getTxRetryMessageCount() {
		return txRetryCount;
	}

	@Override
	public boolean getAutoRefresh() {
		return false;
	}

	/**
	 * This method, getPendingOutboundMessageCount and getPendingRequestCount all report the size
	 * of pendingMessages.
	 */
	public int getPendingMessageCount() {
		return pendingMessages.size();
	}

	public int getPendingOutboundMessageCount() {
		return pendingMessages.size();
	}

	@Override
	public String getStatus(boolean verbose) {
		return "Rx Messages: " + rxCount + ", Rx Discard: " + rxDiscardCount + ", Tx Messages: " + txCount + ", Tx Discard: " + txDiscardCount + " Tx Retry: " + txRetryCount + " Tx Error: " + txErrorCount;
	}

	@Override
	protected ObjectNode formatStatusNode(ObjectNode node) {
		node.put("rx_discard", rxDiscardCount);
		node.put("tx_discard", txDiscardCount);
		node.put("tx_retry", txRetryCount);

		ObjectNode deviceNodes = node.putObject("devices");
		for (Device device : getDevices()) {
			deviceNodes.set(deviceManager.getDeviceLabel(device), deviceManager.getDeviceInfo().getStatus(device));
		}
		return node;
	}

	@Override
	public long getErrorCountSum() {
		return super.getErrorCountSum() + rxDiscardCount + txDiscardCount;
	}

	@Override
	public Layer getLayer() {
		return Layer.MESSAGE;
	}

	@Override
	public int sendData(byte[] b, int offset, int len, SNProtocol requester) {
		throw new RuntimeException("Functionality not implemented in highest message layer");
	}

	/**
	 * Uses the first lower protocol's retry timeout and falls back to this layer's timeout only
	 * when nothing is bound below, so setTimeout does not change resend timing while a lower
	 * protocol exists; getTimeout returns the same value.
	 */
	@Override
	public int getRetryTimeout() {
		SNProtocol lowerProtocol = getFirstLowerBind();
		if (lowerProtocol != null)
			return lowerProtocol.getRetryTimeout();
		return getTimeoutInterval();
	}

	@Override
	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	@Override
	public int getTimeoutInterval() {
		return timeout;
	}

	@Override
	public MessageFlags getMessageFilter(int number) {
		return MessageFlags.MID_QUERY;
	}

	@Override
	public Message getPendingMessage(int number, boolean checkDiscardQueue) {
		return getMessage(number, checkDiscardQueue);
	}

	private Message getMessage(int number, boolean checkDiscardQueue) {
		// The flag selects the error list instead of the pending list; the first message with that
		// number is returned, or null if none matches.
		List<Message> messages = checkDiscardQueue ? errorMessages : pendingMessages;

		synchronized (messages) {
			for (Message m : messages)
				if (m.getNumber() == number)
					return m;
		}

		return null;
	}

	@Override
	public boolean containsPendingMessage(int number, boolean checkDiscardQueue) {
		List<Message> messages = checkDiscardQueue ? errorMessages : pendingMessages;
		return containsQuery(messages, number) >= 0;
	}

	/**
	 * Drops the first pending entry with that number. When the in-progress message has that number
	 * too, it is cleared, one tx discard is counted and subclasses are notified. Returns 0 whether
	 * or not anything matched.
	 */
	@Override
	public int removePendingMessage(int number) {
		stateLock.lock();
		try {
			int pendingIdx = containsQuery(pendingMessages, number);
			if (pendingIdx >= 0)
				pendingMessages.remove(pendingIdx);
			if (messageInProgress != null && messageInProgress.getNumber() == number) {
				processing = false;
				Message tmpvar = messageInProgress;
				messageInProgress = null;
				txDiscardCount++;
				logger.trace("Discarding msg " + tmpvar.getNumber() + " state: " + tmpvar.getStatus() + " try: " + tmpvar.getRetryCount() + " max try: " + tmpvar.getMaxRetryCount());
				notifyDiscard(tmpvar);
			}
		} finally {
			stateLock.unlock();
		}
		return 0;

	}

	@Override
	public int getPendingRequestCount() {
		return pendingMessages.size();
	}

	@Override
	public void clearPendingRequests() {
		// Leaves messageInProgress and processing as they are, so a message already in flight
		// keeps being retried.
		pendingMessages.clear();
	}

	@Override
	public void discardCallback(int number, Device device) {
	}

	private int timeout = DEFAULT_TIMEOUT;
	private int maxRetryCount = DEFAULT_RETRY_COUNT;

	public int getMaximumPendingMessageCount() {
		return MAXIMUM_PENDING_MESSAGE_COUNT;
	}

	@Override
	public int getResponsiveness() {
		return 0;
	}

	@Override
	public int getRoundtripInterval() {
		return 1000;
	}

	/**
	 * @return timeout in ms
	 */
	@Override
	public int getTimeout() {
		return getRetryTimeout();
	}

	@Override
	public void setMaxRetryCount(int rc) {
		maxRetryCount = rc;
		// Both setters also store the new value in the preferences under the current preset.
		preferencesHandler.setInteger(getPreset(), MESSAGE_LAYER_RETRY_COUNT, maxRetryCount);
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
		preferencesHandler.setInteger(getPreset(), MESSAGE_LAYER_TIMEOUT, this.timeout);
	}

	@Override
	public String toString() {
		return getIdentifier() + ".msg";
	}

	@Override
	public String getDataUnit() {
		return "msg";
	}

	public abstract Device[] getDevices();

	public abstract boolean containsDevice(Device device);

	public abstract boolean bindDevice(Device device);

	public abstract Device unbindDevice(Device device);

	public abstract int releaseDevice(Device device);

	protected abstract void notifyDiscard(Message message);

	protected void notifyBindDevice(SNMessageProtocol mp, Device device) {
		// Listeners run on the shared executor, not on the caller's thread; an exception from one
		// listener stops delivery of that event to the remaining listeners.
		DefaultScheduledExecutor.getExecutor().execute(() -> {
			try {
				for (MessageProtocolListener listener : listeners)
					listener.onBindDevice(mp, device);
			} catch (Exception e) {
				this.logger.error(e);
			}
		});
	}

	protected void notifyReleaseDevice(SNMessageProtocol mp, Device device) {
		DefaultScheduledExecutor.getExecutor().execute(() -> {
			try {
				for (MessageProtocolListener listener : listeners)
					listener.onReleaseDevice(mp, device);
			} catch (Exception e) {
				this.logger.error(e);
			}
		});
	}

	protected String getTag() {
		return TAG;
	}

	protected int containsQuery(List<Message> queries, int number) {
		for (int i = 0; i < queries.size(); i++) {
			Message req = queries.get(i);
			if (req != null && req.getNumber() == number) return i;
		}
		return -1;
	}

	protected void checkPendingMessages() {
		stateLock.lock();
		try {
			// Only the head is sent, and only while nothing is being processed. The head stays in
			// the list, but a null head is dropped so the next tick reaches the entry behind it.
			if (!processing && !pendingMessages.isEmpty()) {
				Message message = pendingMessages.get(0);
				if (message != null)
					this.sendMessage(message, this);
				else
					pendingMessages.remove(0);
			}
		} finally {
			stateLock.unlock();
		}
	}

	protected void finalizeExecutor() {
		try {
			// Cancels the periodic task with interruption. Until this runs, the task keeps firing
			// and its lambda keeps this instance reachable.
			scheduledFuture.cancel(true);
		} catch (Exception e) {
			this.logger.error(e);
		}
	}

	private ScheduledFuture<?> scheduledFuture;

	public SNMessageProtocol() {
		scheduledFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
			stateLock.lock();
			boolean sent = false;
			try {
				if (this.processing) {
					Message tmpProcessingMessage = this.messageInProgress;
					// A resend needs a message sent at least once with a valid last-send time, no
					// put in progress, and an age above this timeout. With a 1000 ms timeout, last
					// sent at 5000 and now 6050, the age of 1050 qualifies: a retry count of 3 of
					// 10 resends, while 10 of 10 discards.
					int roundtripTimeout = this.getRetryTimeout();

					// is message too old?
					if (tmpProcessingMessage != null &&
							tmpProcessingMessage.getRetryCount() > 0 &&
							tmpProcessingMessage.getLastSent() >= 0 &&
							!this.putInProgress &&
							(System.currentTimeMillis() - tmpProcessingMessage.getLastSent()) > roundtripTimeout) {
						Notification.report(this.getTag(), Severity.FLOW, (System.currentTimeMillis() + " try msg " + tmpProcessingMessage.getNumber() + " try: " + tmpProcessingMessage.getRetryCount() + " roundtripTimeout: " + roundtripTimeout));
						if (tmpProcessingMessage.getRetryCount() < tmpProcessingMessage.getMaxRetryCount()) {
							// While `retrying` is set, no further resend happens. It is cleared
							// once the resend returns.
							if (!this.retrying) {
								this.retrying = true;
								try {
									this.sendMessage(tmpProcessingMessage, this);
									sent = true;
								} finally {
									this.retrying = false;
								}
							}
						} else {
							this.discardMessage(tmpProcessingMessage);
						}
					}
				}
				// Skipping the queue after a resend keeps one tick from sending both the retried
				// message and a new one.
				if (!sent) {
					this.checkPendingMessages();
				}
			} catch (Exception ex) {
				// Catching everything keeps the fixed-rate task alive, because a scheduled
				// executor does not run a task again once it has thrown.
				this.sendOutput(OutputCallable.OutputType.WARNING, "Exception In periodic message layer check " + ex.getMessage());
			} finally {
				stateLock.unlock();
			}
		}, 100, 100, TimeUnit.MILLISECONDS);
	}

	/**
	 * Removes the message from the queue, resets processing and retrying, and marks it
	 * TIMEOUT_NACK if its last status was NACK, or TIMEOUT otherwise. The report and notifyDiscard
	 * run after the lock section.
	 */
	private void discardMessage(Message tmpProcessingMessage) {
		stateLock.lock();
		try {
			this.pendingMessages.remove(tmpProcessingMessage);
			this.processing = false;
			this.retrying = false;
			this.txDiscardCount++;
			if (tmpProcessingMessage.getStatus() == MessageStatus.NACK) {
				tmpProcessingMessage.setStatus(MessageStatus.TIMEOUT_NACK);
			} else {
				tmpProcessingMessage.setStatus(MessageStatus.TIMEOUT);
			}
			if (tmpProcessingMessage.equals(this.messageInProgress)) {
				this.messageInProgress = null;
			}
		} finally {
			stateLock.unlock();
		}

		Notification.report(this.getTag(), Severity.WARNING, "Discarding pending message: " + tmpProcessingMessage.getNumber() + " status: " + tmpProcessingMessage.getStatus());
		this.notifyDiscard(tmpProcessingMessage);
	}

	/**
	 * Lock whose lock and unlock are empty; tryLock always returns false and newCondition returns
	 * null, so no code can wait on a condition from it.
	 */
	private static class NullLock implements Lock {
		@Override
		public void lock() {
		}

		@Override
		public void lockInterruptibly() {
		}

		@Override
		public Condition newCondition() {
			return null;
		}

		@Override
		public boolean tryLock() {
			return false;
		}

		@Override
		public boolean tryLock(long time, TimeUnit unit) {
			return false;
		}

		@Override
		public void unlock() {
		}
	}

	/**
	 * The defaults are 10 tries and 1000 ms, which apply until setMaxRetryCount or setTimeout
	 * changes the instance fields.
	 */
	public static int getDefaultMaxRetryCount() {
		return DEFAULT_RETRY_COUNT;
	}

	public static int getDefaultTimeout() {
		return DEFAULT_TIMEOUT;
	}
}
