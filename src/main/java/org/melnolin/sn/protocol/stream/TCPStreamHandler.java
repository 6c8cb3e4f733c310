/*
 * Serves the TCP side of a stream: one accept thread adds a TCPStreamSession per client, and
 * writeData fans protocol data out to every live session. Sessions found stopped during writeData
 * or getClientIDList are destroyed and dropped. Ports come from getNextPortNumber, which prefers
 * the port last used for the same preset and protocol ID, otherwise the lowest free one from 33100
 * to 33200. closeStream flags shutdown, destroys the sessions, closes the server socket to break
 * accept, and joins the accept thread.
 */
package org.melnolin.sn.protocol.stream;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public final class TCPStreamHandler extends StreamHandler {

    private static final Logger logger = LogManager.getLogger(TCPStreamHandler.class);

    /**
     * Remembers the last port handed out per "preset:protocolID" key so a rebinding stream gets
     * the same port when it is free; entries are only ever added or overwritten.
     */
    private static final Map<String, Integer> previouslyUsedPorts = new ConcurrentHashMap<>();

    private static final String TAG = "TCP Stream Handler";

    private static final int DEFAULT_FIRST_TCP_SERVICE_PORT = 33100;
    private static final int DEFAULT_LAST_TCP_SERVICE_PORT = 33200;

    private int port;

    private ServerSocket serverSocket;

    private final List<TCPStreamSession> sessions = new CopyOnWriteArrayList<>();
    private Thread serverThread;
    /**
     * Cleared before the socket is closed so the IOException from the broken accept is not logged
     * as an error.
     */
    private volatile boolean active = true;

    TCPStreamHandler(int port) {
        this.port = port;
    }

    public boolean start() {
        return start(port);
    }

    private boolean start(int port) {
        // A second start is refused while an accept thread exists; closeStream clears it.
        if (port < 0 || serverThread != null) {
            return false;
        }

        this.port = port;
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            Notification.report(TAG, Severity.ERROR, "Failed to start TCP Stream on " + port);
            return false;
        }

        Notification.report(TAG, Severity.INFO, "TCP Stream starting on port " + port);
        TCPStreamHandler self = this;
        // The accept loop ends on the first IOException, whether from closeStream closing the
        // socket, a real accept failure, or the TCPStreamSession constructor.
        serverThread = new Thread(() -> {
            do {
                try {
                    Socket socket = serverSocket.accept();
                    sessions.add(new TCPStreamSession(self, socket));
                    logger.debug(String.format("New stream client connected to port %d from %s:%d", port,
                            socket.getInetAddress().getHostAddress(), socket.getPort()));
                } catch (IOException e) {
                    if (active) {
                        logger.error("socket accept failed", e);
                    }
                    break;
                }
            } while (true);
        }, String.format("TCP-Stream-%d", port));
        serverThread.start();

        return true;
    }

    @Override
    public String getReferenceID() {
        // e.g. "33100.3" for port 33100 and protocol ID 3.
        return port + "." + protocolID;
    }

    /**
     * Unlike the base close, this neither unregisters nor checks running, so closeStream runs even
     * if the stream never opened; SNStreamProtocol.closeStreamHandler calls removeInstance right
     * after.
     */
    @Override
    public boolean close() {
        boolean closed = closeStream();
        running = false;
        return closed;
    }

    @Override
    public String getPort() {
        return Integer.toString(port);
    }

    @Override
    public void writeData(byte[] b, int offset, int length) {
        // Stopped sessions are collected and destroyed after the loop. The copy-on-write iterator
        // walks a snapshot, so the accept thread can add sessions meanwhile.
        Iterator<TCPStreamSession> it = sessions.iterator();
        List<TCPStreamSession> errored = new ArrayList<>();
        while (it.hasNext()) {
            TCPStreamSession session = it.next();
            if (session.isRunning()) {
                session.writeData(b, offset, length);
            } else {
                errored.add(session); // mark teardown session after iteration
            }
        }
        for (TCPStreamSession session : errored) { // teardown session
            logger.debug("removing inactive session");
            session.destroy();
            sessions.remove(session);
        }
    }

    @Override
    public StreamHandler.StreamType getType() {
        return StreamType.TCP;
    }

    /**
     * Runs the same sweep as writeData, so asking for the client list also prunes stopped
     * sessions.
     */
    @Override
    public List<String> getClientIDList() {
        List<TCPStreamSession> errored = new ArrayList<>();
        List<String> list = new ArrayList<>();

        Iterator<TCPStreamSession> it = sessions.iterator();
        while (it.hasNext()) {
            TCPStreamSession session = it.next();
            if (session.isRunning()) {
                list.add(session.getId());
            } else {
                errored.add(session); // mark teardown session after iteration
            }
        }
        for (TCPStreamSession session : errored) { // teardown session
            logger.debug("removing inactive session");
            session.destroy();
            sessions.remove(session);
        }

        return list;
    }

    @Override
    protected boolean openStream() {
        return start();
    }

    @Override
    protected boolean closeStream() {
        try {
            active = false;
            for (TCPStreamSession session : sessions) {
                session.destroy();
            }
            sessions.clear();
            // Closing the socket makes the blocked accept throw, which ends the accept thread so
            // join can return.
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (serverThread != null) {
                serverThread.join();
            }
        } catch (IOException e) {
            logger.warn("TCP stream close exception " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            logger.warn("TCP stream close exception " + e.getMessage());
        }
        // Cleared so start can be called again.
        serverThread = null;
        logger.debug("Stopping TCP stream " + getReferenceID());
        return true;
    }

    /**
     * Picks a port for a new TCP stream. Key "A:3" with no record starts at 33100, returned
     * unchecked if no TCP handler is registered. If 33100 and 33101 are taken, the scan stops at
     * 33102, which is stored and returned. If all of 33100 to 33200 are taken, the scan ends at
     * 33201, falls back to 33200, finds it taken and throws IllegalArgumentException.
     */
    static synchronized int getNextPortNumber(String preset, int protocolID) {
        // Get stream list
        StreamHandler[] streamList = StreamHandler.getStreamList(StreamType.TCP);

        // Get first open port from list
        List<Integer> takenPorts = new ArrayList<Integer>();
        int firstPort;

        String presetStreamKey = String.format("%s:%d", preset, protocolID);
        if (previouslyUsedPorts.containsKey(presetStreamKey)) {
            firstPort = previouslyUsedPorts.get(presetStreamKey);
        } else {
            firstPort = DEFAULT_FIRST_TCP_SERVICE_PORT;
        }

        // Handle case when no TCP streams are in use
        if (streamList.length == 0) {
            previouslyUsedPorts.put(presetStreamKey, firstPort);
            return firstPort;
        }

        // Process ports in use
        for (StreamHandler stream : streamList) {
            // getPort returns a string, so the number is parsed back.
            takenPorts.add(Integer.parseInt(stream.getPort()));
        }

        if (takenPorts.contains(Integer.valueOf(firstPort))) {
            int prevPort = firstPort;
            for (firstPort = DEFAULT_FIRST_TCP_SERVICE_PORT; firstPort <= DEFAULT_LAST_TCP_SERVICE_PORT; firstPort++) {
                if (!takenPorts.contains(Integer.valueOf(firstPort))) {
                    break;
                }
                prevPort = firstPort;
            }
            if (firstPort > DEFAULT_LAST_TCP_SERVICE_PORT) {
                firstPort = prevPort;
            }
        }

        // If unable to get new port error
        if (takenPorts.contains(Integer.valueOf(firstPort))) {
            throw new IllegalArgumentException("Cannot assign stream TCP port");
        }

        // Store new port and return first open port
        previouslyUsedPorts.put(presetStreamKey, firstPort);
        return firstPort;
    }
}
