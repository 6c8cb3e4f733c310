package org.melnolin.sn.protocol.ec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.message.DescriptionLoader;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;

/**
 * Description loading class for EC devices.
 */
public final class ECDescriptionLoader extends DescriptionLoader {

	private final static Logger logger = LogManager.getLogger(ECDescriptionLoader.class);

	/**
	 * Instantiates a new EC description loader.
	 *
	 * @param parent the parent device
	 */
	ECDescriptionLoader(Device parent) {
		super(parent);
		currentLoadingMessageNumber = 0;
	}

	/**
	 * Checks the loading status and continues loading descriptions if not yet
	 * loaded.
	 */
	@Override
	public void checkLoadingStatus(Message m) {
		// A message that carries a description is recorded. Otherwise, loading restarts from the
		// lowest missing number.
		if (m.getDescription() != null && !loaded)
			handleLoadWhenDescriptionAvailable(m);
		else if (!loaded && (messages.size() < maximumLoadingMessageNumber + 1)) {
			loadingMode = true;
			handleDescLoading(firstUnloaded());
		}
	}

	@Override
	public synchronized int firstUnloaded() {
		// Returns 0 when every number up to and including the maximum is present.
		for (int i = 0; i <= maximumLoadingMessageNumber; i++) {
			if (!messages.contains(i)) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Clear description loaded.
	 *
	 * @return the number of loaded messages
	 */
	@Override
	public synchronized int clearMessages() {

		int nr = messages.size();

		messages.clear();

		loadingMode = false;
		currentLoadingMessageNumber = 0;
		// Allows messages 0..127 until a message flagged end-of-messages lowers the maximum.
		maximumLoadingMessageNumber = 127;

		return nr;
	}

	/**
	 * Load next message description when current message description (command) was
	 * received.
	 *
	 * @param m the message whose description was received
	 */
	private void handleLoadWhenDescriptionAvailable(Message m) {

		logger.trace("loading message {} with description available, loaded: {}, current: {}, max: {}", m.getNumber(),
				messages.size(), currentLoadingMessageNumber, maximumLoadingMessageNumber);

		int messageNo = m.getNumber();

		if (!messages.contains(messageNo)) {
			messages.add(messageNo);
		}

		if (m.getFlags() == MessageFlags.MID_STATUS_EOM) {
			// Marks this message as the last one. An end flag on message 5 means six descriptions,
			// 0 to 5.
			maximumLoadingMessageNumber = messageNo;
		}

		// The contains check keeps entries unique, so with a maximum of 5, six entries mean 0..5
		// are all present.
		if (messages.size() > maximumLoadingMessageNumber) {
			loadingMode = false;
			loadingFinished = true;
		} else if (messageNo == currentLoadingMessageNumber) {
			handleDescLoading(firstUnloaded());
		}

		if (m.getArgs() == null && autoLoad)
			handleArgQuery(messageNo);
	}
}
