/*
 * Waits for a USB HID device with a given vendor and product id and, when one attaches, programs
 * it with a cyacd firmware image through the bootloader host. The constructor loads the firmware
 * at once, so a bad file fails before any listening starts. start registers this object with the
 * shared hid4java services. On each matching attach event it opens the device, runs the whole load
 * inside the callback and then closes the device. Any error is logged and not rethrown.
 */
package org.melnolin.hardware.cypress.bootloader;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.message.StringFormattedMessage;
import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.event.HidServicesEvent;
import org.melnolin.hardware.cypress.bootloader.host.BootloaderHost;
import org.melnolin.hardware.cypress.bootloader.host.BootloaderTransportHID;

public final class HidBootloader implements HidServicesListener {

    private static final org.apache.logging.log4j.Logger logger =
            org.apache.logging.log4j.LogManager.getLogger(HidBootloader.class);

    private final short vid;
    private final short pid;
    /**
     * Not final because setFirmware can replace it; the replacement is used on the next matching
     * attach.
     */
    private CyacdFirmware firmware;

    public HidBootloader(short vid, short pid, @Nonnull String firmware_file) {
        this.vid = vid;
        this.pid = pid;
        firmware = CyacdFirmware.load(firmware_file);
    }

    void start() {
        final HidServices usbServices = HidManager.getHidServices();
        usbServices.start();
        usbServices.addHidServicesListener(this);
    }

    void stop() {
        final HidServices usbServices = HidManager.getHidServices();
        usbServices.stop();
        usbServices.removeUsbServicesListener(this);
    }

    public void setFirmware(CyacdFirmware f) {
        firmware = f;
    }

    @Override
    public void hidDeviceAttached(HidServicesEvent event) {
        // Every attach is logged, including devices that do not match.
        logger.debug(new StringFormattedMessage(
                "HID device attached vid: %04x, pid: %04x, serial: %s",
                event.getHidDevice().getVendorId(),
                event.getHidDevice().getProductId(),
                event.getHidDevice().getSerialNumber()));
        // Only vendor and product id are compared, so every matching device that attaches is
        // programmed, whatever its serial number.
        if (vid != event.getHidDevice().getVendorId() || pid != event.getHidDevice().getProductId()) {
            return;
        }
        HidDevice hidDevice = event.getHidDevice();
        try {
            hidDevice.open();
            BootloaderHost host = new BootloaderHost(
                    new BootloaderTransportHID(hidDevice));
            host.load(firmware);
        } catch (Exception e) {
            // An error in opening, transport setup or loading is only logged, so the listener
            // stays registered for later attaches.
            logger.error(e);
        } finally {
            // Runs even when open or load failed.
            hidDevice.close(); // Close the device
        }
    }

    @Override
    public void hidDeviceDetached(HidServicesEvent event) {
        // A detach is only logged; a load in progress is not affected by it here.
        logger.debug(new StringFormattedMessage(
                "HID device detached vid: %04x, pid: %04x",
                event.getHidDevice().getVendorId(),
                event.getHidDevice().getProductId()));
    }

    @Override
    public void hidFailure(HidServicesEvent event) {
        logger.error(new StringFormattedMessage(
                "HID device error vid: %04x, pid: %04x",
                event.getHidDevice().getVendorId(),
                event.getHidDevice().getProductId()));
    }

    /**
     * Firmware path that main falls back to when no argument is given.
     */
    private static final String DEFAULT_FIRMWARE_FILE =
            "C:\\Work\\ISOTEL\\PSOC\\git\\dewelab1-guru\\psoc5\\instrument.cydsn\\CortexM3\\ARM_GCC_493\\Release\\instrument.cyacd";

    /**
     * Waits for the given device and programs it with the file named by the first argument, or
     * the default file. The long sleep keeps the process alive so attach events can arrive.
     */
    public static void main(String[] args) throws Throwable {
        new HidBootloader((short) 0x5726, (short) 0x1500,
                args.length > 0 ? args[0] : DEFAULT_FIRMWARE_FILE).start();
        // 100,000,000 ms is about 27.8 hours; after that main returns without calling stop.
        Thread.sleep(100_000_000);
    }

}
