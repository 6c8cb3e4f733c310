/*
 * Declares the configuration operations the program reads and writes: per-preset boolean flags, a
 * timestamp and serial driver settings, each addressed by a preset name, plus generic typed values
 * addressed either by section and key or by a single key in a misc area. The typed getters take a
 * defaultValue argument alongside the key. Array values can be set from either an array or a list.
 * Of all the setters, only setMiscNode declares an IOException.
 */
package org.melnolin.utilities.config;

import java.io.IOException;
import java.util.List;

import org.melnolin.sn.protocol.phy.SerialDriverSettings;

/**
 * Provide access to configuration
 *
 */
public interface PresetConfig {
    /*
     * communication preset related operations
     */
    void clearPresets();
    void addPreset(String key, String value);
    void removePreset(String key);
    String[] getPresets();
    
    /**
     * Returns the preset as a PresetEntry that pairs the name with its adapter settings.
     */
    PresetEntry getPreset(String key);
    
    /**
     * Each getter and setter pair below works on one boolean, selected by preset name, so a caller
     * needs the preset key first.
     */
    boolean getAttachStreamProtocol(String preset);
    void setAttachStreamProtocol(String preset, boolean value);
    boolean getDumpSNPmode(String preset);
    void setDumpSNPmode(String preset, boolean value);
    boolean getDumpDataMode(String preset);
    void setDumpDataMode(String preset, boolean value);
    boolean getHeartbeatPingMode(String preset);
    void setHeartbeatPingMode(String preset, boolean value);
    boolean getCRCMode(String preset);
    void setCRCMode(String preset, boolean value);
    boolean getEchoMode(String preset);
    void setEchoMode(String preset, boolean value);
    
    void setTimestamp(String preset, long value);
    long getTimestamp(String preset);
    
    SerialDriverSettings getCommunicationPreset(String preset);
    void setCommunicationPreset(SerialDriverSettings sds);

    
    /*
     * generic methods
     */
    boolean getBoolean(String section, String key, boolean defaultValue);
    void setBoolean(String section, String key, boolean value);

    int getInteger(String section, String key, int defaultValue);
    void setInteger(String section, String key, int value);
    
    boolean getMiscBooleanValue(String key, boolean defaultValue);
    void setMiscBooleanValue(String key, boolean value);
    
    int getMiscIntegerValue(String key, int defaultValue);
    void setMiscIntegerValue(String key, int value);
    
    String getMiscStringValue(String Key, String defaultValue);
    void setMiscStringValue(String key, String value);
    
    String[] getMiscArrayValue(String key, String[] defaultValue);
    void setMiscArrayValue(String key, String[] value);
    /**
     * Overload of the array setter that accepts a List instead of an array.
     */
    void setMiscArrayValue(String key, List<String> value);
    
    String getMiscNode(String key);
    void setMiscNode(String key, String value) throws IOException;
}
