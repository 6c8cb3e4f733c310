package org.melnolin.sn.protocol.message.virtual;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.protocol.message.CompactMessageHandler;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.utilities.ByteUtil;

/**
 * Message driver for virtual devices. Used to load, interact with and store virtual devices.
 */
public class VirtualMessageHandler extends CompactMessageHandler {

    private final static String DESCRIPTION_NODE = "description";
    private final static String OWNER_NODE = "owner";
    private final static String MESSAGE_NODE = "messages";
    private final static String ARGS_NODE = "args";
    private final Logger logger = LogManager.getLogger(VirtualMessageHandler.class);

    /**
     * Create a new virtual device, using a defined device definition
     * @param jsonConfig JSON Configuration
     * @param owner device owner
     * @return true if the virtual device was loaded
     * @throws IOException error during parsing of the supplied JSON definition
     */
    public static boolean createNewVirtualDevice(final String jsonConfig, final String owner) throws IOException {
        final VirtualMessageHandler handler = new VirtualMessageHandler();
        // True whenever loadDevice returns a device; malformed JSON text surfaces as an
        // IOException from the parser instead.
        return handler.loadDevice(jsonConfig, owner) != null;
    }

    /**
     * Create a new virtual device, using a defined device definition
     * @param jsonConfig JSON Configuration
     * @param owner device owner
     * @return the newly loaded virtual device
     * @throws IOException error during parsing of the supplied JSON definition
     */
    public static Device loadNewVirtualDevice(final JsonNode jsonConfig, final String owner) throws IOException {
        final VirtualMessageHandler handler = new VirtualMessageHandler();
        return handler.loadDevice(jsonConfig, owner);
    }

    /**
     * Encode a set of device descriptions and argument parameters into a structured JSON representation.
     * @param messageDescriptions Message descriptions
     * @param args Arguments
     * @param owner Device owner
     * @return Encoded JSON Representation
     */
    public static JsonNode encodeDeviceParameters(final Map<Integer, String> messageDescriptions, final Map<Integer, String> args, final String owner) {
        // Builds the shape loadDevice reads back: an owner, plus messages keyed by the decimal id,
        // each with a description and an optional args string. Arguments whose id has no
        // description are dropped here.
        final ObjectNode topNode = new ObjectMapper().createObjectNode();
        topNode.put(OWNER_NODE, owner);
        final ObjectNode msgNodes = topNode.putObject(MESSAGE_NODE);
        messageDescriptions.forEach((id, desc) -> {
            final ObjectNode n = msgNodes.putObject(id.toString());
            n.put(DESCRIPTION_NODE, desc);
            if (args.containsKey(id)) {
                n.put(ARGS_NODE, args.get(id));
            }
        });
        return topNode;
    }

    private Device loadDevice(final JsonNode jsonConfig, String owner) {
        final DeviceManager deviceManager = getDeviceManager();
        final Map<Integer, String> messageDescriptions = new HashMap<>();
        final Map<Integer, String> arguments = new HashMap<>();
        // An owner field in the JSON overrides the owner argument. The config must also contain a
        // messages object, or the field lookup below has nothing to iterate.
        final JsonNode ownerNode = jsonConfig.get(OWNER_NODE);
        if (ownerNode != null) {
            owner = ownerNode.asText();
        }
        // Grab the list of message nodes
        final Iterator<Map.Entry<String, JsonNode>> ite = jsonConfig.get(MESSAGE_NODE).fields();
        // Iterate through them, pulling out the description and args
        while (ite.hasNext()) {
            final Map.Entry<String, JsonNode> node = ite.next();
            // Message keys must be decimal integers; a bad key throws NumberFormatException before
            // any device is created.
            final int msgId = Integer.parseInt(node.getKey());
            final JsonNode msg = node.getValue();
            // Pull the description
            JsonNode desc = msg.get(DESCRIPTION_NODE);
            // Non-text descriptions are skipped. Args use asText, so any scalar is accepted and
            // later read as a hex string.
            if (desc != null && desc.isTextual()) {
                final String message = desc.textValue();
                messageDescriptions.put(msgId, message);
            }
            // Pull the arguments
            desc = msg.get(ARGS_NODE);
            if (desc != null) {
                final String message = desc.asText();
                arguments.put(msgId, message);
            }
        }
        // Order matters: the driver is attached and old messages and store cleared before replay,
        // with the device marked unloaded and description parsing off until every message is in.
        device = deviceManager.createDevice();
        device.addDriver(this);
        device.clearMessages();
        device.setAutoLoad(false);
        device.setLoaded(false);
        device.disableDescriptionParsing(4000);
        if (device.getMessageStore() != null) {
            device.clearMessageStore(false);
        }
        // All descriptions are put before any argument, so each argument arrives for an id whose
        // description already exists.
        for (final Map.Entry<Integer, String> desc : messageDescriptions.entrySet()) {
            final Message message = new Message(desc.getKey(), desc.getValue().getBytes(), null, MessageFlags.MID_NORMAL);
            device.put(message, this);
        }
        // A malformed hex argument stops the remaining arguments (in HashMap order), but the
        // device is still finished, registered and returned.
        try {
            for (final Map.Entry<Integer, String> arg : arguments.entrySet()) {
                final Message message = new Message(arg.getKey(), null, ByteUtil.hexStringToByte(arg.getValue()), MessageFlags.MID_NORMAL);
                device.put(message, this);
            }
        } catch (final Exception e) {
            logger.warn("Argument processing exception: " + e.getMessage());
        }
        device.enableDescriptionParsing();
        device.setLoaded(true);
        // Finalize creation by adding to the device manager, setting the device owner and attaching the message store
        deviceManager.addDeviceAndReplaceDuplicate(device);
        deviceManager.setVirtual(device, true);
        deviceManager.setOwner(device,owner);
        device.setMessageStore(FileMessageStore.getInstance(), true);
        logger.debug("Device Added to msg handler: " + device);
        notifyBindDevice(this, device);
        deviceManager.calculateLabel(device);
        return device;
    }

    private Device loadDevice(final String jsonConfig, final String owner) throws IOException {
        final JsonNode jNode = new ObjectMapper().readValue(jsonConfig, JsonNode.class);
        return loadDevice(jNode, owner);
    }

    @Override
    public void sendMessage(final Message m, final Object sourceDevice) {
        // Only messages aimed at this handler's own device are answered, and sourceDevice must be
        // non-null once a device exists. The message is echoed back as an acknowledged update, as
        // a real device reply would be.
        if (device == null || !sourceDevice.equals(device)) {
            return;
        }
        m.setFlags(MessageFlags.MID_UPDATE, MessageFlags.MID_QUERY_ARG);
        m.setStatus(MessageStatus.ACK);
        device.put(m, this);
    }
}
