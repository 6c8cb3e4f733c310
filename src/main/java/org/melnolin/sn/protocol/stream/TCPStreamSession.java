/*
 * Serves one connected TCP client with two threads started in the constructor. The input thread
 * reads up to 512 bytes at a time and hands a copy to StreamHandler.processStreamData; the output
 * thread takes byte arrays from a bounded queue filled by writeData and writes them to the socket.
 * The running flag is shared by both threads and the handler: end of stream, an I/O error, or too
 * many dropped writes clear it. destroy closes the socket and tells the handler, which sends an
 * end-of-stream notification.
 */
package org.melnolin.sn.protocol.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.ByteUtil;

final class TCPStreamSession {

    private static final Logger logger = LogManager.getLogger(TCPStreamSession.class);

    private static final int INPUT_BUFFER_SIZE = 512;
    private static final int OUTPUT_QUEUE_SIZE = 512;
    /**
     * Consecutive failed queue offers after which writeData marks the session stopped, so the
     * handler's next sweep removes it.
     */
    private static final int OUTPUT_PACKET_DROPPED_LIMIT = 1024;

    private final Socket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final StreamHandler streamHandler;
    /**
     * Holds at most 512 packets; writeData drops data rather than blocking when it is full.
     */
    private final BlockingQueue<byte[]> outputQueue = new ArrayBlockingQueue<>(OUTPUT_QUEUE_SIZE);
    private final byte[] buffer = new byte[INPUT_BUFFER_SIZE];
    private final Thread outputThread;
    private volatile boolean running = true;
    private int outputPacketDropped;

    TCPStreamSession(StreamHandler streamHandler, Socket socket) throws IOException {
        this.streamHandler = streamHandler;
        this.socket = socket;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
        socket.setKeepAlive(true);
        Thread inputThread = getInputThread();
        inputThread.setName(String.format("TCPStreamSession input %s:%d", socket.getInetAddress().getHostAddress(), socket.getPort()));
        this.outputThread = getOutputThread();
        this.outputThread.setName(String.format("TCPStreamSession output %s:%d", socket.getInetAddress().getHostAddress(), socket.getPort()));
        inputThread.start();
        outputThread.start();
    }

    public boolean isRunning() {
        return running;
    }

    public String getId() {
        // Gives host:port; getHostName may perform a reverse lookup of the client address.
        return String.format("%s:%d", socket.getInetAddress().getHostName(), socket.getPort());
    }

    /**
     * The body runs only while running is still true, so repeated calls notify the handler once.
     * The interrupt wakes the output thread blocked in take, and closing the socket makes the
     * blocked read throw.
     */
    void destroy() {
        if (running) {
            running = false;
            if (outputThread.isAlive()) {
                outputThread.interrupt();
            }
            close();
            streamHandler.notifyDestroy(this);
        }
    }

    void writeData(byte[] b, int offset, int length) {
        // Drops data once the handler has stopped.
        if (!streamHandler.running) {
            return;
        }
        logger.trace("TCP Write : len: " + length + " " + new String(Arrays.copyOfRange(b, offset, length + offset)) + " hex: "
                + ByteUtil.bytesToHex(b, offset, length));
        // Copies the slice because the caller's array may be reused once this returns.
        if (!outputQueue.offer(Arrays.copyOfRange(b, offset, offset + length))) {
            outputPacketDropped++;
            logger.warn("output packet dropped");
        } else {
            // Any successful offer resets the count, so only an unbroken run of 1024 drops stops
            // the session.
            outputPacketDropped = 0;
        }
        if (outputPacketDropped >= OUTPUT_PACKET_DROPPED_LIMIT) {
            logger.debug("Output packet dropped limit reached, exiting");
            running = false;
        }
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException e) {
            logger.warn("error closing TCPStreamSession", e);
        }
    }

    private Thread getInputThread() {
        TCPStreamSession self = this;
        return new Thread(() -> {
            while (running) {
                try {
                    // The read bytes are copied because buffer is reused by the next read; a
                    // result of 0 does nothing.
                    int read = self.inputStream.read(self.buffer);
                    if (read > 0) {
                        self.streamHandler.processStreamData(Arrays.copyOfRange(self.buffer, 0, read), 0, read);
                    } else if (read == -1) {
                        // end-of-stream detected, clean-up and terminate
                        logger.debug("Session end stream detected, terminating");
                        // destroy clears running, so the loop exits after this pass.
                        self.destroy();
                    }
                } catch (IOException e) {
                    // A closed socket means destroy caused the exception, so it is not logged.
                    if (!self.socket.isClosed()) {
                        logger.warn("exception while receiving data: " + e.getMessage());
                    }
                    break;
                }
            }
            logger.debug("input thread exiting, closing input stream");
            try {
                self.inputStream.close();
            } catch (IOException e) {
                logger.error("error closing TCPStreamSession input stream");
            }
            running = false;
        });
    }

    private Thread getOutputThread() {
        TCPStreamSession self = this;
        return new Thread(() -> {
            try {
                while (running) {
                    // take blocks until data arrives or destroy interrupts the thread.
                    self.outputStream.write(self.outputQueue.take());
                    self.outputStream.flush();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the thread closes its stream and exits.
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                if (!self.socket.isClosed()) {
                    logger.warn("exception while sending data: " + e.getMessage());
                }
            }
            logger.debug("Output thread exiting, closing output stream");
            try {
                self.outputStream.close();
            } catch (IOException e) {
                logger.error("error closing TCPStreamSession output stream");
            }
            running = false;
        });
    }
}
