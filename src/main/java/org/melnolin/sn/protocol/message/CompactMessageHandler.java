/*
 * Runs a request-and-feedback message exchange for a single device over a lower protocol. Packets
 * are the byte 0x7F, then the message number in the low seven bits with the top bit marking a
 * description, then the argument or description bytes. Outgoing messages enter pendingMessages in
 * sendMessage and are encoded and sent from scheduleSend on the shared executor. Replies arrive
 * through receiveData, which matches them against messageInProgress in isMessageNeedToBeResent to
 * acknowledge, resend or give up, then delivers them to the device directly or through a FIFO
 * while the device is busy. stateLock guards messageInProgress, processing, retrying and the
 * pending list.
 */
package org.melnolin.sn.protocol.message;

import java.util.Arrays;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class CompactMessageHandler extends SNMessageProtocol {

	private final Logger logger = LogManager.getLogger(CompactMessageHandler.class);
	protected Device device;
	/**
	 * Holds up to 64 received messages while the device reports a nonzero MID_QUERY relax status;
	 * notifyRelaxStatus and receiveData drain it one message per call.
	 */
	private final MessageFifo fifo = new MessageFifo(64);

	/**
	 * Static, so device claiming in createDevice is serialised across every handler instance,
	 * keeping two handlers from binding the same unbound device.
	 */
	private static final Object deviceCreationSync = new Object();

	public static final int ID = 0x7F;
	private static final int MINIMUM_ALLOWED_PACKET_LENGTH = 2;
	private static final int PACKET_DESCRIPTION_MASK = 0x80;
	private static final int MAXIMUM_MESSAGE_ID_ALLOWED = 127;
	private static final int PACKET_MESSAGE_ID_OFFSET = 1;
	private static final int PACKET_DATA_OFFSET = 2;

	public CompactMessageHandler() {}

	public Message decodeMessage(byte[] packet, int offset, int length) {

		Message msg = null;

		// Needs at least the prefix and number bytes and a range that fits inside the array;
		// anything else, or a prefix other than 0x7F, yields null.
		if (packet != null && packet.length >= (offset + length) && length >= MINIMUM_ALLOWED_PACKET_LENGTH) {

			int prefix = packet[offset] & 0xFF;
			int id = packet[offset + PACKET_MESSAGE_ID_OFFSET] & MAXIMUM_MESSAGE_ID_ALLOWED;

			if (prefix == ID)
			{

				// For example 7F 85 01 02 decodes to number 5 with the description bit set, so 01
				// 02 becomes the description and args stay null.
				boolean hasDescription = (packet[offset + PACKET_MESSAGE_ID_OFFSET] & PACKET_DESCRIPTION_MASK) == PACKET_DESCRIPTION_MASK;
				byte[] data = Arrays.copyOfRange(packet, offset + PACKET_DATA_OFFSET, offset + length);
				msg = new Message(id, hasDescription ? data : null,
					hasDescription ? null : data,
					MessageFlags.MID_NORMAL);

			}

		}

		return msg;

	}

	public byte[] encodeMessage(Message msg) {

		byte[] mymsg = null;

		// Args go on the wire only when they are valid or the whole message is masked; otherwise
		// just the two header bytes are sent.
		if (!msg.isInvalidArgs() || msg.isWholeMessageMasked()) {

			mymsg = msg.getArgs();		// if changing here, also change scheduleSend()!

		}

		int argsLen = (mymsg == null) ? 0 : mymsg.length;
		// A description query sets the top bit, so number 5 sent as MID_QUERY_DESC with no args
		// encodes as 7F 85.
		int desc = (msg.getFlags() != null && msg.getFlags().equals(MessageFlags.MID_QUERY_DESC)) ? PACKET_DESCRIPTION_MASK : 0;

		byte[] packet = new byte[argsLen + 2];
		packet[0] = ID;
		packet[PACKET_MESSAGE_ID_OFFSET] = (byte)((msg.getNumber() | desc) & 0xff);

		if (mymsg != null)
			System.arraycopy(mymsg, 0, packet, PACKET_DATA_OFFSET, argsLen);

		return packet;

	}

	@Override
	public void notifyRelaxStatus(int device, int condition) {
		// Each call with condition 0 moves only one buffered message to the device.
		if (this.device != null && condition == 0 && fifo.size() > 0)
			putMessage(fifo.remove());
	}

	@Override
	public void messageCallback(int device, Device objDevice) {

		final CompactMessageHandler instance = this;
		final Device dev = objDevice;

		// Runs off the caller's thread; acknowledgeCallback is called after the fetch and send
		// even when they throw.
		DefaultScheduledExecutor.getExecutor().execute(() -> {

			if (dev != null) {
				try {
					Message msg = dev.get(device, instance);
					if (msg != null)
						sendMessage(msg, instance);
				}
				catch (Exception e) {
					logger.error(e);
					logger.error(e.getStackTrace());
				}
				dev.acknowledgeCallback(instance);
			}

		});
	}

	private void insertIntoQueue(Message message) {

		int msgNumber = message.getNumber();

		// Acts only if a message with the same number is already pending: a pending one with no
		// args is replaced by this one, while one that has args is kept and the update dropped.
		if (containsPendingMessage(msgNumber, false)) {

			Message pending = getPendingMessage(msgNumber, false);
			if (pending.getArgs() == null) {
				removePendingMessage(msgNumber);
				pendingMessages.add(message);
				if (logger.isTraceEnabled())
					logger.trace(new StringBuilder()
						.append("QUEUE UPDATE replace message ")
						.append(message.getNumber()).append(" args: ")
						.append((message.getArgs() != null) ? ByteUtil.bytesToHexNoSpaces(message.getArgs()) : "")
						.toString());
			}
			else if (logger.isTraceEnabled()) {
				logger.trace(new StringBuilder()
					.append("DISCARD UPDATE message ")
					.append(message.getNumber()).append(" args: ")
					.append((message.getArgs() != null) ? ByteUtil.bytesToHexNoSpaces(message.getArgs()) : "")
					.toString());
				}

		}

	}

	@Override
	public void sendMessage(Message messageInProgress, Object aDriver) {

		if (messageInProgress == null)
			return;

		stateLock.lock();

		try {

			messageInProgress.setMaxRetryCount(getMaxRetryCount());

			// if the pending messages doesn't contain either this request or an update request, let's queue the new one
			if (!pendingMessages.contains(messageInProgress)) {
				if (logger.isTraceEnabled()) {
					logger.trace(new StringBuilder()
						.append("QUEUE pending message ").append(messageInProgress.getNumber())
						.append(" args: ").append((messageInProgress.getArgs() != null) ? ByteUtil.bytesToHexNoSpaces(messageInProgress.getArgs()) : "null")
						.append(" size: ").append(getPendingOutboundMessageCount()).toString());
				}

				pendingMessages.add(messageInProgress);
			}
			else if (messageInProgress.getArgs() != null) {
				insertIntoQueue(messageInProgress);
			}

			// make sure we have a layer below us
			if (getFirstLowerBind() == null) {
				// The message remains in pendingMessages; only the error is counted.
				txErrorCount++;
				return;
			}

			// vetoes, for instance while the device is still loading and the session doesn't allow it
			if (!isAllowedSend())
				return;

			// if not, we're ready for sending
			if (messageInProgress.getStatus() != MessageStatus.WRITE_ONLY)
				messageInProgress.setStatus(MessageStatus.WAITING_FEEDBACK);

			// Reads as !processing || (retrying && same message): a new message starts only when
			// idle, while a busy handler accepts just the message it is retrying.
			if (!processing || retrying && this.messageInProgress != null && this.messageInProgress.equals(messageInProgress)) {

				processing = true;
				this.messageInProgress = messageInProgress;

				// A description query against a device whose size is 0 triggers a background
				// check: if an unbound device has finished loading, the current device is
				// released.
				if (messageInProgress.getFlags() != null &&
					messageInProgress.getFlags().equals(MessageFlags.MID_QUERY_DESC) &&
					device != null && device.size() == 0) {

					final CompactMessageHandler instance = this;
					DefaultScheduledExecutor.getExecutor().execute(() -> {

						Device dev = instance.getUnboundDevice();
						if (dev != null && dev.isFinishedLoading())						// in case there's an unbound device that has the description, and we have no device above - probably restarted app, and session was left open
							instance.releaseDevice(instance.device);

					});

				}

				scheduleSend(messageInProgress);

			}

		}
		finally {
			stateLock.unlock();
		}

	}

	@Override
	public Device[] getDevices() {
		// The handler serves at most one device, so the array has zero or one element.
		Device[] newDevices = null;
		if (device == null)
			newDevices = new Device[] {};
		else
			newDevices = new Device[] { device };
		return newDevices;
	}

	@Override
	public boolean containsDevice(Device aDevice) {
		boolean contains = false;
		if (aDevice != null && device != null)
			contains = device.equals(aDevice);
		return contains;
	}

	@Override
	public int releaseDevice(Device aDevice) {
		// Releasing a device this handler does not hold does nothing; 0 is returned either way.
		if (containsDevice(aDevice)) {
			device = null;
			getDeviceManager().removeAndCloseDevice(aDevice, false);
			notifyReleaseDevice(this, aDevice);
		}
		return 0;
	}

	@Override
	public boolean bindDevice(Device aDevice) {
		// Binding replaces any current device, releasing and closing it first.
		if (device != null)
			releaseDevice(device);
		device = aDevice;
		aDevice.addMessageDriver(this);
		return true;
	}

	@Override
	public Device unbindDevice(Device aDevice) {
		if (containsDevice(aDevice)) {
			device = null;
			aDevice.clearDriver(this);
			aDevice.clearMessageDriver();
			return aDevice;
		}
		return null;
	}

	@Override
	public void resetParameters(boolean clear) {
		fifo.clear();
		super.resetParameters(clear);
	}

	@Override
	public int getOverheadSize() {
		return PACKET_DATA_OFFSET;
	}

	@Override
	public int getPendingMessageCount() {
		// Counts both replies buffered for delivery and outbound messages awaiting feedback.
		return fifo.size() + pendingMessages.size();
	}

	@Override
	public int getMaximumPendingMessageCount() {
		return fifo.getMaximumSize();
	}

	@Override
	protected void notifyDiscard(Message message) {
		if (device != null)
			device.notifyDiscardMessage(message, this);
	}

	@Override
	public boolean isValidProtocolID(int id) {
		return id == ID;
	}
	
	@Override
	protected String getTag() {
		String tag = null;
		if (device != null)
			tag = device.getLabel();
		if (tag == null)
			tag = "MessageProtocol";
		return tag;
	}
	
	public void putMessage(Message message) {
		// Expects device to be set; putInProgress is raised only for the duration of device.put.
		putInProgress = true;
		device.put(message, this);
		putInProgress = false;
	}

	@Override
	public int receiveData(byte[] data, int offset, int length, SNProtocol from) {

		int ok = 0;
		// Packets that do not decode are counted as discarded and still return 0; the first
		// decodable packet creates or claims a device.
		Message msg = decodeMessage(data, offset, length);

		if (msg == null) {
			rxDiscardCount++;
			return ok;
		}
		else if (device == null)
			createDevice();

		stateLock.lock();

		try {

			boolean resend = false;

			// Feedback is checked when the reply number matches the message in progress, or when
			// the message in progress is number 127, for which a reply of any number is checked.
			if (processing && (messageInProgress.getNumber() == msg.getNumber() || messageInProgress.getNumber() == MAXIMUM_MESSAGE_ID_ALLOWED))
				resend = isMessageNeedToBeResent(msg);

			// If we're not loading, send the response to the application
			if (device.getRelaxStatus(MessageFlags.MID_QUERY) == 0) {
				// When messages are buffered, the oldest is delivered and the new one queued
				// behind the rest, so the device sees replies in arrival order.
				if (fifo.size() > 0) {
					putMessage(fifo.remove());
					fifo.put(msg);
				}
				else
					putMessage(msg);
				// Only replies delivered here are counted as received; while the device is busy
				// they go to the FIFO, and once 64 are waiting further ones are dropped as
				// discards.
				rxCount++;
			}
			else if (fifo.isFull())
				rxDiscardCount++;
			else
				fifo.put(msg);

			/* messageInProgress is nullified in isMessageNeedToBeResent() in case the response matches */
			if (resend)
				sendMessage(messageInProgress, this);
			else
				checkPendingMessages();
		}
		finally {
			stateLock.unlock();
		}

		return ok;
	}
	
	@Override
	public void onLowerBind(SNProtocol lower) {
		if (lower != null) {
			setIdentifiers("Message", lower.getPreset());
			// Timeout and retry count come from the preset's preferences, falling back to the
			// current values.
			setTimeout(preferencesHandler.getInteger(lower.getPreset(), "message_layer_timeout", getTimeout()));
			setMaxRetryCount(preferencesHandler.getInteger(lower.getPreset(), "message_layer_retry_count", getMaxRetryCount()));
		}
		logger.debug("MSG handler bind " + lower);
	}

	@Override
	public void onRelease(SNProtocol lower) {
		// Cleanup runs only when the last lower bind is gone: state is reset, the device released
		// and the executor finalised.
		if (getFirstLowerBind() == null) {
			resetParameters(false);
			if (device != null)
				releaseDevice(device);
			finalizeExecutor();
		}
	}

	/* isAllowedSend
	 * Can we send a request
	 */
	private boolean isAllowedSend() {

		boolean ok = true;

		// While the device is still loading, the session manager decides whether requests may go
		// out; in every other case sending is allowed.
		if (deviceManager != null && device != null && !device.isFinishedLoading())
			ok = deviceManager.getSessionManager().isAllowedLoading(device);

		return ok;

	}

	protected void createDevice() {

		synchronized (deviceCreationSync) {

			DeviceManager deviceManager = getDeviceManager();

			// The first listed device that is unbound and resolves to a non-null device is claimed
			// and marked bound; if none qualifies, a new one is added.
			deviceManager.getDeviceList().forEach((dev) -> {
				if (logger.isTraceEnabled())
					logger.trace("CREATE dev: {} bound: {}", dev, deviceManager.isDeviceBound(dev));
				if (device == null && !deviceManager.isDeviceBound(dev)) {
					Device found = deviceManager.getDevice(dev);
					if (found != null) {
						device = found;
						deviceManager.setBound(dev);
					}
				}
			});
			if (device == null)
				device = deviceManager.addDevice(true);
			// Whether the device loads from records comes from the preset, defaulting to true.
			device.setLoadFromRecords(preferencesHandler.getBoolean(getPreset(), "device_layer_load_from_records", true));
			device.addMessageDriver(this);
			logger.debug("Device Added to msg handler: " + device);
			notifyBindDevice(this, device);
			deviceManager.calculateLabel(device);
		}
	}

	private boolean isMessageNeedToBeResent(Message receivedMessage) {

		boolean resend = false;
		byte[] description = receivedMessage.getDescription();
		boolean hasDescription = (description != null);

		if (logger.isTraceEnabled())
			logger.trace(new StringBuilder()
				.append(System.currentTimeMillis())
				.append(" Received update for query; ")
				.append(receivedMessage.getNumber())
				.append(receivedMessage.getArgs() != null ? (" args: " + ByteUtil.bytesToHexNoSpaces(receivedMessage.getArgs())) : "")
				.toString());

		// Works on a local copy, since messageInProgress is cleared below on acknowledgement or
		// discard.
		Message currentMessageInProgress = messageInProgress;
		if (currentMessageInProgress == null)
			return false;

		// A message whose args are not yet known takes the received args and is resent as a retry.
		if (currentMessageInProgress.isInvalidArgs())
		{
			currentMessageInProgress.setArgsWithoutMask(receivedMessage.getArgs(), System.currentTimeMillis());
			currentMessageInProgress.setInvalidArgs(false);
			retrying = true;
			resend = true;
		}
		else
		{
			// Matching feedback, or any description reply while number 127 is in progress,
			// acknowledges the request and frees the handler for the next one.
			if (currentMessageInProgress.compareFeedbackArgs(receivedMessage.getArgs(), hasDescription) ||
				(hasDescription && currentMessageInProgress.getNumber() == MAXIMUM_MESSAGE_ID_ALLOWED)) {

				receivedMessage.setStatus(MessageStatus.ACK);
				pendingMessages.remove(currentMessageInProgress);
				processing = false;
				messageInProgress = null;

			}
			else
			{
				currentMessageInProgress.setStatus(MessageStatus.NACK);
				receivedMessage.setStatus(MessageStatus.NACK);

				// Once the NACK count reaches the retry limit, for example 3 NACKs with a limit of
				// 3, the request is dropped, reported as a warning and passed to the device
				// through notifyDiscard.
				if (currentMessageInProgress.getNackCount() >= currentMessageInProgress.getMaxRetryCount()) {

					pendingMessages.remove(currentMessageInProgress);

					processing = false;
					messageInProgress = null;
					retrying = false;

					txDiscardCount++;

					currentMessageInProgress.setStatus(MessageStatus.TIMEOUT_NACK);
					receivedMessage.setStatus(MessageStatus.TIMEOUT_NACK);

					Notification.report(getTag(), Severity.WARNING,
						"Discarding pending message: " + currentMessageInProgress.getNumber()
							+ " status: " + currentMessageInProgress.getStatus());

					notifyDiscard(currentMessageInProgress);

					if (logger.isTraceEnabled())
						logger.trace(new StringBuilder()
							.append(System.currentTimeMillis())
							.append(" ")
							.append(receivedMessage.getStatus())
							.append(" discard: ")
							.append(receivedMessage.getNumber())
							.append(receivedMessage.getArgs() != null ? (" args: " + ByteUtil.bytesToHexNoSpaces(receivedMessage.getArgs())) : "")
							.toString());

				}
			}
		}

		return resend;

	}

	private void scheduleSend(Message message) {

		CompactMessageHandler instance = this;
		// Runs on the shared executor and takes stateLock, so it waits until the sendMessage call
		// that scheduled it has released the lock.
		DefaultScheduledExecutor.getExecutor().execute(() -> {
			instance.stateLock.lock();
			try {
				try {

					byte[] mymsg = null;

					if (!message.isInvalidArgs() || message.isWholeMessageMasked())
						mymsg = message.getArgs();

					// With invalid args, a whole-masked message is marked valid now, while any
					// other message gets one more retry allowed.
					if (message.isInvalidArgs()) {
						if (message.isWholeMessageMasked())
							message.setInvalidArgs(false);
						else
							message.setMaxRetryCount(message.getMaxRetryCount() + 1);
					}

					byte[] packet = instance.encodeMessage(message);

					if (!message.isProcessing())
						message.setProcessing(true, System.currentTimeMillis());

					SNProtocol lower = instance.getFirstLowerBind();

					// Counters and the retry count advance only when the lower layer returns a
					// non-negative result; a second or later send also counts as a retry.
					if (lower != null && lower.sendData(packet, 0, packet.length, instance) >= 0) {

						message.increaseRetryCount(System.currentTimeMillis());

						instance.txCount++;

						if (message.getRetryCount() > 1)
							instance.txRetryCount++;

						instance.logger.trace(new StringBuilder().append("MessageProtocol ")
							.append(System.currentTimeMillis()).append(" Sending message ")
							.append(message.getNumber()).append(" try num: ").append(message.getRetryCount())
							.append(mymsg != null ? (" args: " + ByteUtil.bytesToHexNoSpaces(mymsg) + " req: " + message.getArgumentMasks().length)
								: (" " + Message.isQueryDesc(message.getFlags()))).toString());

						// Write-only messages expect no feedback, so they are finished as soon as
						// they are sent.
						if (message.getStatus() == MessageStatus.WRITE_ONLY) {
							instance.pendingMessages.remove(message);
							instance.processing = false;
							instance.messageInProgress = null;
							instance.notifyDiscard(message);
						}

					}

				}
				catch (Exception e) {
					instance.logger.error(e);
				}

				// Cleared after every attempt, failed ones included, so a further retry has to be
				// requested again by isMessageNeedToBeResent.
				retrying = false;

			}
			finally {
				instance.stateLock.unlock();
			}
		});
	}

	private Device getUnboundDevice () {
		DeviceManager instance = getDeviceManager();
		// Returns the first device in the manager's list that is unbound and resolves to non-null,
		// or null if there is none.
		return instance.getDeviceList()
			.stream()
			.filter(e -> !instance.isDeviceBound(e))
			.map(e -> instance.getDevice(e))
			.filter(Objects::nonNull)
			.findFirst()
			.orElse(null);
	}

}
