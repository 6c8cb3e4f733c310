/*
 * Bridges one stream protocol ID between a lower protocol layer and a TCP server. Data from TCP
 * clients arrives through StreamHandler.processStreamData and sendStreamingData, is split into
 * packets prefixed with the protocol ID, and goes to the first lower bind. Packets received from
 * below have that prefix byte stripped and are written to every connected client. Each lower bind
 * (onLowerBind) creates and opens a fresh StreamHandler, and the handler and any pending file send
 * are torn down only once no lower bind remains (onRelease). A one-byte packet holding only the
 * protocol ID is sent downstream as an end-of-stream notification after a file send and whenever a
 * TCP client session is destroyed.
 */
package org.melnolin.sn.protocol.stream;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SendFileRunnable;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class SNStreamProtocol extends SNProtocol {

    private static final Logger logger = LogManager.getLogger(SNStreamProtocol.class);

    public static final int ID_MIN = 1;

    public static final int ID_MAX = 15;

    /**
     * The one ID this instance answers to in isValidProtocolID, and the byte written at the front
     * of every prefixed packet and of the EOS notification.
     */
    protected int protocolID;

    /**
     * Replaced on every lower bind and null until the first one, which is why the client and port
     * accessors check it before use.
     */
    private StreamHandler stream;

    /**
     * Kept so onRelease can cancel a file send that is scheduled or still running.
     */
    private ScheduledFuture<?> sendFileFuture;

    public SNStreamProtocol(int protocolID) {
        this.protocolID = protocolID;
    }

    @Override
    public String getStatus(boolean friendly) {
        StringBuilder builder = new StringBuilder();
        builder.append("Rx Bytes: " + rxCount)
                .append(", Rx Errors: " + rxErrorCount)
                .append(", Tx Bytes: " + txCount)
                .append(", Tx Errors: " + txErrorCount)
                .append(", Port: " + stream.getPort())
                .append(", Adapter: " + getID())
                .append(", Channel: " + getChannel())
                .append(", Protocol: " + protocolID);

        return builder.toString();
    }

    /**
     * Produces text such as "Connected Clients: 2, hostA:5000, hostB:5001", or an empty string
     * when no handler is running or no client is connected; getClientIDList also drops stopped
     * sessions as it builds the list.
     */
    public String getClientStatus() {
        if (stream == null || !stream.isRunning()) {
            return "";
        }

        List<String> clientList = stream.getClientIDList();
        if (clientList.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(String.format("Connected Clients: %d", clientList.size()));
        for (String client : clientList) {
            builder.append(String.format(", %s", client));
        }

        return builder.toString();
    }

    /**
     * The string "-1" stands for no running stream, so getIDWithPort shows e.g. "X (-1)" before a
     * bind.
     */
    public String getStreamPort() {
        if (stream == null || !stream.isRunning()) {
            return "-1";
        }

        return stream.getPort();
    }

    /**
     * Produces e.g. "Stream TCP: 33100 (2)" for port 33100 with two live clients.
     */
    public String getStreamPortWithClientCount() {
        if (stream == null || !stream.isRunning()) {
            return "";
        }

        List<String> clients = stream.getClientIDList();
        return String.format("Stream TCP: %s (%d)", getStreamPort(), clients.size());
    }

    public String getIDWithPort() {
        return String.format("%s (%s)", getID(), getStreamPort());
    }

    @Override
    protected ObjectNode formatStatusNode(ObjectNode status) {
        // Carries the same fields as getStatus, plus a clients array of host:port strings from the
        // handler.
        status.put("port", stream.getPort());
        status.put("adapter", getID());
        status.put("channel", getChannel());
        status.put("protocol", protocolID);

        List<String> clientList = stream.getClientIDList();
        ArrayNode clientsNode = status.putArray("clients");
        for (String client : clientList) {
            clientsNode.add(client);
        }

        return status;
    }

    @Override
    public boolean isValidProtocolID(int protocolID) {
        return protocolID == this.protocolID;
    }

    @Override
    public Layer getLayer() {
        return Layer.CUSTOM;
    }

    @Override
    public void sendFile(File file) {
        // Only one file send at a time; the sendingFile flag is kept by the superclass. A zero
        // delay runs SendFileRunnable on the shared executor as soon as a thread is free.
        if (!sendingFile) {
            sendFileFuture = DefaultScheduledExecutor.getExecutor().schedule(new SendFileRunnable(file, this), 0, TimeUnit.MILLISECONDS);
        } else {
            logger.error("Unable to send file, another send file operation already in progress.");
        }
    }

    @Override
    public int sendData(byte[] data, int offset, int len, SNProtocol callback) {
        // The callback argument is not passed on; the lower layer always receives this instance as
        // the callback.
        return sendData(data, offset, len, false);
    }

    @Override
    public boolean sendStreamingData(byte[] data, int offset, int len, SNProtocol callback) {
        // Maps the int status from the private sendData (0 sent, -1 no lower bind) to a boolean.
        return sendData(data, offset, len, true) >= 0;
    }

    /**
     * A single byte with only the protocol ID, a header with no payload, marks end of stream for
     * the lower layer. It counts as one transmitted byte; with no lower bind it counts as a
     * transmit error instead.
     */
    boolean sendEOSNotification() {
        SNProtocol bind = getFirstLowerBind();
        if (bind != null) {
            byte[] notification = new byte[1];
            notification[0] = (byte) protocolID;
            bind.sendData(notification, 0, notification.length, SNStreamProtocol.this);
            ++txCount;
            logger.debug("Sent EOS notification");
            return true;
        } else {
            ++txErrorCount;
            return false;
        }
    }

    @Override
    public void notifySendFileFinish(boolean finished) {
        super.notifySendFileFinish(finished);
        // Sent after the superclass handling, whether or not the file finished.
        sendEOSNotification();
    }

    /**
     * Splits len bytes from offset into packets that fit the lower layer's max transmit size. With
     * getMaxTxSize 64 and a prefixed connection, each packet carries up to 63 payload bytes after
     * the ID byte, so len 130 goes out as payloads of 63, 63 and 4. txCount grows by payload bytes
     * only, and the lower layer's return values are not checked.
     */
    private int sendData(byte[] data, int offset, int len, boolean streaming) {
        SNProtocol bind = getFirstLowerBind();
        if (bind != null) {
            boolean isSerialForwardConnection = isSerialForwardConnection(bind);
            int maxTxSize = getMaxTxSize();
            // A serial forward connection carries raw bytes without the ID prefix, so the whole
            // size is payload; otherwise one byte is reserved for the ID.
            int maxPacketSize = isSerialForwardConnection ? maxTxSize : maxTxSize - 1;

            // Split data into packets prefixed with protocol ID (if
            // required) and sent downstream
            for (int i = 0; i < len;) {
                int dataSize = len - i > maxPacketSize ? maxPacketSize : len - i;

                byte[] txData = new byte[dataSize + (isSerialForwardConnection ? 0 : 1)];
                if (!isSerialForwardConnection) {
                    txData[0] = (byte) protocolID;
                }
                System.arraycopy(data, offset + i, txData, isSerialForwardConnection ? 0 : 1, dataSize);

                if (streaming) {
                    // Send streaming data
                    bind.sendStreamingData(txData, 0, txData.length, SNStreamProtocol.this);
                } else {
                    // Send non-streaming data
                    bind.sendData(txData, 0, txData.length, SNStreamProtocol.this);
                }

                // Update transmit count
                txCount += dataSize;

                i += dataSize;
            }

            return 0;
        } else {
            ++txErrorCount;
            return -1;
        }
    }

    /**
     * True only for a physical-layer UART adapter with attach-stream-protocol enabled; any other
     * layer or adapter uses the prefixed format.
     */
    private boolean isSerialForwardConnection(SNProtocol lowerBind) {
        if (lowerBind.getLayer() == Layer.PHYSICAL) {
            SNPhysicalProtocol physical = (SNPhysicalProtocol) lowerBind;
            return (physical.getAdapterType() == AdapterType.UART && physical.isAttachStreamProtocolEnabled());
        }

        return false;
    }

    /**
     * Skips the leading protocol ID byte and writes the rest to every TCP client, so a 5-byte
     * packet writes 4 bytes and adds 4 to rxCount, while a 1-byte packet writes nothing.
     */
    @Override
    public int receiveData(byte[] data, int offset, int len, SNProtocol callback) {
        // A running handler is required, and len must be positive because the first byte is the ID
        // prefix.
        if (stream == null || !stream.isRunning() || len <= 0) {
            ++rxErrorCount;
            return -1;
        }

        // Send received data onto stream
        stream.writeData(data, offset + 1, len - 1);

        // Update the receive count
        rxCount += len - 1;

        return 0;
    }

    @Override
    public void onLowerBind(SNProtocol lowerLayer) {
        // The identifier becomes e.g. "Stream3" for protocol ID 3, paired with the lower layer's
        // preset.
        setIdentifiers("Stream" + protocolID, lowerLayer.getPreset());

        // Initialize stream handler to receive data
        if (!initializeStreamHandler(protocolID)) {
            // On failure the new handler is not running, so receiveData counts errors and the port
            // accessors report "-1" until the next bind.
            logger.warn("Unable to initialize stream handler for protocol " + Integer.toHexString(protocolID));
        }
    }

    @Override
    public void onRelease(SNProtocol releasedLowerLayer) {
        // Teardown waits for the last lower bind to go, since more than one lower layer can be
        // bound to this stream.
        if (getFirstLowerBind() == null) {
            closeStreamHandler();
            stopSendFileThread();
        }
    }

    /**
     * Each lower bind closes the previous handler and creates a new one. Port allocation inside
     * createStreamHandler throws IllegalArgumentException when no port is free.
     */
    private synchronized boolean initializeStreamHandler(int protocolID) {
        // Closing and unregistering the old handler before creating the new one lets port
        // allocation treat the old port as free, so a rebind can reuse it.
        closeStreamHandler();
        // Create handler
        this.stream = StreamHandler.createStreamHandler(this, protocolID, StreamHandler.StreamType.TCP);

        // Start TCP server
        return this.stream != null ? stream.open(protocolID, this) : false;
    }

    private void closeStreamHandler() {
        // Close the stream handler
        if (stream != null) {
            logger.debug("Closing stream " + stream.getReferenceID());

            // Destroy the stream
            stream.close();
            // TCPStreamHandler.close leaves the registry untouched, so this call is what takes the
            // handler out of the list used for port allocation.
            StreamHandler.removeInstance(stream);
        }
    }

    private void stopSendFileThread() {
        // Cancel any scheduled future send file
        if (sendFileFuture != null) {
            // Passing true interrupts the send if it is already running; clearing the field lets a
            // later send store its own future.
            sendFileFuture.cancel(true);
            sendFileFuture = null;
        }
    }

    @Override
    public String getProtocolLayerName() {
        return "Stream Protocol";
    }

    @Override
    public int getOverheadSize() {
        // The one protocol ID prefix byte per packet.
        return 1;
    }

    @Override
    public String getDataUnit() {
        return "byte";
    }

    @Override
    public int getRetryTimeout() {
        return 10;
    }
}
