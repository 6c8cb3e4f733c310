package org.melnolin.utilities.config;

/**
 * A simple class to hold protocol stack settings calculated during runtime.
 *
 */
public class ProtocolStackSettings {
    /**
     * The preset name
     */
    public final String preset;
    
    /**
     * Parse multiple bytes following 0x as hex
     */
    public boolean parseHex = false;
    
    /**
     * CRC checking starts on; every other switch starts off.
     */
    public boolean crcCheck = true;
    
    public boolean dumpFrame = false;
    
    public boolean dumpPhy = false;
    
    public boolean autoPing = false;
    
    public int frameTimeout = 0;

    /**
     * Only the preset is fixed at construction; the other fields are public and set at runtime.
     */
    public ProtocolStackSettings(String preset) {
        this.preset = preset;
    }
    
    
}
