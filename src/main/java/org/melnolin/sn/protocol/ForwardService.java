/*
 * Forwards data from device protocol layers to connected ForwardSession instances, and can start
 * forwarding automatically for devices matching a configured filter. Static state is set by
 * setParameters, which registers one shared listener with the protocol and device managers and, if
 * enabled, reads the "udp_auto_forward" config node. It must run before other static methods,
 * since the managers and factory are null until then. Subclasses implement connect. receiveData
 * sends data to every session, and notifyDisconnect stops the source's forwarding once no session
 * remains. Auto forwarding checks every device every 60 seconds and also rechecks a custom device
 * when it changes.
 */
package org.melnolin.sn.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceListener;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 *
 * The class manages forwarding of data between devices and ForwardSession instances.
 *
 */
public abstract class ForwardService {

    private static final Logger logger = LogManager.getLogger(ForwardService.class);
    private static final String FIELD_AUTO_FORWARD = "udp_auto_forward";
    private static final String FIELD_FILTER = "filter";
    private static final String FIELD_HOST = "host";
    private static final String FIELD_PORT = "port";
    private static DeviceManager deviceManager;
    /**
     * Handle of the periodic check scheduled by schedulePeriodicForwardCheck.
     */
    private static ScheduledFuture<?> forwardFuture;
    private static SNProtocolManager protocolManager;
    /**
     * One instance serves as both protocol-manager and device-manager listener.
     */
    private static ProtocolListener listener = new ProtocolListener();
    private static ForwardServiceFactory factory = null;
    /**
     * Set to true only after the config supplies a host and a positive port.
     */
    private static boolean autoForwardEnabled = false;
    private static String autoHost = null;
    private static int autoPort = -1;
    /**
     * Copy-on-write lets the scheduled check iterate while a re-parse clears and refills the list.
     */
    private static final List<String> autoFilter = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lets receiveData iterate a snapshot while notifyDisconnect removes sessions.
     */
    protected final List<ForwardSession> sessions = new CopyOnWriteArrayList<>();

    /**
     * With autoEnabled false, the config is not read and auto forwarding keeps its current state.
     */
    public static void setParameters(
            SNProtocolManager protManager,
            DeviceManager devManager,
            ForwardServiceFactory servFactory,
            boolean autoEnabled) {
        protocolManager = protManager;
        protocolManager.addProtocolListener(listener);
        deviceManager = devManager;
        deviceManager.addDeviceListener(listener);
        factory = servFactory;
        if (autoEnabled) {
            parseAutoFilter();
        }
    }

    /**
     * Throws NullPointerException if setParameters has not supplied a factory.
     */
    public static ForwardService createNewForwardService() {
        return factory.createNewForwardService();
    }

    public static boolean IsAutoForwardEnabled() {
        return autoForwardEnabled;
    }

    /**
     * Starts at the device's physical adapter and moves to a FRAME layer among its upper binds; if
     * several are FRAME, the last one wins. With none, the adapter itself is returned. Null only
     * for an unknown device or a missing adapter.
     */
    public static SNProtocol getProtocolLayer(String serialNumber) {
        Device device = deviceManager.getDevice(serialNumber);
        if (device != null) {
            SNProtocol parentProtocol = protocolManager.getPhysicalAdapter(device);
            if (parentProtocol != null) {
                var next = parentProtocol.getUpperBinds();
                for (var prot : next) {
                    if (prot.getLayer() == SNProtocol.Layer.FRAME) {
                        parentProtocol = prot;
                    }
                }
            }
            return parentProtocol;
        }
        return null;
    }

    /**
     * Resolves the layer the same way as getProtocolLayer; an unknown device or missing adapter
     * gives false.
     */
    public static boolean isActiveForwarding(String serialNumber) {
        Device device = deviceManager.getDevice(serialNumber);
        if (device != null) {
            SNProtocol parentProtocol = protocolManager.getPhysicalAdapter(device);
            if (parentProtocol != null) {
                var next = parentProtocol.getUpperBinds();
                for (var prot : next) {
                    if (prot.getLayer() == SNProtocol.Layer.FRAME) {
                        parentProtocol = prot;
                    }
                }
            }
            if (parentProtocol != null) {
                return parentProtocol.isForwardEnabled();
            }
        }
        return false;
    }

    /**
     * Forwarding on sourceBind stops whenever the list is empty afterwards, even if channel was
     * not in it.
     */
    public void notifyDisconnect(ForwardSession channel, SNProtocol sourceBind) {
        if (sessions.contains(channel)) {
            sessions.remove(channel);
        }
        if (sessions.isEmpty()) {
            sourceBind.stopForwarding();
        }
    }

    /**
     * The count is read after sending, so it can differ from the number of sessions that were sent
     * to if the list changed meanwhile.
     */
    public int receiveData(byte[] data, int offset, int length, SNProtocol from) {
        for (ForwardSession channel : sessions) {
            channel.sendData(data, offset, length);
        }
        return sessions.size();
    }

    public List<ForwardSession> getActiveSessions() {
        List<ForwardSession> activeSessions = new ArrayList<>();
        for (var channel : sessions) {
            if (channel.isConnected()) {
                activeSessions.add(channel);
            }
        }
        return activeSessions;
    }

    /**
     * Each entry is formatted "hostname:port", e.g. port 5000 gives "<hostname>:5000";
     * disconnected sessions are left out.
     */
    public List<String> getActiveSessionReport() {
        List<String> report = new ArrayList<>();
        for (var channel : sessions) {
            if (channel.isConnected()) {
                report.add(String.format("%s:%d", channel.getHostname(), channel.getPort()));
            }
        }
        return report;
    }

    /**
     * Only the first session's connection state is checked.
     */
    boolean isActive() {
        boolean active = false;
        if (!sessions.isEmpty()) {
            var first = sessions.get(0);
            return first != null && first.isConnected();
        }
        return active;
    }

    /**
     * Sessions are disconnected with false passed to disconnect, then dropped; forwarding on the
     * source layers is not stopped here.
     */
    public void disconnectAll() {
        for (ForwardSession channel : sessions) {
            channel.disconnect(false);
        }
        sessions.clear();
    }

    public abstract boolean connect(String host, int port, SNProtocol sourceBind);

    /**
     * Expects a JSON array whose first element is an object such as
     * {"host":"h","port":5000,"filter":["Sensor"]}, which forwards to h:5000 for devices whose
     * label starts with "Sensor". A missing node is replaced by a default. Any exception, such as
     * a failed cast, is logged, and values read before it are kept.
     */
    private static void parseAutoFilter() {
        var cfgHandler = ConfigHandler.getInstance();
        var value = cfgHandler.getMiscNode(FIELD_AUTO_FORWARD);
        if (value != null) {
            var mapper = new ObjectMapper();
            try {
                var root = mapper.readValue(value, ArrayNode.class);
                if (root.has(0)) {
                    var node = (ObjectNode) root.get(0);
                    if (node.has(FIELD_HOST)) {
                        autoHost = node.get(FIELD_HOST).asText();
                    }
                    if (node.has(FIELD_PORT)) {
                        // A port that is not numeric becomes -1, which keeps auto forwarding off.
                        autoPort = node.get(FIELD_PORT).asInt(-1);
                    }
                    if (node.has(FIELD_FILTER)) {
                        autoFilter.clear();
                        // A "filter" value that is not an array throws ClassCastException, which
                        // the catch below handles.
                        var filters = (ArrayNode) node.get(FIELD_FILTER);
                        for (var nxt : filters) {
                            logger.debug("Added device to Auto Forward filter: " + nxt.asText());
                            autoFilter.add(nxt.asText());
                        }
                    }

                    // A missing host, or a port of 0 or less, leaves auto forwarding disabled.
                    if (autoHost != null && autoPort > 0) {
                        logger.debug("Auto Forward enabled on " + autoHost + ":" + autoPort);
                        autoForwardEnabled = true;
                        schedulePeriodicForwardCheck();
                    }
                }
            } catch (Exception e) {
                logger.error("Invalid auto forward settings format: " + e);
            }

        } else {
            createDefaultConfigNode();
        }
    }

    /**
     * The first run is 60 seconds after scheduling, then it repeats every 60 seconds on the shared
     * executor.
     */
    private static void schedulePeriodicForwardCheck() {
        forwardFuture =
                DefaultScheduledExecutor.getExecutor()
                        .scheduleAtFixedRate(
                                ForwardService::performDeviceForwardCheck, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * Writes "[{}]": an array holding one empty object, which has no host, so the next parse
     * leaves auto forwarding off.
     */
    private static void createDefaultConfigNode() {
        var cfgHandler = ConfigHandler.getInstance();
        var root = new ObjectMapper().createArrayNode();
        root.addObject();
        try {
            cfgHandler.setMiscNode(FIELD_AUTO_FORWARD, root.toString());
        } catch (NullPointerException | IOException e) {
            logger.warn(e);
        }
    }

    /**
     * Starts forwarding only when the layer is not already forwarding, so repeated checks do not
     * restart it. Each start gets a new service from the factory.
     */
    private static void processDevice(String deviceId) {
        if (deviceId == null) {
            return;
        }
        String label = deviceManager.getDeviceLabel(deviceId);
        if (label != null && matchesAutoFilter(label)) {
            var parentProtocol = getProtocolLayer(deviceId);
            if (parentProtocol != null && !parentProtocol.isForwardEnabled()) {
                parentProtocol.startForwarding(createNewForwardService(), autoHost, autoPort);
            }
        }
    }

    /**
     * The argument is a device label. An empty filter matches every device. It also tries the
     * label with spaces turned into underscores and the reverse, e.g. filter "My_Dev" matches
     * label "My Dev 2".
     */
    private static boolean matchesAutoFilter(String deviceId) {
        if (autoFilter.isEmpty()) {
            return true;
        }

        String tmp = deviceId.replace(' ', '_');
        String alt = deviceId.replace('_', ' ');
        for (String filter : autoFilter) {
            if (deviceId.startsWith(filter) || tmp.startsWith(filter) || alt.startsWith(filter)) {
                return true;
            }
        }

        return false;
    }

    private static void performDeviceForwardCheck() {
        var devices = deviceManager.getDeviceList();
        for (var id : devices) {
            processDevice(id);
        }
    }

    public interface ForwardServiceFactory {
        ForwardService createNewForwardService();
    }

    /**
     * Only onChangeDevice and onRemoveProtocolInstance act: a changed custom device is rechecked
     * while auto forwarding is on, and a removed layer stops its forwarding.
     */
    private static class ProtocolListener implements SNProtocolManagerListener, DeviceListener {
        @Override
        public void onAddDevice(String id, boolean custom) {
            return;
        }

        @Override
        public void onRemoveDevice(String id, boolean customDevice) {
            return;
        }

        @Override
        public void onChangeDevice(String id, boolean custom) {
            if (autoForwardEnabled && custom) {
                processDevice(id);
            }
        }

        @Override
        public void onBindDevice(SNMessageProtocol protocol, Device device) {
            return;
        }

        @Override
        public void onReleaseDevice(SNMessageProtocol protocol, Device device) {
            return;
        }

        @Override
        public void onAddProtocolInstance(SNProtocol layer, int id) {
            return;
        }

        @Override
        public void onRemoveProtocolInstance(SNProtocol layer, int id) {
            if (layer.isForwardEnabled()) {
                layer.stopForwarding();
            }
        }
    }
}
