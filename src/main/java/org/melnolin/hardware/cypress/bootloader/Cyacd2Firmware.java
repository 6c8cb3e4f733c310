package org.melnolin.hardware.cypress.bootloader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Header fields and flash rows of a .cyacd2 image, sharing the row type of CyacdFirmware.
 */
public class Cyacd2Firmware {

    private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(Cyacd2Firmware.class);

    private long siliconId;
    private int siliconRevision;
    private int checksumType;
    private int appId;
    private long productId;
    private final List<CyacdFirmware.FlashArray> contents =
            new ArrayList<CyacdFirmware.FlashArray>();

    /**
     * Package-private, so only this package creates instances.
     */
    Cyacd2Firmware() { }

    public static Cyacd2Firmware load(String filename) {
        return null;
    }

    public static Cyacd2Firmware load(InputStream in) { return null; }
}
