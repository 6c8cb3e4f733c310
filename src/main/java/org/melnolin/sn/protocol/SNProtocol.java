/*
 * Manages a stack of protocol layers linked through per-instance upper and lower bind lists. The
 * static bind and release methods update both sides of a link and then notify registered
 * listeners. Lower layers find an upper layer by protocol ID and channel, or create and bind one
 * through SNProtocolFactory. processReceivers passes received bytes upward, copies them to an
 * optional proxy or forward service and records the time of the last valid bind access.
 * checkEndpoint compares that time with the shared static heartbeat interval and limit, releases a
 * layer idle longer than their product and then rechecks the layers that were below it.
 */
package org.melnolin.sn.protocol;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.PresetConfig;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public abstract class SNProtocol {

    /**
     * Values used in the layer filters that SNProtocolFactory checks before it creates or accepts
     * a protocol ID.
     */
    public enum Layer {
        PHYSICAL, FRAME, MESSAGE, TRANSPORT, CUSTOM;
    }

    /**
     * The default data unit if this protocol does not define it.
     */
    private static final String DATA_UNIT = "B";
    /**
     * Channel given to new instances, and the channel passed to every listener callback whatever
     * channel the bound layers actually use.
     */
    private static final int DEFAULT_CHANNEL = 0;
    /**
     * Returned by getMaxTxSize when there is no lower bind, so the lowest layer reports no limit
     * and each layer above subtracts its own overhead from its lower layer's value.
     */
    private static final int DEFAULT_MAX_TX_SIZE = Integer.MAX_VALUE;

    public static final String HEARTBEAT_INTERVAL_FIELD = "heartbeat_interval";
    public static final String HEARTBEAT_LIMIT_FIELD = "heartbeat_limit";

    private static final String PROTOCOL_LAYER = "Protocol";

    /**
     * Static and shared by every instance; copy-on-write lets the notification tasks iterate while
     * listeners are added or removed.
     */
    private static final List<SNProtocolListener> listeners = new CopyOnWriteArrayList<>();

    private static final Logger logger = LogManager.getLogger(SNProtocol.class);

    /**
     * Together with heartbeatLimit this sets the idle time checkEndpoint allows: 1000 ms × 5 gives
     * 5000 ms without a valid bind access before a layer is released.
     */
    protected static int heartbeatInterval = 1000;
    protected static int heartbeatLimit = 5;

    /**
     * A single zero byte; isHeartbeatPacket accepts exactly this length and content.
     */
    public static final byte[] HEARTBEAT_PACKET = new byte[] { 0 };

    /**
     * When set, it is used by instances constructed afterwards in place of the ConfigHandler
     * singleton; existing instances keep the handler they were given.
     */
    private static PresetConfig defaultPreferencesHandler = null;

    public static void setHeartbeatInterval(int milliseconds) {
        SNProtocol.heartbeatInterval = milliseconds;
        logger.debug("Heartbeat interval set to " + milliseconds + " ms");
    }

    public static int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public static void setHeartbeatLimit(int limit) {
        SNProtocol.heartbeatLimit = limit;
        logger.debug("Heartbeat limit set to " + limit);
    }

    public static int getHeartbeatLimit() {
        return heartbeatLimit;
    }

    /**
     * The first entry of lowerBinds drives getMaxTxSize, and removing the last entry makes
     * release() detach this layer from everything else.
     */
    protected final List<OutputCallable> outputs = new CopyOnWriteArrayList<>();
    protected final List<SNProtocol> lowerBinds = new CopyOnWriteArrayList<>();

    protected final List<SNProtocol> upperBinds = new CopyOnWriteArrayList<>();

    /**
     * Plain list filled by subclasses; hasDefinedAttribute matches names by prefix against it.
     */
    protected final ArrayList<String> attributes = new ArrayList<>();

    private ProxyService proxyService = null;
    private boolean proxyEnabled = false;

    private ForwardService forwardService = null;
    private boolean forwardEnabled = false;

    protected boolean sendingFile = false;

    protected long rxCount = 0;
    protected long txCount = 0;
    protected long rxErrorCount = 0;
    protected long txErrorCount = 0;

    private String preset = null;
    private String id = null;

    private int channel = DEFAULT_CHANNEL;

    /**
     * Built by setIdentifiers as "preset.id", or just the id when there is no preset.
     */
    private String identifier = "";

    /**
     * Refreshed on each receive and each successful upper-bind lookup; checkEndpoint measures
     * idleness from this value.
     */
    private long lastValidBindAccess = 0;

    protected PresetConfig preferencesHandler;

    /**
     * Starting the access time at construction keeps a new layer from being judged idle on its
     * first endpoint check.
     */
    public SNProtocol() {
        preferencesHandler = defaultPreferencesHandler != null ? defaultPreferencesHandler
                : ConfigHandler.getInstance();
        lastValidBindAccess = System.currentTimeMillis();
    }

    public abstract Layer getLayer();

    public abstract boolean isValidProtocolID(int id);

    /**
     * A negative result counts as failure in sendStreamingData.
     */
    public abstract int sendData(byte[] byteArray, int offset, int length, SNProtocol sender);

    public abstract int receiveData(byte[] byteArray, int offset, int length, SNProtocol sender);

    /**
     * Subtracted from the lower layer's maximum in getMaxTxSize.
     */
    protected abstract int getOverheadSize();

    public abstract int getRetryTimeout();

    public static boolean isHeartbeatPacket(byte[] array) {
        // Only a one-byte array holding zero matches; a longer array starting with zero does not.
        return array.length == 1 && array[0] == 0;
    }

    /**
     * Strips at most one leading slash and turns the rest into underscores: "/dev/ttyS0" becomes
     * "dev_ttyS0", "//a" becomes "_a"; null stays null.
     */
    public static String formatID(String id) {
        if (id != null) {
            if (id.startsWith("/")) {
                id = id.substring(1);
            }
            id = id.replace('/', '_');
        }
        return id;
    }

    public static SNProtocol createProtocolInstance(int protocolID, String id, String preset,
                                                    List<Layer> allowedLayers) {
        // The public overload always creates on channel 0.
        return createProtocolInstance(protocolID, 0, id, preset, allowedLayers);
    }

    private static SNProtocol createProtocolInstance(int protocolID, int channel, String id,
                                                     String preset, List<Layer> allowedLayers) {
        // The factory returns null when no rule or custom factory accepts the ID for these layers;
        // identifiers and channel are then left unset and null is returned.
        SNProtocol instance = SNProtocolFactory.getInstance().createProtocolInstance(protocolID,
                allowedLayers);

        if (instance != null) {
            instance.setIdentifiers(id, preset);
            instance.setChannel(channel);
        }
        return instance;
    }

    public static boolean bind(SNProtocol lowerLayer, SNProtocol upperLayer) {
        logger.trace(String.format("Bind layer: %s to: %s", lowerLayer, upperLayer));

        // The upper side is updated only if the lower side accepted the link; listeners hear of
        // the bind only when both sides added it.
        if (lowerLayer.bindUpper(upperLayer) && upperLayer.bindLower(lowerLayer)) {
            notifyBind(lowerLayer, upperLayer);
            return true;
        }
        return false;
    }

    public static boolean release(SNProtocol lowerLayer, SNProtocol upperLayer) {
        if (lowerLayer == null || upperLayer == null) {
            return false;
        }
        // Both sides are released even if the first reports nothing, so a link recorded on one
        // side only is still removed; either side succeeding triggers a notification.
        boolean lowerReleased = lowerLayer.release(upperLayer);
        boolean upperReleased = upperLayer.release(lowerLayer);
        if (lowerReleased || upperReleased) {
            notifyRelease(lowerLayer, upperLayer);
            return true;
        }
        return false;
    }

    /**
     * Snapshots are taken first because each release changes the lists, and release() can cascade
     * into another releaseAll on this protocol.
     */
    public static int releaseAll(SNProtocol protocol) {
        logger.trace(String.format("releaseAll %s", protocol));
        SNProtocol[] lowerLayers = protocol.getLowerBinds();
        SNProtocol[] upperLayers = protocol.getUpperBinds();

        // Counts the binds present at call time, including any already removed by a cascade during
        // the loops.
        int releasedCount = lowerLayers.length + upperLayers.length;

        for (SNProtocol upper : upperLayers) {
            release(protocol, upper);
        }
        for (SNProtocol lower : lowerLayers) {
            release(lower, protocol);
        }
        return releasedCount;
    }

    public static PresetConfig getDefaultPresetConfig() {
        return defaultPreferencesHandler;
    }

    public static void setDefaultPresetConfig(PresetConfig instance) {
        SNProtocol.defaultPreferencesHandler = instance;
    }

    public static synchronized void addProtocolListener(SNProtocolListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeProtocolListener(SNProtocolListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public static synchronized void clearProtocolListeners() {
        listeners.clear();
    }

    /**
     * Return the configuration handler for this layer.
     * 
     * @return the configuration handler
     */
    public PresetConfig getPresetConfig() {
        return preferencesHandler;
    }

    public String getStatus(boolean shortStatus) {
        StringBuilder sb = new StringBuilder();
        // Example short form: "Rx: 3, Rx Errors: 0, Tx: 2, Tx Errors: 1"; the long form appends
        // the lower and upper bind counts.
        sb.append("Rx: " + rxCount + ", Rx Errors: " + rxErrorCount).append(", Tx: " + txCount)
                .append(", Tx Errors: " + txErrorCount)
                .append(shortStatus ? ""
                        : ", Lower Layers: " + getLowerBindCount() + ", Upper Layers: "
                                + getUpperBindCount());
        return sb.toString();
    }

    public ObjectNode getJsonStatus(ObjectNode node) {
        if (node == null) {
            // A new node is created when none is given; subclasses add their own fields through
            // formatStatusNode.
            node = new ObjectMapper().createObjectNode();
        }

        node.put("layer", getLayer().toString());
        node.put("id", getID());
        node.put("rx", getRxCount());
        node.put("tx", getTxCount());
        node.put("rx_error", getRxErrorCount());
        node.put("tx_error", getTxErrorCount());

        return formatStatusNode(node);
    }

    public void enableProxyService(ProxyService service) {
        this.proxyService = service;
        // While enabled, processReceivers also passes each received block to this service.
        this.proxyEnabled = true;
        logger.debug("Enabled proxy service for " + this);
    }

    public void disableProxyService() {
        this.proxyEnabled = false;
        this.proxyService = null;
        logger.debug("Disabled proxy service for " + this);
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    /**
     * A physical layer without its own proxy reports the proxy port of the first immediate upper
     * frame layer that has one; passing false stops the search at that level, and -1 means no
     * proxy was found.
     */
    public int getProxyPort(boolean checkUpperBinds) {
        if (proxyEnabled) {
            return proxyService.getPort(this);
        } else if (checkUpperBinds && getLayer() == Layer.PHYSICAL) {
            // Check if one of our immediate upper layers is a frame with a
            // proxy service
            for (SNProtocol layer : getUpperBinds()) {
                if (layer.getLayer() == Layer.FRAME && layer.isProxyEnabled()) {
                    return layer.getProxyPort(false);
                }
            }
        }
        return -1;
    }

    /**
     * Same lookup as getProxyPort, with 0 sessions when no proxy is found.
     */
    public int getProxySessionCount(boolean checkUpperBinds) {
        if (proxyEnabled) {
            return proxyService.getSessionCount(this);
        } else if (checkUpperBinds && getLayer() == Layer.PHYSICAL) {
            // Check if one of our immediate upper layers is a frame with a
            // proxy service
            for (SNProtocol layer : getUpperBinds()) {
                if (layer.getLayer() == Layer.FRAME && layer.isProxyEnabled()) {
                    return layer.getProxySessionCount(false);
                }
            }
        }
        return 0;
    }

    public Optional<String> getForwardReport(boolean checkUpperBinds) {
        // Only the first entry of the active session report is returned; an empty report gives an
        // empty result without searching the upper binds.
        if (forwardEnabled) {
            List<String> report = forwardService.getActiveSessionReport();
            if (!report.isEmpty()) {
                return Optional.of(report.get(0));
            }
        } else if (checkUpperBinds && getLayer() == Layer.PHYSICAL) {
            // Check if one of our immediate upper layers is a frame with a
            // forward service
            for (SNProtocol layer : getUpperBinds()) {
                if (layer.getLayer() == Layer.FRAME && layer.isForwardEnabled()) {
                    return layer.getForwardReport(false);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Forward all incoming data to a remote interface.
     * 
     * @param service the forwarding service, used if none is set yet
     * @param host the remote host
     * @param port the remote port
     * @return whether forwarding is enabled
     */
    public boolean startForwarding(ForwardService service, String host, int port) {
        // An already set service is kept and the argument is then ignored.
        if (forwardService == null) {
            forwardService = service;
        }
        // The flag follows the connect result, so a failed connect also stops received data from
        // being forwarded.
        forwardEnabled = forwardService.connect(host, port, this);
        logger.debug("Forwarding request complete: " + forwardEnabled);
        return forwardEnabled;
    }

    /**
     * Stop forwarding incoming data.
     */
    public void stopForwarding() {
        logger.debug("Stopping forwarding");
        // The service object is kept, so a later startForwarding reuses it.
        if (forwardService != null) {
            forwardService.disconnectAll();
            forwardEnabled = false;
        }
    }

    public boolean isForwardEnabled() {
        return forwardEnabled;
    }

    public void addOutputCallable(OutputCallable output) {
        logger.trace(this.toString() + " add output " + output);
        // Duplicate outputs are not added twice.
        if (!outputs.contains(output)) {
            outputs.add(output);
        }
    }

    public synchronized void removeOutputCallable(OutputCallable output) {
        if (output != null && outputs.contains(output)) {
            outputs.remove(output);
        }
    }

    public synchronized void clearOutputCallables() {
        outputs.clear();
    }

    public void sendOutput(OutputCallable.OutputType type, String message) {
        outputs.forEach(output -> {
            // The source tag adds the hex hash code so instances with the same toString can be
            // told apart.
            output.postUpdate(
                    this.toString() + "." + Integer.toHexString(this.hashCode()),
                    type, message, null);
        });
    }

    public void sendOutput(byte[] array, int offset, int length) {
        // The bytes are formatted by ByteUtil and start on a new line after the source tag.
        String message = "\n" + ByteUtil.formatArrayWithInvalidCharacters(array, offset, length);
        outputs.forEach(output -> {
            output.postUpdate(
                    this.toString() + "." + Integer.toHexString(this.hashCode()),
                    OutputCallable.OutputType.OUTPUT, message, null);
        });

    }

    /**
     * Example: id "/dev/ttyS0" and preset "/lab" give id "dev_ttyS0", preset "lab" and identifier
     * "lab.dev_ttyS0"; a null preset gives "dev_ttyS0", a null id with preset "lab" gives "lab.",
     * and both null give "".
     */
    public void setIdentifiers(@Nullable String id, @Nullable String preset) {
        this.id = formatID(id);
        this.preset = formatID(preset);

        StringBuilder sb = new StringBuilder();

        sb.append(this.preset != null ? this.preset : "");
        sb.append(this.preset != null ? "." : "");
        sb.append(this.id != null ? this.id : "");
        this.identifier = sb.toString();
    }

    public long getRxCount() {
        return rxCount;
    }

    public long getTxCount() {
        return txCount;
    }

    public long getRxErrorCount() {
        return rxErrorCount;
    }

    public long getTxErrorCount() {
        return txErrorCount;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getID() {
        return id;
    }

    public long getErrorCountSum() {
        return rxErrorCount + txErrorCount;
    }

    public String getPreset() {
        return preset;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channelID) {
        this.channel = channelID;
    }

    public String[] getAttributeList() {
        String[] array = new String[attributes.size()];
        return attributes.toArray(array);
    }

    public boolean hasDefinedAttribute(String name) {
        for (String attr : attributes) {
            // Matches by prefix, so "baud" matches an attribute "baud_rate"; an empty name matches
            // any attribute.
            if (attr.equals(name) || attr.startsWith(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean sendStreamingData(byte[] array, int offset, int length, SNProtocol sender) {
        // Success means sendData returned zero or more.
        return sendData(array, offset, length, sender) >= 0;
    }

    public void notifySendFileStart() {
        sendingFile = true;
    }

    /**
     * The success flag is not used here; only the sending state is cleared.
     */
    public void notifySendFileFinish(boolean success) {
        sendingFile = false;
    }

    public boolean isPacketInProgress() {
        return false;
    }

    public void resetParameters(boolean full) {
        // Only a full reset clears the counters; a partial reset does nothing at this level.
        if (full) {
            rxCount = 0;
            txCount = 0;
            rxErrorCount = 0;
            txErrorCount = 0;
        }
    }

    public void sendFile(File file) {

    }

    protected void onUpperBind(SNProtocol upperLayer) {
    }

    protected void onLowerBind(SNProtocol lowerLayer) {
    }

    protected void onRelease(SNProtocol layer) {
    }

    protected int processReceivers(SNProtocol receiver, byte[] array, int offset, int length) {
        // The receiver handles the data first; the access time is then refreshed, and proxy and
        // forward services get the same bytes whatever the receiver returned.
        int result = receiver.receiveData(array, offset, length, this);
        lastValidBindAccess = System.currentTimeMillis();
        if (proxyEnabled) {
            proxyService.receiveData(array, offset, length, this);
        }
        if (forwardEnabled) {
            forwardService.receiveData(array, offset, length, this);
        }
        return result;
    }

    /**
     * @return the maximum number of bytes that can be sent to this layer from
     *         an upper layer protocol; this is based on the mtu of the lower
     *         binding that this layer communicates with, minus this layer's
     *         overhead
     */
    public int getMaxTxSize() {
        // Recurses through the first lower bind: if it allows 256 bytes and this layer's overhead
        // is 6, upper layers may send 250.
        SNProtocol lower = getFirstLowerBind();
        if (lower != null) {
            return lower.getMaxTxSize() - getOverheadSize();
        }

        return DEFAULT_MAX_TX_SIZE;
    }

    protected int getUpperBindCount() {
        return upperBinds.size();
    }

    protected int getLowerBindCount() {
        return lowerBinds.size();
    }

    public int getTotalBindCount() {
        return upperBinds.size() + lowerBinds.size();
    }

    public boolean bindsWith(SNProtocol other) {
        return lowerBinds.contains(other) || upperBinds.contains(other);
    }

    public SNProtocol[] getUpperBinds() {
        SNProtocol[] array = new SNProtocol[upperBinds.size()];
        return upperBinds.toArray(array);
    }

    public SNProtocol[] getLowerBinds() {
        SNProtocol[] array = new SNProtocol[lowerBinds.size()];
        return lowerBinds.toArray(array);
    }

    /**
     * Looks the layer up by ID and channel and, if allowed, creates one with this layer's id and
     * preset and binds it above this layer. A found or created layer refreshes the access time;
     * otherwise checkEndpoint runs and may release this layer if it has been idle past the
     * heartbeat limit.
     */
    protected SNProtocol getUpperProtocolBind(int protocolIdentifier, int channel,
                                              boolean createIfDoesntExist) {
        SNProtocol protocol = getBoundProtocol(protocolIdentifier, channel, upperBinds);
        if (protocol == null && createIfDoesntExist) {
            protocol = createProtocolInstance(protocolIdentifier, channel, getID(), getPreset(),
                    getUpperLayerFilter());
            if (protocol != null) {
                bind(this, protocol);
            }
        }
        if (protocol != null) {
            lastValidBindAccess = System.currentTimeMillis();
        } else {
            checkEndpoint();
        }
        return protocol;
    }

    protected SNProtocol getUpperProtocolBind(int protocolIdentifier, boolean createIfDoesntExist) {
        return getUpperProtocolBind(protocolIdentifier, 0, createIfDoesntExist);
    }

    protected boolean isValidUpperBindID(int protocolIdentifier) {
        return SNProtocolFactory.getInstance().isValidProtocolID(protocolIdentifier,
                getUpperLayerFilter());
    }

    protected static int getSkipByteCount(byte[] array, int offset, int outterLength) {
        // Counts leading zero bytes from offset: [0, 0, 5] gives 2, and an all-zero range gives
        // outterLength; offset + outterLength must lie within the array.
        for (int i = 0; i < outterLength; i++) {
            if (array[offset + i] != 0) {
                return i;
            }
        }
        return outterLength;
    }

    protected boolean isValidLowerBindID(int protocolIdentifier) {
        return SNProtocolFactory.getInstance().isValidProtocolID(protocolIdentifier,
                getLowerLayerFilter());

    }

    /**
     * Like getUpperProtocolBind, but a new layer is bound below this one, and neither the access
     * time nor the endpoint check is touched.
     */
    protected SNProtocol getLowerProtocolBind(int protocolIdentifier, int channel,
                                              boolean createIfDoesntExist) {
        SNProtocol protocol = getBoundProtocol(protocolIdentifier, channel, lowerBinds);

        if (protocol == null && createIfDoesntExist) {
            protocol = createProtocolInstance(protocolIdentifier, channel, getID(), getPreset(),
                    getLowerLayerFilter());
            if (protocol != null) {
                bind(protocol, this);
            }
        }
        return protocol;
    }

    protected SNProtocol getLowerProtocolBind(int protocolIdentifier, boolean createIfDoesntExist) {
        return getLowerProtocolBind(protocolIdentifier, 0, createIfDoesntExist);
    }

    protected SNProtocol getUpperBind(int channel) {
        // Returns the first upper bind on that channel in bind order, or null.
        Optional<SNProtocol> protocol = upperBinds.stream()
                .filter(upper -> upper.getChannel() == channel).findFirst();
        return protocol.orElse(null);
    }

    protected SNProtocol getLowerBind(int channel) {
        Optional<SNProtocol> protocol = lowerBinds.stream()
                .filter(lower -> lower.getChannel() == channel).findFirst();
        return protocol.orElse(null);
    }

    protected SNProtocol getFirstUpperBind() {
        if (!upperBinds.isEmpty()) {
            return upperBinds.get(0);
        }
        return null;
    }

    protected SNProtocol getFirstLowerBind() {
        if (!lowerBinds.isEmpty()) {
            return lowerBinds.get(0);
        }
        return null;
    }

    private boolean bindLower(SNProtocol lowerLayer) {
        // A layer already in the list is rejected and the bind hook is not called again.
        if (!lowerBinds.contains(lowerLayer)) {
            lowerBinds.add(lowerLayer);
            onLowerBind(lowerLayer);
            return true;
        }
        return false;
    }

    private boolean bindUpper(SNProtocol upperLayer) {
        if (!upperBinds.contains(upperLayer)) {
            upperBinds.add(upperLayer);
            onUpperBind(upperLayer);
            return true;
        }
        return false;
    }

    protected List<Layer> getUpperLayerFilter() {
        // The default filters accept every layer; subclasses narrow them to restrict what may be
        // created above or below.
        return Arrays.asList(Layer.values());
    }

    protected List<Layer> getLowerLayerFilter() {
        return Arrays.asList(Layer.values());
    }

    private static SNProtocol getBoundProtocol(int protocolID, int channel, List<SNProtocol> list) {
        // The first bound layer in list order that accepts the ID and shares the channel wins.
        for (SNProtocol protocol : list) {
            if (protocol.isValidProtocolID(protocolID) && protocol.getChannel() == channel) {
                return protocol;
            }
        }
        return null;
    }

    private boolean release(SNProtocol otherLayer) {
        boolean released = true;
        boolean emptiedLowerBinds = false;
        // The lower list is checked first, so a layer present in both lists is removed only from
        // lowerBinds.
        if (lowerBinds.contains(otherLayer)) {
            lowerBinds.remove(otherLayer);
            emptiedLowerBinds = lowerBinds.isEmpty();
        } else if (upperBinds.contains(otherLayer)) {
            upperBinds.remove(otherLayer);
        } else {
            released = false;
        }

        if (released) {
            onRelease(otherLayer);
        }

        // A layer left with nothing below it detaches from all its remaining binds, which cascades
        // up the stack; onRelease has already run for the removed layer.
        if (emptiedLowerBinds) {
            releaseAll(this);
        }
        return released;
    }

    /**
     * Check validity of all upper layer bind endpoints
     */
    protected void checkUpperBindEndpoints() {
        // Iterates a snapshot because checkEndpoint can release layers and change upperBinds.
        for (SNProtocol protocol : getUpperBinds()) {
            protocol.checkEndpoint();
        }
    }

    /**
     * Check if this layer represents a valid endpoint at the bottom of a
     * protocol stack.
     */
    private void checkEndpoint() {

        // Message layers are virtual endpoints, so don't perform the following
        // checks on them.
        if (getLayer() == Layer.MESSAGE || this instanceof SNStreamProtocol) {
            return;
        }

        long now = System.currentTimeMillis();
        // The int product of interval and limit sets the idle window; for physical layers, release
        // happens only when heartbeat pinging is enabled.
        if (now - lastValidBindAccess > heartbeatInterval * heartbeatLimit) {
            // Captured before releaseAll clears the list, so the former lower layers can be
            // checked afterwards.
            SNProtocol[] lowers = getLowerBinds();

            if (getLayer() == Layer.PHYSICAL) {
                SNPhysicalProtocol physicalProtocol = (SNPhysicalProtocol) this;
                if (!physicalProtocol.isHeartbeatPingEnabled()) {
                    return;
                }
            }
            releaseAll(this);
            if (getLayer() != Layer.PHYSICAL) {
                Notification.report(getID(), Severity.WARNING,
                        "No valid device or stream endpoint detected, releasing protocol");
            }
            for (SNProtocol layer : lowers) {
                layer.checkEndpoint();
            }
        }
    }

    private static void notifyBind(SNProtocol lowerLayer, SNProtocol upperLayer) {
        // Listener calls are handed to the shared executor instead of being made inside bind.
        DefaultScheduledExecutor.getExecutor().execute(() -> listeners
                .forEach(l -> l.onBind(lowerLayer, upperLayer, DEFAULT_CHANNEL)));
    }

    private static void notifyRelease(SNProtocol lowerLayer, SNProtocol upperLayer) {
        DefaultScheduledExecutor.getExecutor().execute(() -> listeners
                .forEach(l -> l.onRelease(lowerLayer, upperLayer, DEFAULT_CHANNEL)));
    }

    protected ObjectNode formatStatusNode(ObjectNode node) {
        return node;
    }

    public Map<String, String> getAttributeValues(String base, int flags) {
        // Returns null at this level, so callers must handle a missing map.
        return null;
    }

    public String getDataUnit() {
        // "B" unless a subclass overrides it.
        return DATA_UNIT;
    }

    public String getProtocolLayerName() {
        return PROTOCOL_LAYER;
    }
}
