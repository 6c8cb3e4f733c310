/*
 * Abstract base for physical-layer links: it tracks connection state, runs a heartbeat ping while
 * connected, and reports connect and disconnect events to listeners shared by every instance.
 * setIdentifiers loads the preset's heartbeat and stream-attach flags and matches custom protocol
 * suffixes. setState passes each new state to processNewState: CONNECTED resets the heartbeat
 * counters, starts the ping task and can attach a stream, INACTIVE or ERROR stop the ping, and
 * DISCONNECTING notifies listeners. Subclasses supply write, sendData and the disconnect methods,
 * and listener callbacks run in submission order on one background thread.
 */
package org.melnolin.sn.protocol.phy;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public abstract class SNPhysicalProtocol extends SNProtocol {
	/**
	 * Suffix-to-ID table shared by all instances; setIdentifiers lowercases the identifier and
	 * preset before endsWith, so a key containing uppercase letters can never match.
	 */
	private static final Map<String, Integer> customProtocols = new HashMap<>();
	/**
	 * Copy-on-write, so notification tasks can iterate while listeners are added or removed on
	 * other threads.
	 */
	private static final List<PhysicalProtocolListener> listeners = new CopyOnWriteArrayList<>();
	private static final Logger logger = LogManager.getLogger(SNPhysicalProtocol.class);
	/**
	 * Single worker thread: listener events are delivered one at a time, in the order they were
	 * submitted, away from the caller's thread.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	private ScheduledFuture<?> pingFuture;
	protected boolean parseHex = false;
	private boolean heartbeat = true;
	private boolean attachStreamProtocol = false;
	private boolean autoConnect = false;
	/**
	 * Pings written since the last switch to CONNECTED; the ping task disconnects once it reaches
	 * heartbeatLimit.
	 */
	int heartbeatCount = 0;
	protected boolean heartbeatError = false;
	private boolean customProtocolEnabled = false;
	private int customProtocolID = -1;
	protected State state = State.INACTIVE;
	long lastRxTime = 0;
	long lastTxTime = 0;
	boolean dumpData = false;
	protected String lineBreak = "\n";

	public enum State {
		INACTIVE("Inactive"), CONNECTING("Connecting"),
		DISCONNECTING("Disconnecting"), CONNECTED("Connected"), ERROR("Error");
		private final String name;

		private State(String name){
			this.name = name;
		}

		public String toString(){
			return name;
		}

		/**
		 * Matches the display name, e.g. "Connected" gives CONNECTED; an unknown name returns
		 * null, and a null argument throws NullPointerException.
		 */
		public static State parseState(String rawState) {
			for (State state : values()) {
				if(rawState.equals(state.toString())){
					return state;
				}
			}
			return null;
		}
	};



	public boolean isHeartbeatError() {
		return heartbeatError;
	}

	/**
	 * Transmits raw data through the connection channel.
	 * @param data Data buffer to be sent over the channel
	 * @param length Length of the data buffer
	 */
	protected void writeStreamData(byte[] data, int length) {
		write(data, length);
	}

	public boolean isConnected() {
		return state == State.CONNECTED;
	}

	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	public boolean isAutoConnected(){
		return this.autoConnect;
	}

	public State getState() {
		return state;
	}

	public String getCommunicationParameters() {
		return getID();
	}

	/**
	 * The field is assigned before processNewState runs, so anything it starts already sees the
	 * new state.
	 */
	protected void setState(State state) {
		this.state = state;
		processNewState(state);
	}


	/**
	 * CONNECTING and DISCONNECTING leave an existing ping task scheduled; the task checks
	 * isConnected on each tick and does nothing while the link is not connected.
	 */
	private void processNewState(State state) {
		if(state == State.CONNECTED) {
			heartbeatError = false;
			heartbeatCount = 0;
			startHeartbeatPingThread();
			if(isAttachStreamProtocolEnabled()) {
				this.attachStream();
			}
		} else if(state == State.INACTIVE || state == State.ERROR){
			stopHeartbeatPingThread();
		}
		if(state == State.DISCONNECTING) {
			notifyStartDisconnect(this);
		}
	}


	/**
	 * Transmits raw data through the connection channel.
	 * @param data Data buffer to be sent over the channel
	 * @param length Length of the data buffer
	 */
	public void writeDirectly(byte[] data, int length) {
		writeStreamData(data, length);
	}

	@Override
	public Layer getLayer() {
		return Layer.PHYSICAL;
	}

	@Override
	protected ObjectNode formatStatusNode(ObjectNode node) {
		node.put("preset", this.getPreset());
		// Current time in seconds with three decimals, e.g. 12345 ms becomes 12.345.
		node.put("time", NumUtil.formatNumber(System.currentTimeMillis()/1000.0, 3, false));
		return node;
	}

	@Override
	public void setIdentifiers(String identifier, String preset) {
		super.setIdentifiers(identifier, preset);
		logger.trace("Preset: " + preset + " heartbeat mode: " + preferencesHandler.getHeartbeatPingMode(preset));
		setHeartbeatPing(preferencesHandler.getHeartbeatPingMode(preset));
		setAttachStreamProtocol(preferencesHandler.getAttachStreamProtocol(preset));
		// Every matching entry calls setCustomProtocol, so when several suffixes match, the last
		// one in HashMap order wins, and that order is unspecified. The flag is never cleared
		// here.
		for (Map.Entry<String, Integer> entry : customProtocols.entrySet()) {
			String key = entry.getKey();
			if ((identifier != null && identifier.toLowerCase().endsWith(key)) ||
					(preset != null && preset.toLowerCase().endsWith(key))) {
				this.setCustomProtocol(entry.getValue());
			}
		}
	}

	public void setHeartbeatPing(boolean enable) {
		heartbeat = enable;
	}

	public boolean isHeartbeatPingEnabled() {
		return heartbeat;
	}

	/**
	 * Enables automatic stream opening when the physical protocol channel gets established successfully
	 */
	public void setAttachStreamProtocol(boolean attachStreamProtocol) {
		this.attachStreamProtocol = attachStreamProtocol;
	}

	public boolean attachStream() {
		// Success means the upper bind lookup returned a non-null protocol.
		return getUpperProtocolBind(1, true) != null;
	}

	public boolean isAttachStreamProtocolEnabled() {
		return this.attachStreamProtocol;
	}

	public String getAttachedStreamProtocolInfo() {
		// Returns null unless attaching is enabled and the first upper bind is a stream protocol.
		if(attachStreamProtocol) {
			SNProtocol attachedProtocol = this.getFirstUpperBind();
			if(attachedProtocol != null && attachedProtocol instanceof SNStreamProtocol) {
				return ((SNStreamProtocol)attachedProtocol).getStreamPortWithClientCount();
			}
		}
		return null;
	}

	public void setCustomProtocol(int protocolID) {
		customProtocolEnabled = true;
		this.customProtocolID = protocolID;
	}

	public boolean isCustomProtocolEnabled() {
		return customProtocolEnabled;
	}

	public int getCustomProtocolID() {
		return this.customProtocolID;
	}

	/**
	 * Enables or disables raw data dumping and stores the mode for the current preset
	 * @param enable True - dump is enabled, false - is disabled
	 */
	public void setDumpData(boolean enable) {
		this.dumpData = enable;
		logger.debug(this.toString() + " Set DUMP: " + enable);
		// Persists the mode under the current preset, so setIdentifiers must already have set it.
		preferencesHandler.setDumpDataMode(this.getPreset(), enable);
	}

	public String getLineBreak() {
		return this.lineBreak;
	}

	public boolean isDumpEnabled() {
		return dumpData;
	}

	/**
	 * Returns time stamp for the last RX activity.
	 * @return Last RX stamp
	 */
	public long getLastRxTimestamp() {
		return lastRxTime;
	}

	/**
	 * Returns time stamp for the last TX activity.
	 * @return Last TX stamp
	 */
	public long getLastTxTimestamp() {
		return lastTxTime;
	}

	public abstract int disconnect();
	public abstract int disconnectOnError();

	@Override
	public String getDataUnit() {
		return "B";
	}

	@Override
	public boolean isValidProtocolID(int id) {
		// Any protocol ID is accepted at this layer.
		return true;
	}

	protected abstract void write(byte[] data, int length);

	@Override
	public abstract int sendData(byte[] outputData, int length, int protocolID, SNProtocol senderProtocol);

	public AdapterType getAdapterType() {
		return AdapterType.UNDEFINED;
	}

	@Override
	public String toString(){
		return "phy." + getIdentifier();
	}

	public static  void addCustomProtocolIdentifier(String identifier, int custProtocolID) {
		customProtocols.put(identifier, custProtocolID);
	}

	public static synchronized void addPhysicalProtocolListener(PhysicalProtocolListener toAdd) {
		// Synchronized, so the contains check and the add are atomic with respect to the other
		// listener methods, and duplicates are never added.
		if (toAdd != null && !listeners.contains(toAdd)) {
			listeners.add(toAdd);
		}
	}

	public static synchronized void removePhysicalProtocolListener(PhysicalProtocolListener toRemove) {
		if (toRemove != null && listeners.contains(toRemove)) {
			listeners.remove(toRemove);
		}
	}

	public static synchronized void clearPhysicalProtocolListeners() {
		listeners.clear();
	}

	@Override
	protected List<Layer> getUpperLayerFilter() {
		// By default only FRAME and CUSTOM protocols may bind above this layer.
		return Arrays.asList(Layer.FRAME, Layer.CUSTOM);
	}

	protected static void notifyConnect(SNPhysicalProtocol phyProtocol) {
		// An exception from one listener ends the loop, so listeners after it miss that event; it
		// is only logged.
		executor.submit(() -> {
			try {
				for (PhysicalProtocolListener phyl : listeners) {
					phyl.onConnect(phyProtocol);
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		});
	}

	protected static void notifyStartDisconnect(SNPhysicalProtocol phyProtocol) {
		executor.submit(() -> {
			try {
				for (PhysicalProtocolListener phyl : listeners) {
					phyl.onStartDisconnect(phyProtocol);
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		});
	}

	protected static void notifyDisconnect(SNPhysicalProtocol phyProtocol) {
		executor.submit(() -> {
			try {
				for (PhysicalProtocolListener phyl : listeners) {
					phyl.onDisconnect(phyProtocol);
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		});
	}

	private void startHeartbeatPingThread() {
		final SNPhysicalProtocol protocol = this;
		// Cancels any earlier task first, so a repeated CONNECTED never leaves two ping tasks
		// running.
		stopHeartbeatPingThread();
		logger.trace("Starting heartbeat thread: " + heartbeat);
		if(heartbeat) {
			// Fixed-rate task whose first run comes one heartbeatInterval after start. With
			// heartbeatLimit 3 and the count starting at 0, ticks that see counts 0, 1 and 2 send
			// a ping, and the tick that sees 3 disconnects.
			this.pingFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
				if(protocol.isConnected()) {
					if(protocol.heartbeatCount < heartbeatLimit && !protocol.heartbeatError) {
						protocol.lastTxTime = System.currentTimeMillis();
						protocol.write(HEARTBEAT_PACKET, HEARTBEAT_PACKET.length);
						protocol.heartbeatCount++;
					} else {
						logger.error("Heartbeat ping timeout detected, disconnecting adapter");
						// Setting the error flag before disconnecting stops any further pings; the
						// flag is cleared only on the next switch to CONNECTED.
						protocol.heartbeatError = true;
						protocol.disconnect();
					}
				}
			}, heartbeatInterval, heartbeatInterval, TimeUnit.MILLISECONDS);
		}
	}

	private void stopHeartbeatPingThread() {
		if(this.pingFuture != null) {
			// cancel(true) may interrupt a tick that is currently running.
			this.pingFuture.cancel(true);
			this.pingFuture = null;
		}
	}

}
