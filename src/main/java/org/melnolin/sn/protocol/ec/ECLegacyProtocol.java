/*
 * Frames and unframes EC traffic between one physical lower layer and one ECMessageHandler per
 * module address. sendData queues outgoing payloads per module. process() runs every 200 ms from
 * the task onLowerBind schedules, and after each receiveData. It sends the oldest queued request
 * only after the peer has sent a pair of zero bytes, wrapping it in a header, a length byte and a
 * checksum. Incoming bytes collect in recv_buffer, where receive() finds frames, checks their
 * checksum and hands authentication frames to the XTEA responder and network messages to the
 * module's handler. A terminate pair goes out when no request or terminate has been sent for a
 * second, and 20 in a row without a received pair drop the connection.
 */
package org.melnolin.sn.protocol.ec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class ECLegacyProtocol extends ECProtocol {
    private static final String TAG = "ECProtocol";

    private static final String EC_PROTO = "ec.proto";
    private static final String EC_PROTO_TERMCNT = "ec.proto.termcnt";
    private static final String EC_PROTO_RECVSIZE = "ec.proto.recvsize";
    private static final String EC_PROTO_DISCARD = "ec.proto.discard";

    /**
     * Byte at frame offset 2 that marks an incoming module message; 0x02 is also the first header
     * byte processRequest writes.
     */
    private static final byte EC_SGNET_CONFIG_FROM = 0x20;
    private static final byte EC_SGNET_CONFIG_TO = 0x02;

    private static final int SGPROTO_NET = 0x02;
    private static final int SGPROTO_MSG = 0x03;
    private static final int SGPROTO_XAUTH = 0x09;

    /**
     * Fixed message id that processRequest writes into every outgoing header.
     */
    private static final short MSG_MOD = 128;

    private static final int ADDR_LENGTH = 4;


    /**
     * Modules found or created by address; copy-on-write so the scheduled process() can iterate
     * while incoming frames add modules.
     */
    private final List<ECModule> modules = new CopyOnWriteArrayList<>();

    private static final int SGNET_EC_T_SIZE = 9;      // header size
    /**
     * Per-module queue limit checked by sendData.
     */
    private static final int REQUEST_LIMIT = 100;
    /**
     * Milliseconds added to the physical retry timeout; half of it, 1000 ms, is the idle gap after
     * which process() sends a terminate pair.
     */
    private static final int ROUNDTRIP = 2000;

    /**
     * Two zero bytes; receive() treats a zero pair from the peer as the go-ahead for the next
     * frame.
     */
    private static final byte[] TERMINATE = new byte[]{0x00, 0x00};

    private final Logger logger = LogManager.getLogger(ECMessageHandler.class);

    /**
     * Raw bytes from the lower layer; unread data lies between read_inx and recvsize.
     */
    private byte[] recv_buffer = new byte[4096];

    /**
     * Authentication response waiting for process(), which sends it ahead of any queued request.
     */
    private byte[] authbuffer = null;

    private int recvsize = 0;

    private int read_inx = 0;
    /**
     * -1 while no length byte has been found; otherwise frame_end is frame_start plus
     * expected_length, the full frame size including length and checksum bytes.
     */
    private int frame_start = -1;
    private int frame_end = -1;
    private int expected_length = 0;

    private long last_received_frame = 0;  // stores the last time data was received. This helps clearing the frame data on timeout

    private int frame_timeout = 2000; // timeout in ms

    /**
     * Time of the last request or terminate pair sent.
     */
    private long termTimeout = 0;
    /**
     * Terminate pairs sent since a zero pair was last received.
     */
    private int termSent = 0;
    /**
     * Set after an odd zero byte, so the next zero completes a pair.
     */
    private boolean half_term = false;

    /**
     * Set when a zero pair arrives; a request may only be sent while it holds.
     */
    private boolean devReady = false;

    /**
     * Send credits: sendData takes one per frame and each delivered incoming message returns one,
     * up to 4.
     */
    private int packet_balance = 4;
    private long last_sent_timestamp = 0;

    private boolean dump_data = false;

    /**
     * Periodic process() task, replaced on each lower bind; period is its interval in ms.
     */
    ScheduledFuture<?> processFuture;
    private int period = 200;

    /**
     * Next channel number given to a new module's upper handler, starting at 1.
     */
    private int channel_id = 1;

    public ECLegacyProtocol() {
        super();

        // Attribute keys that getAttributeValues reports.
        attributes.add(EC_PROTO_TERMCNT);
        attributes.add(EC_PROTO_RECVSIZE);
        attributes.add(EC_PROTO_DISCARD);
    }

    @Override
    public synchronized void resetParameters(boolean keepAuth) {
        logger.debug("Resetting protocol state");
        authbuffer = null;

        recvsize = 0;

        for (ECModule module : modules) module.requests.clear();

        pendingCount = 0;
        packet_balance = 4;

        frame_start = -1;
        read_inx = 0;

        super.resetParameters(keepAuth);
    }

    @Override
    public Map<String, String> getAttributeValues(String key, int channel) {
        Map<String, String> attrs = new HashMap<>();

        if (key != null) {
            if (key.equals(EC_PROTO_TERMCNT) || key.equals(EC_PROTO)) attrs.put(EC_PROTO_TERMCNT, Integer.toString(termSent));
            if (key.equals(EC_PROTO_RECVSIZE) || key.equals(EC_PROTO)) attrs.put(EC_PROTO_RECVSIZE, Integer.toString(recvsize));
            if (key.equals(EC_PROTO_DISCARD) || key.equals(EC_PROTO)) attrs.put(EC_PROTO_DISCARD, Long.toString(discardCount));

            return attrs;
        }
        return null;
    }

    @Override
    public int sendData(byte[] buffer, int start, int len, SNProtocol sender) {
        ECModule module = getModuleHandler(sender.getChannel());

        if (module != null) {
            if (module.requests.size() < REQUEST_LIMIT && getFirstLowerBind() != null) {
                byte[] addr = module.addr;

                byte[] data = new byte[len];
                System.arraycopy(buffer, start, data, 0, len);

                if (packet_balance > -1 || System.currentTimeMillis() - last_sent_timestamp > getRetryTimeout()) {
                    logger.trace("EC Tx request: " + ByteUtil.bytesToHex(buffer, start, len) + " req_count: " + module.requests.size());

                    module.requests.add(new ECRequest(data, addr, System.currentTimeMillis()));
                    last_sent_timestamp = System.currentTimeMillis();
                    pendingCount++;

                    if (packet_balance > -1) packet_balance--;

                    return packet_balance;
                } else {
                    logger.warn("unable to send message, packet balance too low: " + packet_balance);
                }

            }
        }

        logger.warn("unable to process send request: " + len);

        return -1;
    }

    @Override
    public synchronized int receiveData(byte[] data, int start, int len, SNProtocol sender) {
        if (data == null) return -1;

        // No frame has been extracted for over frame_timeout ms, so stale partial input is dropped
        // before the new bytes are added.
        if (System.currentTimeMillis() - last_received_frame > frame_timeout) {
            frame_start = -1;
            recvsize = 0;
            read_inx = 0;
            half_term = false;

            last_received_frame = System.currentTimeMillis();
        }

        // Near the end of the buffer, unread bytes move to the front; a pending frame then starts
        // at 0, so its end becomes expected_length.
        if (recvsize + len >= recv_buffer.length) {
            recvsize -= read_inx;

            System.arraycopy(recv_buffer, read_inx, recv_buffer, 0, recvsize);

            read_inx = 0;

            if (frame_start >= 0) {
                frame_start = 0;
                frame_end = expected_length;
            }
        }

        if (len < 0 || start < 0 || start > data.length - len) return -1;

        // Still too full after compaction: all buffered input is dropped, and data longer than the
        // whole buffer is refused.
        if (recvsize + len > recv_buffer.length) {
            frame_start = -1;
            recvsize = 0;
            read_inx = 0;
            half_term = false;

            if (len > recv_buffer.length) {
                logger.warn("unable to process received data, size exceeds receive buffer: " + len);
                return -1;
            }
        }

        System.arraycopy(data, start, recv_buffer, this.recvsize, len);

        recvsize += len;

        this.process();

        return 0;
    }

    @Override
    public int getRetryTimeout() {
        SNProtocol phy = getFirstLowerBind();

        return (phy != null ? phy.getRetryTimeout() : 0) + ROUNDTRIP;
    }

    @Override
    public void onLowerBind(SNProtocol phy) {
        if (phy != null) {
            this.setIdentifiers("ECL", phy.getPreset());

            dump_data = preferencesHandler.getDumpSNPmode(phy.getPreset());

            if (processFuture != null) processFuture.cancel(true);

            processFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
                try {
                    process();
                } catch (Exception e) {
                    logger.error(e);
                }
            }, period, period, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onUpperBind(SNProtocol upper) {}

    @Override
    public void onRelease(SNProtocol sender) {
        if (getFirstLowerBind() == null) {
            resetParameters(false);

            modules.clear();

            try {
                processFuture.cancel(true);
            } catch (Exception e) {
                logger.error(e);
            }

            releaseAll(this);
        }
    }

    /**
     * Scans unread bytes for zero pairs and frames, dispatches each complete frame whose checksum
     * is zero, and returns true if a zero pair was seen. Nothing is parsed while fewer than 2
     * bytes are unread or discardCount is above 0; two terminate sends bring a count of 2 back to
     * 0.
     */
    private boolean receive() {
        if (this.recvsize - this.read_inx < 2 || discardCount > 0) return false;

        boolean extracted = true;

        boolean got_term = false;

        int length;

        // 8-bit checksum, a valid frame sums to zero
        byte checksum = 0;

        while (extracted) {
            extracted = false;

            // While searching for a frame start, every scanned byte moves read_inx on except the
            // one that starts a frame, so read_inx stays equal to frame_start.
            if (this.frame_start < 0) {
                for (int i = read_inx; i < recvsize; i++) {
                    int c = recv_buffer[i] & 0xFF;

                    // The length covers the length byte, the content its low 7 bits count and the
                    // checksum: byte 0x0B gives 13, so frame_end is frame_start + 13. Only a
                    // result above 9 can start a frame.
                    length = c & 127;
                    length += 2;

                    if (c == 0) {
                        if (half_term) {
                            termSent = 0;
                            got_term = true;
                        }

                        half_term ^= true;
                    } else if (length > SGNET_EC_T_SIZE) { //length bigger than header size, go on with frame
                        frame_start = i;
                        expected_length = length;
                        frame_end = frame_start + expected_length;
                        break;
                    } else {
                        // no frame start found
                        logger.debug("ECL Discard byte");
                    }

                    read_inx++;
                }
            }

            // Runs only once the whole frame is buffered; otherwise the loop ends and frame_start
            // is kept for the next call.
            if (frame_start >= 0 && recvsize >= frame_end && frame_end > 0) {
                checksum = 0;
                for (int i = frame_start; i < frame_end; i++) {
                    checksum += recv_buffer[i] & 0xFF;
                }

                if (expected_length < 2 || checksum != 0) {
                    logger.warn("Receive Checksum Error ");

                    if (dump_data) logger.debug("ECL Discard on error ");

                    // After a bad checksum, skip the length byte to resync and hold off parsing
                    // until two terminate pairs have been sent.
                    discardCount = 2;
                    read_inx++;
                } else {
                    if (dump_data)
                        sendOutput(
                                OutputCallable.OutputType.INFO,
                                "ECL Rx: " + ByteUtil.bytesToHex(recv_buffer, frame_start, expected_length)
                        );

                    // The byte after the length selects the handler.
                    if (recv_buffer[frame_start + 1] == SGPROTO_XAUTH) {
                        extracted = authenticate(frame_start, expected_length);
                    } else {
                        extracted = extractNetworkMessage(frame_start, expected_length);
                    }

                    // On success skip the whole frame; otherwise drop only its length byte and
                    // search again from the next one.
                    read_inx = extracted ? frame_end : read_inx + 1;
                    if (extracted) last_received_frame = System.currentTimeMillis();
                }

                frame_start = -1;

                // Loop again to look for further frames in the remaining bytes.
                extracted = true;
            }
        }

        return got_term;
    }

    /**
     * Runs from receiveData and the periodic task. A received zero pair allows one send: a waiting
     * auth response goes first and leaves devReady set. Otherwise the oldest request of all
     * modules is sent, and the next send waits for another pair. A request that cannot be framed
     * stays queued.
     */
    private synchronized void process() {
        int read = recvsize;

        if (receive()) devReady = true;

        if (devReady) {
            ECRequest request = getFirstRequest();

            if (authbuffer != null) {
                send(authbuffer);

                authbuffer = null;
            } else if (request != null) {
                byte[] framebuffer = processRequest(request.addr, request.data);

                devReady = false;

                termTimeout = System.currentTimeMillis();

                if (framebuffer != null) {
                    send(framebuffer);
                    removeRequest(request);

                    pendingCount--;
                    txCount++;

                } else {
                    logger.warn("No message to be sent");

                }
            }
        }

        long now = System.currentTimeMillis();

        // Over 1000 ms since the last request or terminate: send a terminate pair and require a
        // new zero pair before the next send.
        if (termTimeout < now - ROUNDTRIP / 2) {
            send(null);
            termTimeout = now;

            devReady = false;
        }
    }

    /**
     * Stores the XTEA response built from the frame body, starting at the protocol byte; process()
     * sends it the next time devReady is set.
     */
    private boolean authenticate(int start, int length) {
        if (recv_buffer[start + 1] != SGPROTO_XAUTH) {
            logger.warn("Invalid message.");
            return false;
        } else {
            authbuffer = (new XTEA()).generateAuthResponse(recv_buffer, start + 1);

            return true;
        }
    }

    /**
     * Incoming frame layout: length byte, NET at +1, source marker at +2, 4 address bytes at +3, a
     * 2-byte message id at +7, MSG at +9, the payload from +10 and the checksum last. A 20-byte
     * frame carries 20 - 11 = 9 payload bytes. Frames whose +2 byte is not EC_SGNET_CONFIG_FROM
     * are accepted but not delivered.
     */
    private boolean extractNetworkMessage(int start, int length) {
        // NOTE: extraction of network message returns true if no retry is required on byte shift

        int msgid;

        if (length < SGNET_EC_T_SIZE + 2 || recv_buffer[start + 1] != SGPROTO_NET || recv_buffer[start + SGNET_EC_T_SIZE] != SGPROTO_MSG) {
            logger.warn("Invalid message: " + (length < SGNET_EC_T_SIZE + 2) + ":" + (recv_buffer[start + 1] != SGPROTO_NET) + ":" + (recv_buffer[start + SGNET_EC_T_SIZE] != SGPROTO_MSG));

            return false;
        }

        if ((recv_buffer[start + 2] & 0xFF) == EC_SGNET_CONFIG_FROM) {
            length -= SGNET_EC_T_SIZE + 2;      // header size + CRC

            byte[] addr = new byte[ADDR_LENGTH];
            System.arraycopy(recv_buffer, start + 3, addr, 0, ADDR_LENGTH);

            // Big-endian message id: bytes 0x01 and 0x02 give 258, which is handed to the handler
            // as the network counter.
            msgid = (recv_buffer[start + 3 + ADDR_LENGTH] & 0xFF) << 8 | recv_buffer[start + 3 + ADDR_LENGTH + 1] & 0xFF;

            byte[] data = new byte[length];
            System.arraycopy(recv_buffer, start + SGNET_EC_T_SIZE + 1, data, 0, length);

            // An unknown address creates a module, and with it an upper handler on a new channel.
            ECModule module = getModuleHandler(addr, true);

            if (module != null) {
                ECMessageHandler handler = (ECMessageHandler) getUpperBind(module.channel);

                if (handler != null) {
                    handler.receiveData(data, 0, length, msgid, this);

                    rxCount++;
                    // A delivered message returns one send credit, capped at 4.
                    packet_balance = packet_balance < 4 ? packet_balance + 1 : packet_balance;
                }

            } else logger.warn("Invalid module: " + ByteUtil.bytesToHexNoSpaces(addr));
        }

        return true;
    }

    private byte[] processRequest(byte[] module_addr, byte[] data) {
        // Builds the 9-byte header (0x02, NET, 4 address bytes, fixed id 128 as 0x00 0x80, MSG)
        // followed by the payload; send() adds the length byte and the checksum. Returns null if
        // building throws, for example with an address shorter than 4 bytes.
        try {
            int len = data.length + SGNET_EC_T_SIZE;     // header size + CRC

            byte[] d = new byte[len];

            d[0] = EC_SGNET_CONFIG_TO;
            d[1] = SGPROTO_NET;

            for (int i = 0; i < ADDR_LENGTH; i++) d[i + 2] = module_addr[i];

            // split id into 2 bytes
            short id = MSG_MOD;

            d[6] = (byte) (id >> 8);
            d[7] = (byte) (id & 0xff);

            d[8] = SGPROTO_MSG;

            for (int i = 0; i < data.length; i++) {
                d[i + SGNET_EC_T_SIZE] = data[i];
            }

            return d;
        } catch (Exception e) {
            logger.error(e);

            return null;
        }
    }

    /**
     * Frames data as a length byte (the low 7 bits of its size), the data and a checksum byte
     * chosen so that all bytes sum to 0 mod 256. For example, 10 bytes summing to 0x30 give
     * checksum -10 - 0x30, byte 0xC6, and 0x0A + 0x30 + 0xC6 = 0x100. Sizes over 127 are logged
     * but still sent. Null data sends a terminate pair instead.
     */
    private void send(byte[] data) {
        SNProtocol phy = getFirstLowerBind();

        if (phy != null && phy.getLayer() == Layer.PHYSICAL) {
            SNPhysicalProtocol physical = (SNPhysicalProtocol) phy;

            if (data != null) {
                int len = data.length;
                int checksum = -len;

                logger.trace("Send EC: " + ByteUtil.bytesToHex(data, 0, len));

                if (len > 127) {
                    logger.warn("Message size is over max (127): " + len);
                }

                byte[] msg = new byte[len + 2];

                msg[0] = (byte) (len & 0x7f);

                for (int i = 1; i <= len; i++) {
                    msg[i] = data[i - 1];
                    checksum -= data[i - 1];
                }

                msg[len + 1] = (byte) checksum;

                if (physical.isConnected()) {
                    physical.sendData(msg, 0, len + 2, this);
                    if (dump_data) sendOutput(OutputCallable.OutputType.INFO, "ECL Tx: " + ByteUtil.bytesToHex(msg, len + 2));
                }
            } else {
                // Each terminate pair sent counts down a checksum discard; the twentieth in a row
                // without a received pair forces a disconnect.
                if (discardCount > 0) discardCount--;
                if (++termSent >= 20) {
                    termSent = 0;
                    if (physical != null && physical.isConnected()) {
                        physical.disconnectOnError();
                        logger.warn("Connection to ECL has stalled");
                    }
                }

                if (physical != null && physical.isConnected()) {
                    physical.sendData(TERMINATE, 0, TERMINATE.length, this);
                    if (dump_data) sendOutput(OutputCallable.OutputType.INFO, "ECL Tx: " + ByteUtil.bytesToHex(TERMINATE, TERMINATE.length));
                }
            }
        } else {
            logger.warn("No connection or invalid handler for EC layer.");
        }
    }

    @Override
    public int getOverheadSize() {
        return SGNET_EC_T_SIZE;
    }

    /**
     * Matches by address content; synchronized so that two lookups cannot both create a module for
     * one address.
     */
    private synchronized ECModule getModuleHandler(byte[] addr, boolean create) {
        for (ECModule module : modules) if (Arrays.equals(addr, module.addr)) return module;

        if (create) {
            ECModule module = new ECModule(addr);

            modules.add(module);

            return module;
        }

        return null;
    }

    private ECModule getModuleHandler(int channel) {
        for (ECModule module : modules) if (channel == module.channel) return module;

        return null;
    }

    private ECModule getModuleHandler(byte[] addr) {
        return getModuleHandler(addr, false);
    }

    /**
     * Oldest request by timestamp across all modules; on equal times the earlier module in the
     * list wins.
     */
    private ECRequest getFirstRequest() {
        ECRequest result = null;

        for (ECModule module : modules) {
            ECRequest request = module.getFirstRequest();

            if (request != null && (result == null || request.timestamp < result.timestamp)) result = request;
        }

        return result;
    }

    private void removeRequest(ECRequest request) {
        ECModule module = getModuleHandler(request.addr);

        if (module != null && module.requests.contains(request)) module.requests.remove(request);
    }

    /**
     * Per-address request queue; creating one binds a new ECMessageHandler on the next channel and
     * gives it this address.
     */
    private class ECModule {
        final List<ECRequest> requests = Collections.synchronizedList(new ArrayList<ECRequest>());

        public final byte[] addr;
        public final int channel;

        ECModule(byte[] addr) {
            this.addr = addr;

            // Requested with channel_id before the increment, so the handler's channel equals
            // this.channel.
            ECMessageHandler msgHandler = (ECMessageHandler)getUpperProtocolBind(ECMessageHandler.EC_ID, channel_id, true);

            this.channel = channel_id++;

            msgHandler.setAddress(addr);
        }

        ECRequest getFirstRequest() {
            ECRequest result = null;

            // A synchronized list still needs its lock held by hand while iterating.
            synchronized (requests) {
                for (ECRequest request : requests) {
                    if (result == null || request.timestamp < result.timestamp) result = request;
                }
            }

            return result;
        }
    }

    /**
     * One queued payload with its module address and enqueue time, used to pick the oldest
     * request.
     */
    private class ECRequest {
        byte[] addr;
        byte[] data;
        long timestamp;

        ECRequest(byte[] data, byte[] address, long timestamp) {
            this.addr = address;
            this.data = data;

            this.timestamp = timestamp;
        }
    }
}
