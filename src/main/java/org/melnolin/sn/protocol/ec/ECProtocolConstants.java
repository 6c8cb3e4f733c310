/*
 * Byte values for EC protocol types; NET and MSG match the values ECLegacyProtocol checks in
 * frames.
 */
package org.melnolin.sn.protocol.ec;

public class ECProtocolConstants {
    public static final byte UNDEF = 0x00;
    public static final byte MAC = 0x01;
    public static final byte NET = 0x02;
    public static final byte MSG = 0x03;
    public static final byte XTEA32 = 0x08;
}
