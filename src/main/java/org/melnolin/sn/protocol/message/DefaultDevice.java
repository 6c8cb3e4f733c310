/*
 * Keeps a device's messages keyed by message number, fills them from driver updates and stored
 * records, and hands the collected descriptions to a message parser that answers variable, value
 * and output requests. Drivers register through put, get and addDriver, and each gets a
 * DriverStatus. handleCallbacks notifies matching drivers, throttled by their responsiveness and
 * MAX_PROCESSING, and leaves the rest as deferred for the periodic runnable. The
 * pendingUpdateDrivers and pendingQueryDrivers counters track unacknowledged callbacks;
 * acknowledgements, expiry in getRelaxStatus and clearing lower them, and notifyRelax publishes
 * them. When the DescriptionLoader reports a finished load, the parser is initialized, or deferred
 * while parsing is disabled, a checksum and version check runs, and state listeners are told on
 * the shared executor; a failed check blocks argument updates and recording.
 */
package org.melnolin.sn.protocol.message;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.parser.DefaultMessageParser;
import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.MessageParser;
import org.melnolin.utilities.DescriptionParser;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ProtocolVersionUtil;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

@SuppressWarnings({ "PMD.GodClass", "PMD.AvoidSynchronizedAtMethodLevel", "PMD.AvoidUsingShortType", "PMD.AvoidSynchronizedStatement",
		"PMD.CallSuperInConstructor" })
public final class DefaultDevice implements Device {
	// Caps each driver's outstanding callbacks; at five, further messages for that driver are only
	// recorded as deferred in its DriverStatus.
	private static final int MAX_PROCESSING = 5;
	private static final String UNABLE_TO_INITIALIZE_PARSER = "unable to initialize parser";
	private static final Logger logger = LogManager.getLogger(DefaultDevice.class);
	// Stored copies keyed by message number; once an entry exists, incoming messages are merged
	// into it rather than replacing it.
	private final Map<Integer, Message> messages = new ConcurrentHashMap<>();
	// Reused by PeriodCheckRunnable on every tick together with pendingDriversMessages; entry i of
	// one list pairs with entry i of the other.
	private final ArrayList<Driver> pendingDrivers = new ArrayList<>();
	private final ArrayList<Integer> pendingDriversMessages = new ArrayList<>();
	private final List<DeviceStateListener> listeners = new CopyOnWriteArrayList<>();
	// A MessageCallable that is not yet the handler goes to messageHandler instead of this map; a
	// later addDriver with that same handler lands here, which is how getRelaxStatus can find a
	// status for it.
	private final Map<Driver, DriverStatus> drivers = new ConcurrentHashMap<>();
	// Counters last published by notifyRelax; handleCallbacks and the periodic runnable compare
	// against them so an unchanged relax state is not sent again.
	private int lastRelaxQuery = 0;
	private int lastRelaxUpdate = 0;
	private MessageStore messageStore = null;
	private UpdateMode updateMode = UpdateMode.NORMAL;
	private MessageCallable messageHandler = null;
	private int pendingUpdateDrivers = 0;
	private int pendingQueryDrivers = 0;
	// Counts received descriptions that were rolled back because they raised the parser error
	// count.
	private int discardedCount = 0;
	// While false, a finished load sets parsePending instead of initializing the parser; parsing
	// resumes through enableDescriptionParsing or once parseTimeout milliseconds have passed since
	// parseTimestamp.
	private boolean parseEnabled = true;
	private boolean parsePending = false;
	private long parseTimestamp = 0L;
	private int parseTimeout = 0;
	// Baseline for getLastUpdated, bumped when drivers are added or removed and when messages are
	// cleared.
	private long configUpdatedTs = 0L;
	private boolean loadFromRecords = true;
	// Set while loadFromStorage replays stored descriptions, so discards during replay are not
	// passed to the loader.
	private boolean recordLoadInProgress = false;
	// 0 = not checked, 1 = checksum and version ok, -1 = mismatch (updates disabled)
	private int checksumCheck = 0;
	private String label = null;
	private ScheduledFuture<?> scheduledFuture = null;
	private DeviceNotificationManager notificationManager = null;
	private DeviceStatus status = DeviceStatus.DETECTED;
	// Replaced with a fresh instance by clearMessages.
	private MessageParser parser = getParser();
	// Passed to ParameterRestoreManager when a settings restore is scheduled.
	private final long initTimestamp;
	private DescriptionLoader loader;
	private final TextAccess textAccess;
	private DeviceRefreshManager refreshManager;

	// With initServices false, no message store, notification manager or periodic task is set up;
	// shutdown and the notification paths check those fields for null. The loader, text access and
	// refresh manager receive this device before construction has finished.
	public DefaultDevice(final boolean initServices) {
		this.configUpdatedTs = System.currentTimeMillis();
		this.initTimestamp = System.currentTimeMillis();
		this.loader = new DescriptionLoader(this);
		this.textAccess = new TextAccess(this);
		this.refreshManager = new DeviceRefreshManager(this);
		// Auto recording attaches the default store with useDefault false, so this constructor
		// does not start recording on it.
		if (initServices && MessageStore.isAutoRecording()) {
			setMessageStore(MessageStore.getDefaultMessageStore(), false);
		}
		if (initServices) {
			this.notificationManager = new DeviceNotificationManager(this);
			// The periodic check first runs 200 ms after construction and then every 200 ms until
			// shutdown cancels it.
			this.scheduledFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(new PeriodCheckRunnable(), 200L, 200L,
					TimeUnit.MILLISECONDS);
		}
	}

	public DefaultDevice() {
		this(true);
	}

	// Used as the source name of notifications; an unlabeled device falls back to its toString.
	public String getTag() {
		final String tag = getLabel();
		return tag == null ? toString() : tag;
	}

	// Both the loader's loaded flag and the message 0 flag must hold.
	boolean isLoaded() {
		return this.loader.isLoaded() && this.loader.isLoadedMsg0();
	}

	@Override
	public void setLoaded(final boolean loaded) {
		this.loader.setLoaded(loaded);
		if (loaded) {
			checkOutOfRangeMessages();
			if (!this.parser.initialize(getMessages(), this)) {
				logger.error(UNABLE_TO_INITIALIZE_PARSER);
			}
			this.parsePending = false;
			notifyStateListeners(false);
			refreshArgs();
		} else {
			this.checksumCheck = 0;
			this.loader.setLoaded(false);
		}
	}

	@Override
	public int getErrorCount() {
		int errorCount;
		if (isFinishedLoading() && getMessageParser() != null) {
			errorCount = getMessageParser().getErrorCount();
		} else {
			errorCount = 0;
		}
		for (final Message msg : this.messages.values()) {
			if (msg.getStatus() == MessageStatus.ERROR) {
				errorCount++;
			}
		}
		return isFinishedLoading() && this.checksumCheck < 0 ? errorCount + 1 : errorCount;
	}

	@Override
	public List<String> getErrorParameters() {
		return isFinishedLoading() && getMessageParser() != null ? getMessageParser().getParametersWithStatus(MessageStatus.ERROR)
				: new ArrayList<>();
	}

	@Override
	public void shutdown() {
		logger.trace("shutting down device");
		this.refreshManager.stopAutoRefresh();
		this.refreshManager.removeAllRefreshListeners();
		if (this.messageStore != null) {
			this.messageStore.shutdownDeviceHandler(getLabel(), false, true);
		}
		if (this.scheduledFuture != null) {
			this.scheduledFuture.cancel(true);
		}
		if (this.notificationManager != null) {
			this.notificationManager.removeAllListeners();
		}
	}

	@Override
	public boolean isFinishedLoading() {
		return this.loader.isFinishedLoading() && this.loader.isLoadedMsg0();
	}

	@Override
	public boolean getAutoLoad() {
		return this.loader.isAutoLoad();
	}

	@Override
	public void setAutoLoad(final boolean autoLoad) {
		this.loader.setAutoLoad(autoLoad);
	}

	@Override
	public UpdateMode getUpdateMode() {
		return this.updateMode;
	}

	@Override
	public void setUpdateMode(final UpdateMode mode) {
		if (mode != null) {
			this.updateMode = mode;
		}
	}

	@Override
	public void disableDescriptionParsing(final int timeout) {
		this.parseEnabled = false;
		this.parseTimeout = timeout;
		this.parseTimestamp = System.currentTimeMillis();
	}

	@Override
	public void enableDescriptionParsing() {
		this.parseEnabled = true;
		if (this.parsePending) {
			checkOutOfRangeMessages();
			if (!this.parser.initialize(getMessages(), this)) {
				logger.error(UNABLE_TO_INITIALIZE_PARSER);
			}
			this.parsePending = false;
		}
	}

	@Override
	public void setCacheEnabled(final boolean cacheEnabled) {
		this.parser.setCacheEnabled(cacheEnabled);
	}

	@Override
	public int getRelaxStatus(final MessageFlags messageFlags) {
		int pendingCount = 0;
		if (Message.isQuery(messageFlags)) {
			if (this.messageHandler != null) {
				final DriverStatus status = this.drivers.get(this.messageHandler);
				if (status != null && status.processingCount > 0) {
					if ((System.currentTimeMillis() - status.lastUpdated) > this.messageHandler.getRoundtripInterval()) {
						status.processingCount--;
						if (status.processingCount == 0 && this.pendingQueryDrivers > 0) {
							this.pendingQueryDrivers--;
						}
					}
				}
			}
			pendingCount = this.pendingQueryDrivers;
		} else {
			synchronized (this.drivers) {
				this.drivers.forEach((k, v) -> {
					if (v.processingCount > 0) {
						if ((System.currentTimeMillis() - v.lastUpdated) > k.getTimeoutInterval()) {
							v.processingCount--;
							if (v.processingCount == 0) {
								if (this.pendingUpdateDrivers > 0 && !v.queryDriver) {
									this.pendingUpdateDrivers--;
								}
							}
						}
					}
				});
			}
			pendingCount = this.pendingUpdateDrivers;
		}
		return pendingCount;
	}

	@Override
	public void acknowledgeCallback(final Driver handler) {
		if (handler == null) {
			return;
		}
		try {
			final boolean isQuery = Message.isQuery(handler.getMessageFilter(0));
			boolean notify = false;
			final DriverStatus status = this.drivers.get(handler);
			synchronized (this.drivers) {
				if (status != null && status.processingCount > 0) {
					status.processingCount--;
				}
				if (isQuery && this.pendingQueryDrivers > 0) {
					this.pendingQueryDrivers--;
					notify = true;
				} else if (!isQuery && this.pendingUpdateDrivers > 0) {
					this.pendingUpdateDrivers--;
					notify = true;
				}
			}
			if (notify && (this.pendingUpdateDrivers == 0 || this.pendingQueryDrivers == 0)) {
				notifyRelax();
			}
		} catch (final ConcurrentModificationException e) {
			logger.error(e);
			e.printStackTrace();
		}
	}

	@Override
	public void clearPendingRequests() {
		synchronized (this.drivers) {
			this.drivers.forEach((k2, v2) -> {
				if (logger.isDebugEnabled()) {
					logger.debug("CLEAR DRIVER {} COUNT {} query {}", k2.getClass(), v2.processingCount, v2.queryDriver);
				}
				if (v2.processingCount > 0) {
					v2.processingCount = 0;
				}
			});
		}
		this.pendingQueryDrivers = 0;
		this.pendingUpdateDrivers = 0;
		this.lastRelaxQuery = 0;
		this.lastRelaxUpdate = 0;
	}

	@Override
	public int getDiscardedRequestCount() {
		return this.discardedCount;
	}

	@Override
	public void addDeviceStateListener(final DeviceStateListener listener) {
		synchronized (this) {
			if (listener != null && ! this.listeners.contains(listener)) {
				this.listeners.add(listener);
			}
		}
	}

	@Override
	public synchronized void removeDeviceStateListener(final DeviceStateListener listener) {
		if (listener != null && this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}

	}

	@Override
	public synchronized void clearDeviceStateListeners() {
		this.listeners.clear();
	}

	@Override
	public TextAccess getTextAccess() {
		return this.textAccess;
	}

	@Override
	public String outputDevice(final String msgList, final Properties filterExclude, final int firstVariableIndex, final int lastVariableIndex) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		this.parser.printDevice(MessageParser.PrintMode.PLAIN, stream, msgList, filterExclude, false, firstVariableIndex, lastVariableIndex);
		return stream.toString();
	}

	@Override
	public String getMsgZeroOutput() {
		// A null message list with the full filters over the variable range 0 to 0.
		return this.outputDevice(null, DeviceAccess.getFullFilters(), 0, 0);
	}

	@Override
	public void notifyDiscardMessage(final Message message, final MessageCallable callback) {
		if (logger.isDebugEnabled()) {
			logger.debug("Notify Discard: " + message.getNumber());
		}
		final MessageStatus status = message.getStatus();
		this.drivers.keySet().forEach(driver -> driver.discardCallback(message.getNumber(), this));
		final Message dm = this.messages.get(message.getNumber());
		if (dm != null) {
			dm.setStatus(status);
			if (status == MessageStatus.ERROR || status == MessageStatus.TIMEOUT) {
				dm.setInvalidArgs(true);
			}
		}
		this.textAccess.notifyDiscard(message);
		this.parser.notifyDiscard(message);
		if (getAutoLoad() && !isFinishedLoading() && ! this.recordLoadInProgress) {
			this.loader.notifyDiscard(message.getNumber());
		}
	}
	@Override
	public MessageCallable getMessageHandler() {
		return this.messageHandler;
	}

	@Override
	public void setMessageStore(final MessageStore store, final boolean useDefault) {
		this.messageStore = store;
		if (!this.messageStore.isRecording() && useDefault) {
			this.messageStore.startRecording();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Enabled message record store: " + this);
		}
	}
	@Override
	public MessageStore getMessageStore() {
		return this.messageStore;
	}
	@Override
	public MessageParser getMessageParser() {
		return this.parser;
	}
	@Override
	public void clearMessageStore(final boolean closeStore) {
		if (this.messageStore != null) {
			this.messageStore.syncData(getLabel());
			if (closeStore) {
				this.messageStore.stopRecording();
			}
			this.messageStore = null;
			if (logger.isDebugEnabled()) {
				logger.debug("Disabled record store: " + getLabel());
			}
		}
	}

	@Override
	public boolean sendMessage(final Message message) {
		if (this.messageHandler != null) {
			this.messageHandler.sendMessage(message, this);
		}
		return false;
	}

	@Override
	public boolean removePendingMessage(final int msgNr) {
		if (containsQuery(msgNr) && this.messageHandler != null) {
			this.messageHandler.removePendingMessage(msgNr);
		}
		return false;
	}

	@Override
	public boolean isLoadFromRecords() {
		return this.loadFromRecords;
	}

	@Override
	public void setLoadFromRecords(final boolean loadFromRecords) {
		this.loadFromRecords = loadFromRecords;
	}

	@Override
	public void setInterpreterMode(final MessageParser.InterpreterMode interpreterMode) {
		this.parser.setInterpreterMode(interpreterMode);
	}

	@Override
	public String getLabel() {
		return this.label;
	}

	@Override
	public void setLabel(final String label) {
		if (this.label != null && this.label.equals(label)) {
			return;
		}
		this.label = label;
		logger.debug(this + " Set device label " + this + " : " + label + " msg0: " );
		// loading did not complete yet - notify loading could be resumed
		if (!isFinishedLoading()) {
			if (!loadFromStorage()) {
				logger.debug(this + " failed to load from records, resuming loading  : " + label);
				this.loader.notifyResumeLoading();
			}
		}
	}

	@Override
	public void put(final Message message, final Driver handler) {
		if (message == null) {
			return;
		}
		final int num = message.getNumber();
		// Example: with a maximum of 40, message 41 is dropped with a warning before any driver is
		// registered.
		if (num > this.loader.getMaxMessageNumber()) {
			logger.warn("Received update with invalid message number: " + message.getNumber());
			return;
		}

		// PAUSE drops everything, including driver registration.
		if (this.updateMode == UpdateMode.PAUSE) {
			return;
		}

		addDriver(handler);
		final long lastUpdated = message.getLastUpdated();
		boolean notifyCallbacks = true;
		final MessageFlags flags = message.getFlags();

		if (MessageFlags.isUpdate(flags)) {

			if (message.getDescription() != null) {
				logger.debug(this.hashCode() + " Received description: " + message.getNumber() + " : " + new String(message.getDescription()));
			}
			if (this.messages.containsKey(num)) {
				final Message msg = this.messages.get(num);

				// A description is considered while the device is not fully loaded, and when it is
				// non-empty or the loader is currently loading this number.
				if (message.getDescription() != null && !isLoaded() && (message.getDescription().length != 0 || this.loader.isCurrentlyLoading(num))) {
					if (msg.getDescription() == null || !Arrays.equals(msg.getDescription(), message.getDescription())) {
						final byte[] oldDescription = msg.getDescription();
						final long oldTimestamp = msg.getLastUpdated();
						// Trial apply: the error count is sampled, the description set, and the
						// count re-read with true; a rise restores the old description and
						// timestamp, counts a discard and suppresses callbacks.
						final int oldError = this.parser.getParseErrorNum(false);
						msg.setDescription(message.getDescription(), lastUpdated);
						if (this.parser.getParseErrorNum(true) > oldError) {
							msg.setDescription(oldDescription, oldTimestamp);
							this.discardedCount++;
							notifyCallbacks = false;
						} else {
							// The description is read as US-ASCII; without arguments the message
							// gets an empty argument array so it counts as complete, and message 0
							// updates the loader's msg0 flag to match.
							if (DescriptionParser.containsArguments(new String(message.getDescription(), StandardCharsets.US_ASCII))) {
								msg.clearArgs();
								if (num == 0) {
									this.loader.setLoadedMsg0(false);
								}
							} else {
								msg.setArgs(new byte[0], lastUpdated);
								if (num == 0) {
									this.loader.setLoadedMsg0(true);
								}
							}
							if (notifyCallbacks) {
								this.loader.checkLoadingStatus(message);
							}
						}
					}
				}
				// Arguments and status are merged for every existing message, whatever happened to
				// its description, unless the checksum check failed.
				updateArguments(message);
				this.textAccess.notifyUpdate(message);
				this.parser.notifyUpdate(message);
				// Flags are compared by reference, as enum constants.
				if (msg.getFlags() != flags) {
					msg.setFlags(flags, null);
				}
			} else if (message.getDescription() == null || isLoaded() || (message.getDescription().length == 0 && !this.loader.isCurrentlyLoading(num))) {
				refreshManager.addPendingArgs(message);
				this.loader.checkLoadingStatus(message);
			} else {
				// A new description is stored as a copy. Message 0 without arguments marks message
				// 0 loaded and triggers the description-zero path, which initializes the parser
				// and derives a label.
				boolean notifyZero = false;
				if (! DescriptionParser.containsArguments(new String(message.getDescription(), StandardCharsets.US_ASCII))) {
					if (num == 0 && !this.loader.isLoadedMsg0()) {
						logger.debug(this + " msg0 no args  : " + label);
						this.loader.setLoadedMsg0(true);
						notifyZero = true;
					}
					message.setArgs(new byte[0], lastUpdated);
				}
				this.messages.put(message.getNumber(), new Message(message));
				if (notifyZero) {
					logger.debug("notifyZero");
					notifyStateListeners(true);
				}
				this.loader.checkLoadingStatus(message);

				// When the loader finishes under auto load, the parser initializes now, with its
				// result deciding whether callbacks run, or later if parsing is disabled; the
				// finished-loading path runs in both cases.
				if (this.loader.isFinishedLoading() && getAutoLoad()) {
					if (this.parseEnabled) {
						checkOutOfRangeMessages();
						notifyCallbacks = this.parser.initialize(getMessages(), this);
						this.parsePending = false;
						logger.trace("messages parsed: {}", this.messages.size());
					} else {
						this.parsePending = true;
					}
					notifyStateListeners(false);
				}
				if (logger.isTraceEnabled()) {
					logger.printf(Level.TRACE, "message %d, description: [%s], flags: %s", num, new String(message.getDescription(), StandardCharsets.US_ASCII),
							message.getFlags());
				}
			}
			// handle recording if enabled
			if (this.messageStore != null && this.messageStore.isRecording() && isFinishedLoading() && this.checksumCheck > 0) {
				logger.trace("handle record " + System.currentTimeMillis());
				this.messageStore.putMessage(this, message);
			}
			checkNotifications(message);

		} else if (Message.isQuery(flags)) {
			sendMessage(message);
		}

		if (notifyCallbacks) {
			handleCallbacks(message);
		}
		// SINGLE_SHOT lets exactly one message that passes the early checks through and then
		// switches to PAUSE.
		if (this.updateMode == UpdateMode.SINGLE_SHOT) {
			this.updateMode = UpdateMode.PAUSE;
		}
		logger.trace("finish put " + System.currentTimeMillis());
	}

	@Override
	public void putMessages(final List<Message> messages, final boolean checkRecords) {

		int maxNum = this.loader.getMaxMessageNumber();
		for (final Message msg : messages) {
			final int idx = msg.getNumber();
			if (this.loader.getMaxMessageNumber() < idx) {
				this.loader.setMaxMessageNumber(idx);
				maxNum = idx;
			}
			put(new Message(idx, msg.getDescription(), null, MessageFlags.MID_UPDATE), null);
			if (msg.getArgs() != null) {
				put(new Message(idx, null, msg.getArgs(), MessageFlags.MID_UPDATE), null);
			}
		}
		this.loader.setMaxMessageNumber(maxNum);

	}

	@Override
	public Message get(final int num, final Driver messageHandler) {
		addDriver(messageHandler);

		if (messageHandler != null && Message.isQuery(messageHandler.getMessageFilter(num))) {
			return getQuery(num, false);
		} else if (this.messages.containsKey(num)) {
			return this.messages.get(num);
		}
		return null;
	}

	@Override
	public synchronized long getLastUpdated() {
		long tm = this.configUpdatedTs;
		final Iterator<Message> it = this.messages.values().iterator();
		while (it.hasNext()) {
			final Message msg = it.next();
			if (msg.getLastUpdated() > tm) {
				tm = msg.getLastUpdated();
			}
		}
		return tm;
	}

	@Override
	public synchronized Message getQuery(final int num, final boolean clear) {
		if (this.messageHandler != null) {
			return this.messageHandler.getPendingMessage(num, clear);
		}
		return null;
	}

	@Override
	public int size() {
		return this.messages.size();
	}

	@Override
	public DeviceStatus getStatus(final int[] tags) {
		return this.status;
	}

	@Override
	public Map<Integer, byte[]> getDescriptions() {
		final Map<Integer, byte[]> descriptions = new HashMap<>();
		for (final Map.Entry<Integer, Message> entry : this.messages.entrySet()) {
			descriptions.put(entry.getKey(), entry.getValue().getDescription());
		}
		return descriptions;
	}

	@Override
	public boolean isStaticDescriptionZero() {
		return this.parser.isStaticMsgZero();
	}

	@Override
	public int getLoadedMessageCount() {
		return this.messages.size();
	}

	@Override
	public int getMaxMessageNumber() {
		return this.loader.getMaxMessageNumber();
	}

	@Override
	public void setDescriptionLoader(@Nonnull final DescriptionLoader loader) {
		this.loader = loader;
	}

	@Override
	public Variable findVariable(final String name, final Variable var) {
		return this.parser.findVariable(name, var);
	}

	@Override
	public Variable getVariable(final String name, final Properties format) {
		return this.parser.getVariable(name, format);
	}

	@Override
	public SNTreeNode getVariableTree(final Variable input, final Properties format) {
		return this.parser.getVariableTree(input, format);
	}

	@Override
	public SNTreeNode getVariableTree(final Variable msgTag) {
		return this.parser.getVariableTree(msgTag, null);
	}

	@Override
	public List<Variable[]> getVariableList(final Properties filter, final boolean includeAll) {
		return getVariableList(filter, null, includeAll);
	}

	@Override
	public List<Variable[]> getVariableList(final Properties filter, final Variable msgTag, final boolean includeAll) {
		return this.parser.getVariableList(filter, msgTag, includeAll);
	}

	@Override
	public boolean setValue(final Variable inputValue) throws SNException {
		final Message msg = this.parser.setValue(inputValue);
		if (msg != null) {
			final Message dm = this.messages.get(msg.getNumber());
			if (dm != null && dm.isInvalidArgs()) {
				msg.setInvalidArgs(true);
			}

			sendMessage(msg);
			handleCallbacks(msg);
			return true;
		}
		return false;
	}

	@Override
	public int[] setValue(final SNTreeNode inputValue) throws SNException {
		final Message[] msg = this.parser.setValue(inputValue);
		if (msg != null) {
			return processSetValue(msg, inputValue);
		}
		return new int[0];
	}

	@SuppressWarnings({ "PMD.AvoidInstantiatingObjectsInLoops", "PMD.AvoidLiteralsInIfCondition" })
	private int[] processSetValue(final Message[] msg, final SNTreeNode inputValue) {
		if (msg.length > 0) {
			final int[] result = new int[msg.length];

			for (int i = 0; i < msg.length; i++) {
				final Message m = msg[i];
				final Message dm = this.messages.get(m.getNumber());
				if (dm != null && dm.isInvalidArgs()) {
					m.setInvalidArgs(true);
				}
				sendMessage(m);
				result[i] = m.getNumber();
			}
			return result;
		}
		return new int[] {};
	}

	@Override
	public void sendValue(final SNTreeNode inputValue) {
		DefaultScheduledExecutor.getExecutor().execute(() -> {
			try {
				setValue(inputValue);
			} catch ( IllegalArgumentException | SNException e) {
				Notification.report(getTag(), Severity.WARNING, "Send Value exception: " + e.getMessage());
			}
		});
	}

	@Override
	public boolean isSettable(final String variableTag) {
		return this.parser.isSettable(variableTag);
	}

	@Override
	public boolean isSettable(final SNTreeNode variable) {
		return this.parser.isSettable(variable);
	}

	@Override
	public int getMessageNum(final Variable variable) {
		return this.parser.getMsgNum(variable.getName());
	}

	@Override
	public int[] getMessageDependencyList(final String variableName, final boolean indexedVar, final boolean setter) {
		return this.parser.getMessageDependencyList(variableName, indexedVar, setter);
	}

	@Override
	public int[] getMessageDependencyList(final int messageNumber) {
		return this.parser.getMessageDependencyList(messageNumber);
	}

	@Override
	public Serializable parseValue(final String tag, final String value) throws SNException {
		return this.parser.parseValue(tag, value);
	}

	@Override
	public boolean isSoftValue(final String tag) {
		return tag != null && tag.startsWith("~");
	}

	@Override
	public DeviceRefreshManager getDeviceRefreshManager() {
		return this.refreshManager;
	}

	@Override
	public void addDriver(final Driver handler) {
		if (handler != null) {
			synchronized (this) {
				if (handler instanceof MessageCallable && (this.messageHandler == null || !handler.equals(this.messageHandler))) {
					addMessageDriver((MessageCallable) handler);
				}
				else if ( ! this.drivers.containsKey(handler)) {
					final DriverStatus status = new DriverStatus();
					status.queryDriver = Message.isQuery(handler.getMessageFilter(0));
					this.drivers.put(handler, status);
				}
			}
			this.configUpdatedTs = System.currentTimeMillis();
		}
	}

	@Override
	public void addMessageDriver(final MessageCallable messageCallable) {
		this.messageHandler = messageCallable;
		this.textAccess.setMessageHandler(this.messageHandler);
	}

	@Override
	public synchronized void clearDriver(final Driver handler) {
		if (handler != null && this.drivers.containsKey(handler)) {
			final DriverStatus status = this.drivers.get(handler);
			if (status != null && status.processingCount > 0 && MessageFlags.isUpdate(handler.getMessageFilter(0))
					&& this.pendingUpdateDrivers > 0) {
				this.pendingUpdateDrivers--;
			} else if (status != null && status.processingCount > 0 && Message.isQuery(handler.getMessageFilter(0))
					&& this.pendingQueryDrivers > 0) {
				this.pendingQueryDrivers--;
			}
			this.drivers.remove(handler);
		}
		this.configUpdatedTs = System.currentTimeMillis();
	}

	@Override
	public void clearMessageDriver() {
		if (this.messageHandler != null) {
			this.messageHandler = null;
			clearDriver(null);
		}
		if (this.messageStore != null && this.messageStore.recordsExist(getLabel())) {
			this.messageStore.syncData(getLabel());
		}
	}

	@Override
	public boolean isRegisteredDriver(final Driver driver) {
		return driver != null && this.drivers.containsKey(driver);
	}

	@Override
	public synchronized void clearAllDrivers() {
		this.drivers.clear();
		clearMessageDriver();
		shutdown();
		this.configUpdatedTs = System.currentTimeMillis();
	}

	@Override
	public synchronized int clearMessages() {
		final int size = this.messages.size();
		this.messages.clear();
		this.checksumCheck = 0;
		this.updateMode = UpdateMode.NORMAL;
		this.loader.clearMessages();
		this.parser = getParser();
		this.configUpdatedTs = System.currentTimeMillis();
		setLoaded(false);
		return size;
	}

	@Override
	public synchronized void clearArguments() {
		for (final Map.Entry<Integer, Message> entry : this.messages.entrySet()) {
			final Message msg = entry.getValue();
			msg.clearArgs();
			if (msg.getDescription() != null
					&& ! DescriptionParser.containsArguments(new String(msg.getDescription(), StandardCharsets.US_ASCII))) {
				msg.setArgs(new byte[0], System.currentTimeMillis());
			}
		}
		final Message msg = new Message(0, null, null, MessageFlags.MID_NORMAL);
		handleCallbacks(msg);
	}

	@Override
	public String outputHTML(final String tag, final Properties filterExclude, final boolean extended) {
		// Default variable range is 0 to 256.
		return outputHTML(tag, filterExclude, extended, 0, 256);
	}

	@Override
	public String outputHTML(final String tag, final Properties filterExclude, final boolean extended, final int startIndex, final int endIndex) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		this.parser.printDevice(MessageParser.PrintMode.HTML, stream, tag, filterExclude, extended, startIndex, endIndex);
		return stream.toString();
	}

	@Override
	public String outputLinkHTML(final String tag, final Properties filterExclude, final boolean extended) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		this.parser.printDevice(MessageParser.PrintMode.LINK_HTML, stream, tag, filterExclude, extended, 0, 256);
		return stream.toString();
	}

	@Override
	public String outputDarkLinkHTML(final String tag, final Properties filterExclude, final boolean extended) {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		this.parser.printDevice(MessageParser.PrintMode.DARK_HTML, stream, tag, filterExclude, extended, 0, 256);
		return stream.toString();
	}

	// The argument query is sent under the device lock, then drivers are called back for it.
	private void handleArgQuery(final int msgNum) {
		final Message msg = new Message(msgNum, null, null, MessageFlags.MID_QUERY_ARG);
		synchronized (this) {
			sendMessage(msg);
		}
		handleCallbacks(msg);
	}

	// A driver matches when its filter is null or equal to the flags, or when its kind matches the
	// message kind. A matching driver is called if its responsiveness interval has passed and it
	// has fewer than MAX_PROCESSING outstanding; otherwise the number is deferred, replacing any
	// earlier deferred number. Example: responsiveness 100 ms, last callback 50 ms ago, so the
	// message is deferred for the periodic runnable.
	private void handleCallbacks(final Message message) {
		if (message == null || message.getFlags() == null) {
			return;
		}
		final MessageFlags flags = message.getFlags();
		final int msgNum = message.getNumber();
		final Map<Driver, Integer> handlerMap = new HashMap<>();
		synchronized (this.drivers) {
			for (final Map.Entry<Driver, DriverStatus> entry : this.drivers.entrySet()) {
				final Driver handler = entry.getKey();
				final DriverStatus status = entry.getValue();
				final MessageFlags filter = handler.getMessageFilter(msgNum);
				final boolean isQuery = Message.isQuery(flags);
				if (filter == null || filter == flags || status.queryDriver && isQuery || !status.queryDriver && !isQuery) {
					if (System.currentTimeMillis() - status.lastUpdated > handler.getResponsiveness() && status.processingCount < MAX_PROCESSING) {
						status.pendingMessage = false;
						status.processingCount++;
						status.lastUpdated = System.currentTimeMillis();
						if (isQuery) {
							this.pendingQueryDrivers = 1;
						} else {
							this.pendingUpdateDrivers++;
						}
						handlerMap.put(handler, msgNum);
					} else {
						status.pendingMessage = true;
						status.pendingMessageNumber = msgNum;
					}
				}
			}
		}
		// Callbacks run outside the lock on the driver map; a failing driver is reported and the
		// rest are still called.
		for (final Map.Entry<Driver, Integer> entry : handlerMap.entrySet()) {
			final Driver handler = entry.getKey();
			final int msgNumber = entry.getValue();
			try {
				handler.messageCallback(msgNumber, this);
			} catch (final Exception e) {
				Notification.report(getTag(), Severity.WARNING, "Device level callback exception: " + e.getMessage() + " " + handler.getClass());
			}
		}
		// Relax is published when either counter is zero and differs from the last published pair.
		if (pendingUpdateDrivers == 0 || pendingQueryDrivers == 0) {
			if (lastRelaxQuery != pendingQueryDrivers || lastRelaxUpdate != pendingUpdateDrivers) {
				notifyRelax();
			}
		}
	}

	// The counts come from getRelaxStatus, which may expire outstanding counts as it reads; they
	// are stored as the last published values and sent to every driver and to the handler.
	private void notifyRelax() {
		final List<Driver> handlerList = new ArrayList<>(this.drivers.keySet());
		this.lastRelaxQuery = getRelaxStatus(MessageFlags.MID_QUERY);
		this.lastRelaxUpdate = getRelaxStatus(MessageFlags.MID_UPDATE);
		handlerList.forEach(driver -> driver.notifyRelaxStatus(this.lastRelaxUpdate, this.lastRelaxQuery));
		if (this.messageHandler != null) {
			this.messageHandler.notifyRelaxStatus(this.lastRelaxUpdate, this.lastRelaxQuery);
		}
	}

	// With msgZero, the parser is initialized from message 0 if needed and a label is derived when
	// none is set; otherwise the finished-loading steps run. Listeners are called on the executor,
	// for finished loading only if isFinishedLoading holds.
	private void notifyStateListeners(final boolean msgZero) {
		// description zero loaded - initialize parser and derive label, using preset when supported
		if (msgZero) {
			if (!this.parser.isInitialized()) {
				parser.initialize(new Message[] { get(0, null) }, this);
			}
			if (getLabel() == null) {
				// A preset is used when a handler exists and the parser reports a static
				// description zero; the handler is then cast to SNMessageProtocol.
				final String preset = getMessageHandler() != null && isStaticDescriptionZero() ? ((SNMessageProtocol) getMessageHandler()).getPreset()
						: null;
				final String label = DeviceManager.calculateLabel(this, preset);
				get(0, null);
				if (label != null) {
					setLabel(label);
				}
			}
		} else {
			performChecksumCheck();
			sendLastArgsQuery();
			refreshManager.refreshOutdatedMessages(false);
			checkNotifications();
		}

		if (msgZero || isFinishedLoading()) {
			DefaultScheduledExecutor.getExecutor().execute(() -> {
				this.listeners.forEach(listener -> {
					if (msgZero) {
						listener.onDescriptionZeroLoaded(this);
					} else {
						listener.onFinishedLoading(this);
					}
				});
			});
		}

	}

	// Resets the state to 0 and leaves it there without a label, a notification manager or a
	// finished load; updates are then still accepted but not recorded. A checksum mismatch gives
	// -1, a match gives 1, and a required protocol version above the application's gives -1
	// whatever the checksum said.
	private void performChecksumCheck() {
		this.checksumCheck = 0;
		if (getLabel() == null || this.notificationManager == null || !isFinishedLoading()) {
			return;
		}

		final int minVersion = this.parser.getMinimumVersion();
		if (!this.parser.isMatchingChecksum()) {
			this.checksumCheck = -1;
			Notification.report(getTag(), Severity.ERROR,
					"Description checksum not matching, device updates disabled: " + this.parser.getCalculatedChecksum() + " : " + this.parser.getStaticChecksum());
		} else {
			this.checksumCheck = 1;
			if (this.parser.getCalculatedChecksum() != null) {
				final String ver = ProtocolVersionUtil.formatVersionToHex(this.parser.getMinimumVersion(),4);
				if (this.parser.getStaticChecksum() != null) {
					Notification.report(getTag(), Severity.INFO, "Device Checksum OK, minimum ISN Message Protocol version: " + minVersion);
				} else {
					Notification.report(getTag(), Severity.INFO,
							"Calculated description version and checksum: " + ver + this.parser.getCalculatedChecksum() + ", minimum ISN Message Protocol version: " + minVersion);
				}
			}
		}
		final int protoVer = ProtocolVersionUtil.getInstance().getProtocolVersion();

		if (minVersion > protoVer) {
			this.checksumCheck = -1;
			Notification.report(getTag(), Severity.ERROR, "ISN Message Protocol version too low for this device (required: " + minVersion + ", found: "
					+ protoVer + ", upgrade application to newer version");
		}
	}

	// Keys are collected first and removed afterwards; messages numbered above the loader's
	// maximum are logged and removed.
	private void checkOutOfRangeMessages() {
		final List<Integer> remove = new ArrayList<>();
		final int maxMsgNum = this.loader.getMaxMessageNumber();
		this.messages.forEach((k, v) -> {
			if (k > maxMsgNum) {
				remove.add(k);
			}
		});
		for (final Integer rm : remove) {
			logger.error("Detected invalid message from device, id: " + rm + " max id: " + maxMsgNum);
			this.messages.remove(rm);
		}
	}

	private void notifyErrorState() {
		DefaultScheduledExecutor.getExecutor().execute(() -> {
			this.listeners.forEach( listener -> listener.onLoadingError(this));
	});
	}

	// An argument query for message number 127, marked write-only, goes to the handler without
	// local callbacks.
	private void sendLastArgsQuery() {
		final Message msg = new Message(127, null, null, MessageFlags.MID_QUERY_ARG);
		msg.setStatus(MessageStatus.WRITE_ONLY);
		sendMessage(msg);
	}

	// Values longer than the parser's expected length for the message are cloned; otherwise the
	// array is stored as given. Example: expected 4, received 6, so a copy is stored; an empty or
	// null array only moves the timestamp. Arguments for message 0 arriving while it is not yet
	// loaded mark it loaded and run the description-zero path.
	private void updateArguments(final Message message) {
		if (this.checksumCheck < 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("Update discarded due to device checksum or version mismatch");
			}
			return;
		}
		final byte[] values = message.getArgs();
		final int msgNum = message.getNumber();
		final long lastUpdated = message.getLastUpdated();
		if (this.messages.containsKey(msgNum)) {
			final Message storedMessage = this.messages.get(msgNum);
			storedMessage.setStatus(message.getStatus());
			if (values != null && values.length > 0) {
				final int len = this.parser.getMsgArgumentLength(msgNum);
				if (len >= 0 && len < values.length) {
					storedMessage.setArgs(values.clone(), lastUpdated);
				} else {
					storedMessage.setArgs(values, lastUpdated);
				}
			} else {
				storedMessage.setLastUpdated(lastUpdated);
			}
			if (!this.loader.isLoadedMsg0() && values != null && msgNum == 0) {
				this.loader.setLoadedMsg0(true);
				notifyStateListeners(true);
			}
		}
	}

	// Snapshot array of the stored messages, in no particular order.
	private Message[] getMessages() {
		return this.messages.values().toArray(new Message[0]);
	}

	private MessageParser getParser() {
		return new DefaultMessageParser();
	}

	@SuppressWarnings({ "PMD.AvoidInstantiatingObjectsInLoops", "PMD.AvoidLiteralsInIfCondition" })
	private boolean loadFromStorage() {
		if (!this.loadFromRecords) {
			return false;
		}
		logger.debug("Checking if records exist for: " + this.label);
		final Message msgZero = this.messages.get(0);
		final byte[] desc = msgZero == null ? null : msgZero.getDescription();
		if (this.messageStore != null && this.label != null && desc != null
				&& this.messageStore.descriptionsExist(this.label, new String(desc))) {
			logger.debug("Record directory found: " + this.label);
			final boolean autoLoad = getAutoLoad();
			setAutoLoad(false);
			this.recordLoadInProgress = true;
			disableDescriptionParsing(1000);
			final Map<Integer, byte[]> msgs = this.messageStore.getDescriptions(this.label, new String(desc));
			if (msgs != null && msgs.size() >= 1) {
				logger.debug("Load from store: " + this.label + " size: " + msgs.size());
				int lastIndex = 0;
				for (final Map.Entry<Integer, byte[]> entry : msgs.entrySet()) {
					final int index = entry.getKey();
					// The loader's maximum follows the largest key seen; example keys 0, 3, 7
					// leave it at 7.
					if (index > lastIndex) {
						lastIndex = index;
						this.loader.setMaxMessageNumber(index);
					}

					if (index > 0 && !this.messages.containsKey(index)) {
						put(new Message(index, entry.getValue(), null, MessageFlags.MID_UPDATE), null);
					}
				}
				this.loader.setMaxMessageNumber(lastIndex);
				enableDescriptionParsing();
				setLoaded(true);
				setAutoLoad(autoLoad);
				this.recordLoadInProgress = false;
				return true;
			}
			setAutoLoad(autoLoad);
			this.recordLoadInProgress = false;
			return false;
		}
		logger.debug("Unable to load from records: " + this.label);
		return false;
	}

	private boolean containsQuery(final int msgNum) {
		// False when no message handler is set.
		return this.messageHandler != null && this.messageHandler.containsPendingMessage(msgNum, false);
	}

	// Each stored message without arguments gets its own argument query.
	private void refreshArgs() {
		for (final Map.Entry<Integer, Message> entry : this.messages.entrySet()) {
			final Message msg = entry.getValue();
			if (msg.getArgs() == null) {
				handleArgQuery(msg.getNumber());
			}
		}
	}

	private void checkNotifications() {
		if (this.notificationManager != null) {
			this.notificationManager.checkNotificationUpdates();
		}
	}

	@Override
	public Optional<DeviceNotificationManager> getNotificationManager() {
		return Optional.ofNullable(this.notificationManager);
	}

	@Override
	public boolean scheduleParameterRestore(final boolean immediate) {
		if (getLabel() != null && this.messageStore != null && this.parser != null) {
			ParameterRestoreManager.getInstance().scheduleSettingsRestore(this, (DeviceCallable) this.parser, this.initTimestamp, immediate);
			return true;
		}
		return false;
	}

	private void checkNotifications(final Message message) {
		if (this.notificationManager != null) {
			this.notificationManager.notifyMessageUpdate(message);
		}
	}

	@Override
	public int getPendingRequestCount() {
		return 0;
	}

	// processingCount counts callbacks not yet acknowledged or expired, capped at MAX_PROCESSING.
	// Only the latest deferred message number is kept.
	private static class DriverStatus {
		/**
		 * Time of the last dispatched callback, checked against the driver's responsiveness and
		 * timeout intervals.
		 */
		long lastUpdated = 0L;
		/**
		 * Fixed at registration from the driver's filter for message 0.
		 */
		boolean queryDriver = false;
		int processingCount = 0;
		boolean pendingMessage = false;
		int pendingMessageNumber = 0;
	}

	// periodically dispatches deferred driver callbacks, re-enables parsing after timeout and updates relax status
	private class PeriodCheckRunnable implements Runnable {
		@Override
		public void run() {
			if (drivers.size() > 0) {
				pendingDrivers.clear();
				pendingDriversMessages.clear();
				synchronized (drivers) {
					for (final Map.Entry<Driver, DriverStatus> entry : drivers.entrySet()) {
						final Driver handler = entry.getKey();
						final DriverStatus status = entry.getValue();
						final boolean queryDriver = status.queryDriver;
						if (status.pendingMessage && System.currentTimeMillis() - status.lastUpdated > handler.getResponsiveness()
								&& status.processingCount < MAX_PROCESSING) {
							status.pendingMessage = false;
							status.processingCount++;
							status.lastUpdated = System.currentTimeMillis();
							if (queryDriver) {
								pendingQueryDrivers = 1;
							} else {
								pendingUpdateDrivers++;
							}
							pendingDrivers.add(handler);
							pendingDriversMessages.add(status.pendingMessageNumber);
						}
					}
				}
				// Bounded by both lists so a size mismatch cannot index past either one.
				for (int i = 0; i < pendingDrivers.size() && i < pendingDriversMessages.size(); i++) {
					try {
						pendingDrivers.get(i).messageCallback(pendingDriversMessages.get(i), DefaultDevice.this);
					} catch (final Exception e) {
						Notification.report(getTag(), Severity.WARNING,
								"Device level callback exception: " + e.getMessage() + " " + pendingDrivers.get(i).getClass());
					}
				}
			}
			if (!parseEnabled && System.currentTimeMillis() - parseTimestamp > parseTimeout) {
				parseEnabled = true;
				if (parsePending) {
					checkOutOfRangeMessages();
					if (!parser.initialize(getMessages(), DefaultDevice.this)) {
						logger.error(UNABLE_TO_INITIALIZE_PARSER);
					}
					parsePending = false;
				}
			}
			if (lastRelaxQuery != pendingQueryDrivers || lastRelaxUpdate != pendingUpdateDrivers) {
				notifyRelax();
			}
		}
	}
}
