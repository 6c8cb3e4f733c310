/*
 * Reads the message-description block of a source file into wrappers that pair each description
 * with a message number and an argument length, and loads descriptions into a Device through
 * VirtualDeviceDriver. It also handles an MD5 trailer kept at the end of a description. parseFile
 * skips lines until the snp_message_description marker, collects quoted fragments, and emits a
 * wrapper each time a terminator line appears. The MD5 helpers share one 40-character layout: %!,
 * a 4-hex-digit version, a 32-character sum, then a final %!. Both loadVirtualDevice overloads
 * that build a driver must leave the device's auto-load and description-parsing flags restored.
 */
package org.melnolin.utilities;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Optional;

import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Message;

public class DescriptionParser {
	private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(DescriptionParser.class);
	/**
	 * A line that contains any of these markers closes the current description; only the first
	 * marker found on a line is handled, because the loop breaks after it.
	 */
	private static final String[] TERMINATORS = { "SGMSG_DESC_TERMINATOR", "STRING_TERMINATOR", "STRING_END", "CSTRING_END" };
	/**
	 * Compiled from pattern_string by containsArguments and reused by its matcher calls.
	 */
	private static java.util.regex.Pattern pattern;

	// FORMAT SPECIFIERS
	private static String pattern_string = "%([<,>])?(hi|i|li|Li|I|lI|LI|d|hu|u|lu|Lu|U|lU|LU|hx|x|lx|Lx|X|lX|LX|hf|f|lf|Lf|hF|F|lF|LF|b|c|s|w|hj|j|lj|Lj|J|lJ|LJ|hk|k|lk|Lk|K|lK|LK|Lx|LX)";
	private static boolean initialized = false;

	/**
	 * Plain holder for one description's text, message number and argument length; parseFile fills
	 * all three, while the array-based loadVirtualDevice always passes 0 for argLength.
	 */
	public static class DescriptionWrapper {
		public String description;
		public int msgNumber;
		public int argLength;
		public DescriptionWrapper(String description, int msgNumber, int argLength) {
			this.description = description;
			this.msgNumber = msgNumber;
			this.argLength = argLength;
		}
	}

	/**
	 * Parses the snp_message_description block of a source file into description wrappers.
	 */
	public static DescriptionWrapper[] parseFile(String fileName) throws IndexOutOfBoundsException {
		// Kept in step with wrappers; its size only sizes the array handed to toArray.
		ArrayList<String> strings = new ArrayList<String>();
		ArrayList<DescriptionWrapper> wrappers = new ArrayList<DescriptionWrapper>();
		try {
			// Collects the trimmed lines of one description until a terminator line arrives.
			StringBuffer descBuff = new StringBuffer();
			String strLine;
			FileInputStream fstream = new FileInputStream(fileName);
			DataInputStream in = new DataInputStream(fstream);
			try (BufferedReader brd = new BufferedReader(new InputStreamReader(in))) {
				boolean startDescription = false;
				boolean multiLineComment = false;
				boolean capture = false;
				int msgNumber = 0;
				int argLength = 0;
				while ((strLine = brd.readLine()) != null) {
					strLine = strLine.replaceAll("\\r|\\n", "");
					strLine = strLine.trim();
					// The marker line itself is never parsed, so any description text on that line
					// is lost.
					if (!startDescription) {
						if (strLine.contains("snp_message_description")) {
							startDescription = true;
						}
						continue;
					}
					// A line starting with }; ends the block, even if descriptions are still
					// buffered without a terminator.
					if (startDescription && strLine.startsWith("};"))
						break;
					if (strLine.startsWith("//")) {
						// Single line comment. This corresponds to a //
						continue;
					}
					else if (strLine.startsWith("/*")) {
						// Probably multiple lines to this comment.
						if (!strLine.contains("*/")) {
							multiLineComment = true;
						}
						continue;
					}
					else if (multiLineComment) {
						// We are now in a multiline comment.
						if (strLine.contains("*/")) {
							multiLineComment = false;
						}
						continue;
					}
					for (String token : TERMINATORS) {
						if (strLine.indexOf(token) >= 0) {
							int pos = strLine.indexOf('\"');
							if (pos >= 0) {
								int strStart = pos + 1;
								int indx = strLine.indexOf('\"', strStart);
								if (indx >= 0) {
									// Takes the text between the first two quotes, removes every
									// x, X, comma and space, and splits on backslashes. For
									// example, \x0\x1\x7 becomes \0\1\7 and splits into "", 0, 1,
									// 7, so index 2 gives message number 1 and index 3 gives
									// argument length 7, both read as hex. With fewer than four
									// parts the previous numbers carry over.
									strLine = strLine.substring(strStart, indx).replaceAll("[x, X]", "");
									String[] tmpStrArray = strLine.split("\\\\");
									if (tmpStrArray.length > 3) {
										try {
											msgNumber = Integer.parseInt(tmpStrArray[2], 16);
											argLength = Integer.parseInt(tmpStrArray[3], 16);
										} catch (NumberFormatException ev) {
											// ERROR severity only reports and does not throw, so
											// parsing continues, and msgNumber may already hold
											// the new value if only argLength failed.
											Notification.report("DescriptionParser", Severity.ERROR, "Number format exception detected during parsing, check termination specifiers. \nExample of termination specifier format: \"\\x0\\x1\\x7\"");
										}
									}
									// Capture is set whenever a closing quote exists, even when
									// the numbers were missing or unparsable; a terminator line
									// without a quote pair falls through and is appended like
									// ordinary text.
									capture = true;
								}
							}
							break;
						}
					}
					if (capture) {
						capture = false;
						StringBuffer sBuff = new StringBuffer();
						int startPos = 0;
						int endPos = 0;
						String matchDelim = "\"";

						// Joins the contents of every complete quote pair in descBuff, dropping
						// the quotes and anything between pairs; for example, "ab" "cd" yields
						// abcd. An unmatched final quote ends the scan. endPos is moved past each
						// closing quote so that the next search starts after it.
						do {
							startPos = descBuff.indexOf(matchDelim, endPos);
							if (startPos >= 0) {
								startPos++;
								endPos = descBuff.indexOf(matchDelim, startPos);
								if (endPos >= 0) {
									endPos++;
									sBuff.append(descBuff.substring(startPos, endPos - 1));
								}
								else
									break;
							}
							else
								break;
						} while (endPos > 0);

						String completeString = sBuff.toString();
						strings.add(completeString);
						wrappers.add(new DescriptionWrapper(completeString, msgNumber, argLength));
						// Reset the buffer.
						descBuff.delete(0, descBuff.length());
						continue;
					}
					descBuff.append(strLine);
				}
			}
			in.close();
		} catch (Exception e) {
			// Any exception, including a missing file, is reported without throwing, and the
			// wrappers gathered so far are still returned.
			Notification.report("DescriptionParser", Severity.ERROR, "Encountered an exception while parsing descriptions. Check your description file: " + e.getMessage());
		}
		return wrappers.toArray(new DescriptionWrapper[strings.size()]);
	}

	/**
	 * Loads the device with the messages built from the given descriptions and message numbers.
	 */
	public static boolean loadVirtualDevice(Device device, String[] descriptions, int[] msgNumbers, boolean report) throws NullPointerException, ArrayIndexOutOfBoundsException, SNException {
		// When there are more numbers than descriptions, the extra numbers are dropped; when there
		// are fewer, the remaining descriptions are simply not loaded.
		if (msgNumbers.length > descriptions.length) {
			int[] tmp = new int[descriptions.length];
			System.arraycopy(msgNumbers, 0, tmp, 0, descriptions.length);
			msgNumbers = tmp;
		}
		// Make sure we do not automatically load the device when running this.
		device.setAutoLoad(false);
		// Auto-load and description parsing stay off for the whole load, so that each put does not
		// trigger them.
		device.disableDescriptionParsing(100);
		try {
			DescriptionWrapper[] wrappers = new DescriptionWrapper[msgNumbers.length];
			for (int i = 0; i < msgNumbers.length; i++)
				wrappers[i] = new DescriptionWrapper(descriptions[i], msgNumbers[i], 0);
			// The driver gets no device here; each message is fetched from it by number and put
			// into the device in the order of msgNumbers.
			org.melnolin.utilities.drivers.VirtualDeviceDriver driver = new org.melnolin.utilities.drivers.VirtualDeviceDriver(null, wrappers, report);
			// Load the device by reading all messages from the driver.
			for (int msgNumber : msgNumbers)
				device.put(driver.getMessage(msgNumber), null);
		} catch (RuntimeException | SNException e) {
			// On failure both flags are restored, but the device is not marked loaded, and the
			// exception is rethrown.
			device.enableDescriptionParsing();
			device.setAutoLoad(true);
			throw e;
		}
		// Resume description parsing.
		device.enableDescriptionParsing();
		// The device has now been loaded.
		device.setLoaded(true);
		// Re-enable automatic loading.
		device.setAutoLoad(true);
		// Reached only when every put succeeded, so a normal return is always true.
		return true;
	}

	/**
	 * Loads the device from the given description wrappers.
	 * 
	 * @return false if the virtual device driver could not be created.
	 */
	public static boolean loadVirtualDevice(Device device, DescriptionParser.DescriptionWrapper[] wrappers, boolean report) throws NullPointerException {
		// Unlike the other overload, the driver receives the device and does the loading itself;
		// only SNException becomes false, and this method leaves the device flags alone.
		try {
			new org.melnolin.utilities.drivers.VirtualDeviceDriver(device, wrappers, report);
		} catch (SNException e) {
			return false;
		}
		return true;
	}

	/**
	 * True when the description holds at least one printf-style specifier from pattern_string: a %
	 * with an optional <, comma or > flag and a type code such as i, lu, X, f or s. For example,
	 * "Temp %f" gives true and null gives false. The pattern is compiled here whenever initialized
	 * is false.
	 */
	public static boolean containsArguments(String description) {
		if (description != null) {
			if (!initialized) {
				pattern = java.util.regex.Pattern.compile(pattern_string);
			}
			if (pattern.matcher(description).find())
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * Hashes every description in order. The last one is first checked for a trailing %! and then
	 * stripped of its sum and final %!, keeping the opening %! and the version. When md5Sum is
	 * given, %! is added only if the original did not end with it, followed by md5Sum. The result
	 * is uppercase hex, and it is empty only when MD5 is unavailable.
	 */
	public static Optional<String> calculateMD5Sum(Message[] msgs, String md5Sum) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			boolean endsWithEOM = false;
			for (int i = 0; i < msgs.length; i++) {
				byte[] desc = msgs[i].getDescription();
				if (i == msgs.length - 1) {
					endsWithEOM = DescriptionParser.endsWithEOM(desc);
					desc = DescriptionParser.removeMD5Sum(desc, false);
				}
				md.update(desc);
			}
			if (md5Sum != null) {
				if (!endsWithEOM)
					md.update("%!".getBytes());
				md.update(md5Sum.getBytes());
			}
			return Optional.of(ByteUtil.bytesToHexNoSpaces(md.digest()).toUpperCase());
		} catch (NoSuchAlgorithmException e) {
			logger.warn(e);
		}
		return Optional.empty();
	}

	public static boolean endsWithEOM(byte[] desc) {
		int len = desc.length;
		// Fewer than two bytes gives false.
		return len >= 2 && desc[len - 1] == '!' && desc[len - 2] == '%';
	}

	/**
	 * Find the end of the description and place the MD5 sum at the end.
	 */
	public static byte[] modifyWithMD5SumParameter(byte[] desc, final String md5Sum) {
		// The trailer including the version is stripped, so the text ends in the opening %!. Those
		// two characters are cut and replaced by the parameter plus a new %!; for example, abc%!
		// with sum S becomes abc{#md5sum}={0:`S`}%!.
		String str = removeMD5Sum(new String(desc), true);
		// Assume that the MD5SUM at this stage is always correct
		// and that the end of the string only contains EOM.
		final String param = "{#md5sum}={0:`" + md5Sum + "`}";
		final int len = str.length() - 2;
		str = str.substring(0, len) + param + "%!";
		return str.getBytes();
	}

	public static boolean endsIWithMD5Sum(byte[] desc) {
		int len = desc.length;
		// Only the two %! pairs and the length are checked; the 36 characters between them can be
		// anything.
		return desc.length >= 40 && desc[len - 1] == '!' && desc[len - 2] == '%' &&
				desc[len - 39] == '!' && desc[len - 40] == '%';
	}

	public static boolean endsIWithMD5Sum(String desc) {
		int len = desc.length();
		return desc.length() >= 40 && desc.charAt(len - 1) == '!' && desc.charAt(len - 2) == '%' &&
				desc.charAt(len - 39) == '!' && desc.charAt(len - 40) == '%';
	}

	public static Optional<String> getMD5Sum(byte[] desc) {
		if (endsIWithMD5Sum(desc))
			return getMD5Sum(new String(desc));
		return Optional.empty();
	}

	public static Optional<Integer> getMinimumVersion(byte[] desc) {
		return getMinimumVersion(new String(desc));
	}

	public static Optional<Integer> getMinimumVersion(String desc) {
		if (endsIWithMD5Sum(desc)) {
			int len = desc.length();
			// The 4 characters after the opening %! are read as hex; for example, 0102 gives 258.
			// Non-hex text logs a warning and yields empty.
			String intStr = desc.substring(len - 38, len - 34);
			try {
				return Optional.of(Integer.parseInt(intStr, 16));
			} catch (NumberFormatException nfe) {
				logger.warn("Invalid version format: " + intStr);
			}
		}
		return Optional.empty();
	}

	public static Optional<String> getMD5Sum(String desc) {
		int len = desc.length();
		if (endsIWithMD5Sum(desc))
			return Optional.of(desc.substring(len - 34, len - 2));
		return Optional.empty();
	}

	/**
	 * 
	 * @return The msg string without md5sum and end terminator.
	 */
	public static byte[] removeMD5Sum(byte[] desc, boolean isParameter) {
		if (endsIWithMD5Sum(desc)) {
			// isParameter true cuts 38 characters (version, sum and final %!), leaving text that
			// ends in the opening %!. false cuts 34, keeping the %! and the version. Input that
			// does not match is returned unchanged as the same array.
			byte[] result = new byte[desc.length - (isParameter ? 38 : 34)];
			System.arraycopy(desc, 0, result, 0, result.length);
			return result;
		}
		return desc;
	}

	/**
	 * 
	 * @return The msg string without md5sum and end terminator.
	 */
	public static String removeMD5Sum(String desc, boolean isParameter) {
		if (endsIWithMD5Sum(desc)) {
			// Same cut lengths as the byte version; non-matching input is returned as is.
			return desc.substring(0, desc.length() - (isParameter ? 38 : 34));
		}
		return desc;
	}

}
