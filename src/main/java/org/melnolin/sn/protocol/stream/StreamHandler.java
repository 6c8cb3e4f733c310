/*
 * Base for stream endpoints that connect an SNStreamProtocol to outside clients, plus a static
 * registry of open handlers. createStreamHandler builds a TCP handler on a port chosen with the
 * help of that registry. open registers the handler, records the protocol callback and starts the
 * subclass stream; close unregisters it and stops it. Bytes read from clients go through
 * processStreamData to the protocol's streaming send, and a destroyed client session triggers the
 * protocol's end-of-stream notification.
 */
package org.melnolin.sn.protocol.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.ByteUtil;

public abstract class StreamHandler {

    private static final Logger logger = LogManager.getLogger(StreamHandler.class);

    /**
     * Copy-on-write so getStreamList can iterate while handlers open and close on other threads;
     * its members are the ports counted as taken during allocation.
     */
    private static final List<StreamHandler> instances = new CopyOnWriteArrayList<>();

    protected int protocolID = 1;

    private SNStreamProtocol callback;

    /**
     * Volatile because session threads read it, as in TCPStreamSession.writeData.
     */
    protected volatile boolean running = false;

    static synchronized void addInstance(StreamHandler streamHandler) {
        if (!instances.contains(streamHandler)) {
            instances.add(streamHandler);
        }
    }

    static synchronized void removeInstance(StreamHandler streamHandler) {
        if (instances.contains(streamHandler)) {
            instances.remove(streamHandler);
        }
    }

    public static StreamHandler createStreamHandler(SNProtocol callback, int protocolID, StreamType type) {
        if (type == StreamType.TCP) {
            // The port is chosen before open registers this handler, so only ports of handlers
            // already registered are avoided. Only TCP builds a handler; any other type gives
            // null, which initializeStreamHandler turns into false.
            return new TCPStreamHandler(TCPStreamHandler.getNextPortNumber(callback.getPreset(), protocolID));
        }

        return null;
    }

    public static synchronized StreamHandler[] getStreamList() {
        return getStreamList(null);
    }

    /**
     * A null type matches every handler.
     */
    public static synchronized StreamHandler[] getStreamList(StreamType type) {
        ArrayList<StreamHandler> list = new ArrayList<StreamHandler>();

        for (StreamHandler streamHandler : instances) {
            if (type == null || streamHandler.getType() == type) {
                list.add(streamHandler);
            }
        }

        return list.toArray(new StreamHandler[list.size()]);
    }

    /**
     * Builds a JSON array such as [{"port":"33100","reference":"33100.3","adapter":...}], one
     * object per registered handler of the type.
     */
    public static String getFormattedStreamList(StreamType type) {
        StreamHandler[] list = getStreamList(type);
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode arrayNode = mapper.createArrayNode();
        for (StreamHandler streamHandler : list) {
            ObjectNode objectNode = mapper.createObjectNode();
            arrayNode.add(objectNode);
            objectNode.put("port", streamHandler.getPort());
            objectNode.put("reference", streamHandler.getReferenceID());
            objectNode.put("adapter", streamHandler.getCallbackReference().getIdentifier());
        }

        return arrayNode.toString();
    }

    public boolean open(int protocolID, SNStreamProtocol callback) {
        // Registered before openStream, and removed again if it fails, so a failed start does not
        // keep its port marked as taken.
        addInstance(this);
        this.callback = callback;
        this.protocolID = protocolID;
        if (openStream()) {
            running = true;
            return true;
        }

        // Failed to open, remove instance
        removeInstance(this);
        return false;
    }

    public boolean close() {
        removeInstance(this);

        if (running) {
            boolean closed = closeStream();
            running = false;
            return closed;
        }

        return false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The length counts from offset. Returns false when the protocol has no lower bind; the null
     * callback is not used by SNStreamProtocol.
     */
    public boolean processStreamData(byte[] b, int offset, int length) {
        logger.trace("TCP Read : len: " + length + " " + new String(Arrays.copyOfRange(b, offset, length + offset)) + " hex: "
                + ByteUtil.bytesToHex(b, offset, length));

        return callback.sendStreamingData(b, offset, length, null);
    }

    /**
     * Each destroyed session sends one EOS notification downstream.
     */
    void notifyDestroy(TCPStreamSession session) {
        // Send EOS
        callback.sendEOSNotification();
    }

    public SNStreamProtocol getCallbackReference() {
        return callback;
    }

    public abstract StreamType getType();

    public abstract List<String> getClientIDList();

    public abstract String getPort();

    public abstract String getReferenceID();

    protected abstract boolean openStream();

    protected abstract boolean closeStream();

    public abstract void writeData(byte[] b, int offset, int length);

    public enum StreamType {
        TCP, FILE;
    }
}
