/*
 * Converts between the payload bytes ECLegacyProtocol delivers for one module and Message objects,
 * and back for sending. receiveData with an id records the lower layer's network counter for the
 * incoming array. decodeMessage then stores that counter under the decoded message number, where
 * getAttributeValues reads it. Each instance holds its module address, set by the protocol layer
 * and inserted into descriptions of message number 0.
 */
package org.melnolin.sn.protocol.ec;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.message.CompactMessageHandler;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.utilities.ByteUtil;

public class ECMessageHandler extends CompactMessageHandler {
    public static final int EC_ID = 0xECEC11;

    private static final String EC_NET = "ec." + "net";
    private static final String EC_NET_COUNTER = EC_NET + ".cnt";

    /**
     * The low 10 bits of an id hold the message number; higher bits carry flags.
     */
    private static final int MESSAGE_ID_MASK = 0x3FF;

    private long address;
    private final Logger logger = LogManager.getLogger(ECMessageHandler.class);

    private final Map<Integer, Integer> networkCounters = new HashMap<>();
    /**
     * Keyed by array identity, since arrays do not override equals or hashCode, so decodeMessage
     * finds a counter only when given the same array instance.
     */
    private final Map<byte[], Integer> pendingPackets = new HashMap<>();

    private ECMessageHandler() {
        super();

        attributes.add(EC_NET_COUNTER);
    }

    @Nullable
    public static ECMessageHandler getInstance(int id, @Nullable String identifier, @Nullable String preset) {
        if (id == ECMessageHandler.EC_ID) {
            ECMessageHandler msgHandler = new ECMessageHandler();
            msgHandler.setIdentifiers(identifier, preset);

            return msgHandler;
        }

        return null;
    }

    public void receiveData(byte[] data, int start, int len, int id, SNProtocol sender) {
        pendingPackets.put(data, id);

        receiveData(data, start, len, sender);

        pendingPackets.remove(data);
    }

    public long getAddress() {
        return address;
    }

    /**
     * Parses the hex text of the address bytes in base 16, so text 00000102 gives 258; on a parse
     * error the address keeps its old value.
     */
    public void setAddress(byte[] addr) {
        try {
            address = Long.parseLong(ByteUtil.bytesToHexNoSpaces(addr), 16);
        } catch (NumberFormatException e) {
            logger.error(e);
        }
    }

    @Override
    public Message decodeMessage(byte[] raw, int start, int len) {
        try {
            byte[] bytes = new byte[len];

            System.arraycopy(raw, start, bytes, 0, len);

            String line = new String(bytes, StandardCharsets.ISO_8859_1);

            int cr = line.indexOf('\0');

            if (cr <= bytes.length && bytes.length - cr >= 3) {
                int mid = ((bytes[cr + 1] & 0xFF) << 8) | (bytes[cr + 2] & 0xFF);

                if (pendingPackets.containsKey(raw)) {
                    Integer counter = pendingPackets.get(raw);

                    networkCounters.put(mid & MESSAGE_ID_MASK, counter);

                    pendingPackets.remove(raw);
                }

                byte[] data = new byte[bytes.length - cr - 3];

                System.arraycopy(bytes, cr + 3, data, 0, data.length);

                return new Message(
                        mid & MESSAGE_ID_MASK,
                        decodeMessageDescription(line, cr, mid),
                        data,
                        ((mid & 0xF000) == MessageFlags.MID_STATUS_EOM.getFlag()) ? MessageFlags.MID_STATUS_EOM : MessageFlags.MID_NORMAL
                );
            } else return null;
        } catch (Exception e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * Replaces each ; with a carriage return and ends the text with one; for message number 0 it
     * inserts {#addr}={address} before the last space. With no space, substring throws and
     * decodeMessage returns null.
     */
    private byte[] decodeMessageDescription(String line, int idx, int mid) {
        if (idx > 0) {
            line = line.substring(0, idx).replace(';', '\r');

            if (!line.endsWith("\n") && !line.endsWith("\r")) line += "\r";

            if ((mid & MESSAGE_ID_MASK) == 0x0) {
                int space = line.lastIndexOf(' ');

                String addr = "{#addr}={" + address + "}";

                line = line.substring(0, space) + addr + line.substring(space);
            }

            return line.getBytes(StandardCharsets.ISO_8859_1);
        } else return null;
    }

    @Override
    public byte[] encodeMessage(Message message) {
        int mid = (message.getNumber() & MESSAGE_ID_MASK);

        int flags = message.getFlags().getFlag();

        byte[] args =  message.getArgs();

        byte[] data = new byte[(args != null ? args.length : 0) + 3];

        mid |= flags;

        data[1] = (byte) ((mid & 0xFF00) >> 8);
        data[2] = (byte) (mid & 0x00FF);

        if (args != null) System.arraycopy(args, 0, data, 3, args.length);

        return data;
    }

    @Override
    protected void createDevice() {
        super.createDevice();

        if (device != null) device.setDescriptionLoader(new ECDescriptionLoader(device));
    }

    @Nullable
    @Override
    public Map<String, String> getAttributeValues(@Nullable String key, int channel) {
        Map<String, String> attrs = new HashMap<>();

        if (key != null && (key.equals(EC_NET_COUNTER) || key.equals(EC_NET))) {
            Integer counter = networkCounters.get(channel);

            if (counter != null) attrs.put(EC_NET_COUNTER, Integer.toString(counter));

            return attrs;
        }

        return null;
    }
}
