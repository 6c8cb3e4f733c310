package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

/**
 * Byte order of multi-byte arguments: ENDIAN_8 is plain little endian, ENDIAN_16 ("%e") and
 * ENDIAN_32 ("%E") swap within 16 and 32 bit words.
 */
public enum EndianMode {
	ENDIAN_8, ENDIAN_16, ENDIAN_32
}
