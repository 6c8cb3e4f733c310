/*
 * Runs a host-side bootloader session over a BootloaderTransport. makePacket frames each command
 * into a packet, sendCommand writes it, and Response parses and checksum-checks the fixed-length
 * reply. Calls must go enter, then data transfer, then exit, and the state field blocks a second
 * enter or an exit without entry. load follows this order itself: it enters, compares the device
 * id and revision read by enter with the firmware's, streams every flash array through writeArray,
 * and exits in a finally block. contentSize and contentCount, shared by load and writeArray, feed
 * getPercentComplete.
 */
package org.melnolin.hardware.cypress.bootloader.host;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.StringFormattedMessage;
import org.melnolin.hardware.cypress.bootloader.BootloaderDeviceRevisionMismatchException;
import org.melnolin.hardware.cypress.bootloader.BootloaderException;
import org.melnolin.hardware.cypress.bootloader.BootloaderSiliconIdMismatchException;
import org.melnolin.hardware.cypress.bootloader.CyacdFirmware;

public final class BootloaderHost {
    private static final Logger logger = LogManager.getLogger(BootloaderHost.class);
    /**
     * Device id from the ENTER_BOOTLOADER reply, held unsigned in a long; load compares it with
     * the firmware's silicon id.
     */
    private long jtagId;
    private int deviceRevision;
    /**
     * Payload bytes per SEND_DATA packet: the transport's packet limit minus the 7 framing bytes
     * and 3 more. With a 64-byte limit this is 54.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int maximumFlashDataSize;

    private enum State {
        IDLE,
        ENTERED
    }

    public enum Command {
        PACKET_START((byte) 0x01),
        PACKET_END((byte) 0x17),
        VERIFY_CHECKSUM((byte) 0x31),
        GET_FLASH_SIZE((byte) 0x32),
        GET_APP_STATUS((byte) 0x33),
        ERASE_ROW((byte) 0x34),
        SYNC((byte) 0x35),
        SET_ACTIVE_APP((byte) 0x36),
        SEND_DATA((byte) 0x37),
        ENTER_BOOTLOADER((byte) 0x38),
        PROGRAM_ROW((byte) 0x39),
        VERIFY_ROW((byte) 0x3A),
        EXIT_BOOTLOADER((byte) 0x3B);

        private final byte id;

        public byte getId() {
            return id;
        }

        Command(byte id) {
            this.id = id;
        }

        /**
         * Byte count of the whole reply packet read for this command, framing included: 7 framing
         * bytes plus the reply contents. For example, 15 for ENTER_BOOTLOADER carries the 8
         * content bytes that enter parses. EXIT_BOOTLOADER's value goes unused because sendCommand
         * reads no reply for it.
         */
        public int getResponseLength() {
            switch (this) {
                case VERIFY_CHECKSUM:
                    return 8;
                case GET_FLASH_SIZE:
                    return 11;
                case GET_APP_STATUS:
                    return 9;
                case ERASE_ROW:
                    return 7;
                case SYNC:
                    return 7;
                case SET_ACTIVE_APP:
                    return 7;
                case SEND_DATA:
                    return 7;
                case ENTER_BOOTLOADER:
                    return 15;
                case EXIT_BOOTLOADER:
                    return 8;
                case VERIFY_ROW:
                    return 8;
                case PROGRAM_ROW:
                    return 7;
                default:
                    return 15;
            }
        }
    }

    public enum Status {
        SUCCESS(0x00),
        LENGTH_ERROR(0x03),
        DATA_ERROR(0x04),
        COMMAND_ERROR(0x05),
        CHECKSUM_ERROR(0x08),
        ARRAY_ERROR(0x09),
        ROW_ERROR(0x0A),
        APPLICATION_ERROR(0x0C),
        ACTIVE_ERROR(0x0D),
        CALLBACK_ERROR(0x0E),

        UNKNOWN(0x0F);

        private final int id;

        public int getId() {
            return id;
        }

        /**
         * Maps a reply status byte to its constant. Any unlisted code, including the sign-extended
         * negatives of bytes above 0x7F, yields UNKNOWN.
         */
        static Status getById(int id) {
            for (Status status : values()) {
                if (status.id == id) {
                    return status;
                }
            }
            return UNKNOWN;
        }

        Status(int id) {
            this.id = id;
        }
    }

    private static class Response {
        private final Status status;
        private final byte[] contents;

        /**
         * Parses a reply laid out as start byte, status, little-endian 16-bit length, contents,
         * 16-bit checksum and end byte. The checksum covers the first size + 4 bytes, which is
         * everything before it. Any framing or checksum mismatch throws BootloaderException.
         */
        Response(byte[] data) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            byte startPacket = byteBuffer.get();
            if (startPacket != Command.PACKET_START.id) {
                throw new BootloaderException("response in not started with PACKET_START");
            }
            status = Status.getById(byteBuffer.get());
            int size = byteBuffer.getShort();
            contents = new byte[size];
            byteBuffer.get(contents);
            int checksum = byteBuffer.getShort() & 0x0000FFFF;
            if (checksum != BootloaderHost.checksum(byteBuffer.array(), byteBuffer.arrayOffset(), size + 4)) {
                throw new BootloaderException("response checksum is not valid");
            }
            if (byteBuffer.get() != Command.PACKET_END.id) {
                throw new BootloaderException("response in not ended with PACKET_END");
            }
        }

        /**
         * Synthetic successful reply with empty contents, used when no reply is read.
         */
        Response() {
            status = Status.SUCCESS;
            contents = new byte[0];
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Response{");
            sb.append("status=").append(status);
            sb.append(", contents=").append(bytesToHex(contents));
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Guards enter and exit; it becomes ENTERED only after a successful enter reply.
     */
    private State state;
    private int contentSize = 0;
    private int contentCount = 0;

    private BootloaderTransport transport;

    /**
     * Whole arrays written so far as a truncated share of those in the firmware: 3 of 4 arrays
     * gives 75. It stays 0 until load sets contentSize.
     */
    public int getPercentComplete() {
        return (int) (contentSize > 0 ? (double) contentCount / contentSize * 100 : 0);
    }

    public BootloaderHost(@Nonnull BootloaderTransport transport) {
        this.transport = transport;
        this.state = State.IDLE;
        maximumFlashDataSize = transport.getMaximumPacketSize() - 7 /* packet framing */ - 3;
    }

    public void enter() {
        // Repeat calls send nothing, which lets load call enter on a session that is already open.
        if (state != State.IDLE) {
            return;
        }
        logger.debug("sending enter bootloader command");
        Response response = sendCommand(Command.ENTER_BOOTLOADER);
        logger.debug("received response {}", response);
        if (response.status != Status.SUCCESS) {
            throw new BootloaderException("bootloader enter command error " + response.status);
        }
        ByteBuffer responseBuffer = ByteBuffer.wrap(response.contents).order(ByteOrder.LITTLE_ENDIAN);
        // The reply contents are a 4-byte little-endian id, one revision byte, then three version
        // bytes; the id is masked so it stays unsigned.
        this.jtagId = responseBuffer.getInt() & 0xFFFFFFFFL;
        deviceRevision = responseBuffer.get() & 0xFF;
        // Only the low nibble of each version byte is kept, placed at bits 0, 8 and 16; the result
        // is only logged.
        int bootloaderVersion = (responseBuffer.get() & 0x0F)
                | ((responseBuffer.get() & 0x0F) << 8)
                | ((responseBuffer.get() & 0x0F) << 16);
        if (logger.isDebugEnabled()) {
            logger.debug(new StringFormattedMessage("bootloader jtag id: %08x, device revision: %04x, bootloader revision %08x", jtagId, deviceRevision, bootloaderVersion));
        }
        this.state = State.ENTERED;
    }

    public void exit() {
        if (state != State.ENTERED) {
            return;
        }
        // The state returns to IDLE even if the write throws, so a later enter sends a fresh
        // command.
        try {
            logger.debug("sending exit bootloader command");
            sendCommand(Command.EXIT_BOOTLOADER);
        } finally {
            state = State.IDLE;
        }
    }

    public void load(@Nonnull CyacdFirmware firmware) {
        enter();
        // Both checks use the values read by enter and run before the try, so no data has been
        // sent when they throw.
        if (jtagId != firmware.getSiliconId()) {
            throw new BootloaderSiliconIdMismatchException(jtagId, firmware.getSiliconId());
        }
        if (deviceRevision != firmware.getSiliconRevision()) {
            throw new BootloaderDeviceRevisionMismatchException(deviceRevision, firmware.getSiliconRevision());
        }

        try {
            // contentSize is the denominator for getPercentComplete; writeArray raises
            // contentCount once per array.
            contentSize = firmware.getContents().size();
            firmware.getContents().forEach(this::writeArray);
        } finally {
            // Exit runs even when a write fails.
            exit();
        }
    }


    private void writeArray(CyacdFirmware.FlashArray flashArray) {
        logger.debug("writing array id: {}, row: {}, size: {}", flashArray.arrayId, flashArray.rowNumber, flashArray.data.length);
        // One buffer sized to the data limit is reused for every chunk and for the 3-byte
        // PROGRAM_ROW payload. clear and flip are called through Buffer, so the calls link on
        // runtimes where ByteBuffer does not override them.
        ByteBuffer byteBuffer = ByteBuffer.allocate(maximumFlashDataSize).order(ByteOrder.LITTLE_ENDIAN);
        contentCount += 1;
        // Sends the row in chunks of at most maximumFlashDataSize: with 54, a 128-byte row goes as
        // 54, 54 and 20 bytes. Any failed status throws before the row is programmed.
        for (int i = 0; i < flashArray.data.length; ) {
            int len = Math.min(maximumFlashDataSize, flashArray.data.length - i);
            logger.debug("sending {} bytes of data", len);
            ((Buffer) byteBuffer).clear();
            byteBuffer.put(flashArray.data, i, len);
            i += len;
            ((Buffer) byteBuffer).flip();
            Response response = sendCommand(Command.SEND_DATA, byteBuffer);
            logger.debug("sent, status: {}", response.status);
            if (response.status != Status.SUCCESS) {
                throw new BootloaderException("send data failed " + response.status);
            }
        }
        logger.debug("sending program row command");
        ((Buffer) byteBuffer).clear();
        // PROGRAM_ROW payload: the array id as one byte, then the row number as a little-endian
        // 16-bit value, telling the device where the data sent above belongs.
        byteBuffer.put((byte) (flashArray.arrayId & 0x000000FF));
        byteBuffer.putShort((short) (flashArray.rowNumber & 0x0000FFFF));
        ((Buffer) byteBuffer).flip();
        Response response = sendCommand(Command.PROGRAM_ROW, byteBuffer);
        logger.debug("program row command sent, status: {}", response.status);
        if (response.status != Status.SUCCESS) {
            throw new BootloaderException("program row failed " + response.status);
        }
    }


    /**
     * Two's complement of the unsigned byte sum, kept to 16 bits: bytes 01 38 00 00 sum to 0x39,
     * giving 0xFFC7. It is used both to build packets and to check replies.
     */
    private static int checksum(byte[] bytes, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; ++i) {
            sum += bytes[i] & 0x000000FF;
        }
        return ((~sum) + 1) & 0x0000FFFF;
    }

    /**
     * Lower-case hex, two digits per byte, for logging.
     */
    private static String bytesToHex(byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static final int MAXIMUM_COMMAND_SIZE = 512;

    private Response sendCommand(Command command, @Nullable ByteBuffer data) {
        byte[] packet = makePacket(command, data);
        // The framed size is checked against the transport's limit before anything is written.
        if (packet.length > transport.getMaximumPacketSize()) {
            throw new BootloaderException(String.format("packet size %d > maximum allowed %d", packet.length, transport.getMaximumPacketSize()));
        }
        if (logger.isTraceEnabled()) {
            logger.debug("sending packet [{}]", bytesToHex(packet));
        }
        transport.write(packet);
        // No reply is read after EXIT_BOOTLOADER; a synthetic SUCCESS response is returned
        // instead.
        if (command != Command.EXIT_BOOTLOADER) {
            byte[] response = transport.read(command.getResponseLength());
            if (logger.isTraceEnabled()) {
                logger.debug("received packet [{}]", bytesToHex(response));
            }
            return new Response(response);
        }
        return new Response();
    }

    private Response sendCommand(Command command) {
        return sendCommand(command, null);
    }

    private byte[] makePacket(Command command, @Nullable ByteBuffer data) {
        // Packet layout: start byte, command, little-endian 16-bit payload length, payload,
        // checksum, end byte. A command without data frames to 7 bytes, e.g. ENTER_BOOTLOADER as
        // 01 38 00 00 C7 FF 17.
        ByteBuffer byteBuffer = ByteBuffer.allocate(MAXIMUM_COMMAND_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(Command.PACKET_START.getId());
        byteBuffer.put(command.getId());
        if (data != null) {
            byteBuffer.putShort((short) data.remaining());
            // Consumes the caller's buffer, moving its position to its limit.
            byteBuffer.put(data);
        } else {
            byteBuffer.putShort((short) 0);
        }
        // The checksum covers every byte written so far, from the start byte through the payload.
        byteBuffer.putShort((short) checksum(byteBuffer.array(), byteBuffer.arrayOffset(), byteBuffer.position()));
        byteBuffer.put(Command.PACKET_END.getId());
        ((Buffer) byteBuffer).flip();

        // Returns only the written bytes, not the whole 512-byte backing array.
        return Arrays.copyOfRange(byteBuffer.array(), byteBuffer.arrayOffset(), byteBuffer.arrayOffset() + byteBuffer.remaining());
    }
}
