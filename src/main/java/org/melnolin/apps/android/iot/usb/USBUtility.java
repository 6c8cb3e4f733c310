/*
 * Static helpers that format a device's vendor and product IDs as zero-padded uppercase hex
 * "VVVV:PPPP" strings, optionally followed by the serial, and check those strings against fixed
 * lists of autoconnect and bootloader devices.
 */
package org.melnolin.apps.android.iot.usb;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class USBUtility {
    public final static String USB_UNKNOWN_PROPERTY = "<Unknown>";
    /**
     * Entries must match getFormattedVidPidString exactly, including uppercase and zero padding,
     * because matching is plain string equality.
     */
    private static final List<String> VALID_AUTOCONNECT_USB = new ArrayList<>(Arrays.asList("1CED:4001", "5726:1502", "1CED:8001", "1CED:8002"));
    private static final List<String> BOOTLOADER_USB = new ArrayList<>(Arrays.asList("5726:1500", "1CED:8000"));
        
    public static String getFormattedVidPidString(UsbDevice device) {
        // For example, vendor 0x1CED and product 0x4001 give "1CED:4001".
        return String.format("%04X:%04X", device.getVendorId(), device.getProductId());
    }
    
    public static String getFormattedIDString(UsbDevice device) {
        return String.format("%04X:%04X:%s", device.getVendorId(), device.getProductId(), getSerial(device));
    }
    
    public static String getFormattedIDString(short vendorId, short productId, String serialNumber) {
        // For a negative short, %X formats the unsigned 16-bit value, so (short) 0x8001 prints as
        // "8001". A null serial is shown as "<Unknown>".
        return String.format("%04X:%04X:%s", vendorId, productId, serialNumber == null ? USB_UNKNOWN_PROPERTY : serialNumber);
    }
    
    public static boolean isBootloaderDevice(UsbDevice device) {
        return BOOTLOADER_USB.contains(getFormattedVidPidString(device));
    }
    
    public static boolean isValidAutoconnectDevice(UsbDevice device) {
        var formattedVidPid = getFormattedVidPidString(device);
        return VALID_AUTOCONNECT_USB.contains(formattedVidPid);
    }
        
    public static String getSerial(UsbDevice device) {
        // Any exception leaves the serial as "<Unknown>", while a null returned by the device is
        // passed through unchanged.
        String serial = USB_UNKNOWN_PROPERTY;
        // the serial stays unknown when it cannot be read
        try { serial = device.getSerialNumber(); }
        catch(Exception e) { }
        return serial;
    }
}
