/*
 * Handles "%c<n>" string arguments, where n is a fixed byte length, reading one from a packet and
 * encoding one into a zero-padded array, both as US-ASCII.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;

public class StringUtil {

	/**
	 * checks if arguments specification is string
	 * 
	 * @param arg
	 *            argument specification
	 * @return true for a string argument
	 */
	public static boolean isStringArgument(String arg) {
		if (arg.startsWith("%c")) return true;
		return false;
	}

	/**
	 * Example: "%c8" gives 8; "%c" or a non-numeric suffix gives 0.
	 */
	public static int getStringArgumentLength(String arg) {
		if (arg.startsWith("%c") && arg.length() > 2)
			try {
				return Integer.parseInt(arg.substring(2));
			} catch (NumberFormatException e) {}
		return 0;
	}

	public static String fetchStringArgument(byte[] packet, int pkts, int argLen, String argType, EndianMode byteOrder /* not used */) {
		int len = argLen;
		// Stops at the first zero byte, so bytes 'h','i',0,'x' with argLen 4 give "hi"; pkts +
		// argLen must lie within the packet.
		for (int i = 0; i < argLen; i++)
			if (packet[i + pkts] == 0) {
				len = i;
				break;
			}
		byte[] str = new byte[len];
		System.arraycopy(packet, pkts, str, 0, len);
		try {
			return new String(str, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			return new String(str);
		}
	}

	public static byte[] encodeStringArgument(String value, String arg) throws DataFormatException {
		int ln = getStringArgumentLength(arg);
		if (value.length() > ln) throw new DataFormatException("Unable to calculate argument value, data length exceeded: " + value.length());
		// Example: "abc" for "%c8" gives three ASCII bytes followed by five zeros.
		byte[] dta = new byte[ln];
		byte[] bta;
		try {
			bta = value.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			bta = value.getBytes();
		}
		System.arraycopy(bta, 0, dta, 0, bta.length);
		return dta;
	}
}
