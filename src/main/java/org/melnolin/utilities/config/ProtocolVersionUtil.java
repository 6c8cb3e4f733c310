package org.melnolin.utilities.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods for querying protocol version.
 * 
 * The minimum version is capped at the protocol version.
 *
 */
public final class ProtocolVersionUtil {
    @SuppressWarnings("unused")
    private static final Logger logger = LogManager.getLogger(ProtocolVersionUtil.class);

    private static final int PROTOCOL_VERSION = 2;
    public static final String MINIMUM_ISN_PROTOCOL_VERSION = "minimum_isn_protocol_version";

    private static ProtocolVersionUtil instance = null;

    private int minVersion = 0;
    
    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static ProtocolVersionUtil getInstance() {
        if (instance == null) { 
            instance = new ProtocolVersionUtil();
        }
        
        return instance;
    }

    /*
     * setter and getter
     */
    public void setMinimumVersion(int v) {
        // Values above PROTOCOL_VERSION are clamped to it, e.g. 5 becomes 2; lower values,
        // including negatives, are stored unchanged.
        minVersion = (v <= PROTOCOL_VERSION) ? v : PROTOCOL_VERSION;
    }
    
    public int getMinimumVersion() {
        return minVersion;
    }
    
    public int getProtocolVersion() {
        return PROTOCOL_VERSION;
    }
    
    /**
     * Formats a integer value into a specific length hex string.
     * <br><br>
     * For example, if you pass 10 as the value and 6 as the length,
     * the string "00000A" will be returned.
     * 
     * @param value - The integer value to convert.
     * @param expectedSize - The expected size of the string in characters.
     * @return The hex string.
     */
    public static String formatVersionToHex(int value, int expectedSize) {
        // Padding only adds zeros on the left and never truncates, e.g. 0x1234 with size 2 gives
        // "1234".
        StringBuilder sb = new StringBuilder(Integer.toString(value, 16));
        while (sb.length() < expectedSize) {
            sb.insert(0, '0');
        }
        // Uppercased last because Integer.toString gives lowercase hex digits.
        return sb.toString().toUpperCase();
    }
}
