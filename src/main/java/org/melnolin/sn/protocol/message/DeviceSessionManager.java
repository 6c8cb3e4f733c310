/*
 * Lets only one device load at a time, merges a new session into an already loaded device with the
 * same label, and drops devices that have gone quiet. performSessionCheck drives the work: it
 * frees the loading slot once the device has finished loading, hands any loaded duplicate to
 * performDeviceSwap, and then sweeps the device list for timeouts. isAllowedLoading,
 * clearLoadingDevice and checkLoadTimeout share loadingDevice, loadingStarted and timeout under
 * loadingLock. The same timeout value, doubled, is the idle limit for the sweep.
 */
package org.melnolin.sn.protocol.message;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public final class DeviceSessionManager {
    private static final Logger logger = LogManager.getLogger(DeviceSessionManager.class);
    private DeviceManager deviceManager;
    private SNProtocolManager protocolManager;
    private Device loadingDevice = null;
    private long loadingStarted = 0;
    /**
     * Holds 60000 ms until the first loading grant replaces it with the handler timeout times
     * TIMEOUT_MULTIPLIER; a handler timeout of 500 gives a 30000 ms loading limit and a 60000 ms
     * idle limit.
     */
    private int timeout = 60000;
    private static final int TIMEOUT_MULTIPLIER = 60;

    DeviceSessionManager(DeviceManager deviceManager, SNProtocolManager protocolManager) {
        this.deviceManager = deviceManager;
        this.protocolManager = protocolManager;
    }

    /**
     * takeOverDevice is the already loaded duplicate and toReset is the new session. If either
     * device lacks a handler or adapter, the duplicate is removed. If the duplicate sits on a
     * physical adapter and the new one is virtual or undefined, only the new adapter is
     * disconnected.
     */
    private synchronized void performDeviceSwap(Device takeOverDevice, Device toReset) {
        SNMessageProtocol msgHandler = protocolManager.getMessageHandler(takeOverDevice);
        SNPhysicalProtocol tAdapter = protocolManager.getPhysicalAdapter(takeOverDevice);
        SNPhysicalProtocol rAdapter = protocolManager.getPhysicalAdapter(toReset);
        if (msgHandler == null || tAdapter == null || rAdapter == null) {
            deviceManager.removeAndCloseDevice(takeOverDevice, true);
        } else {
            if (AdapterType.isPhysical(tAdapter.getAdapterType()) && AdapterType.isVirtualOrUndefined(rAdapter.getAdapterType())) {
                Notification.report("DeviceManager", Severity.ERROR,
                        String.format("Device %s is already connected to an existing physical adapter %s",
                                deviceManager.getDeviceLabel(takeOverDevice), tAdapter.getIdentifier()));
                rAdapter.disconnect();
                return;
            }
            // The duplicate is unbound and its adapter disconnected before the new session's
            // handler binds it. If that handler is null, the duplicate stays unbound and toReset
            // is kept.
            msgHandler.unbindDevice(takeOverDevice);
            tAdapter.disconnect();
            SNMessageProtocol msgHandlerReset = protocolManager.getMessageHandler(toReset);
            if (msgHandlerReset != null) {
                msgHandlerReset.bindDevice(takeOverDevice);
                Notification.report("DeviceManager", Severity.INFO, "Takeover of already connected device: " +
                        deviceManager.getDeviceLabel(takeOverDevice));
                deviceManager.removeAndCloseDevice(toReset, true);
            }
        }
        logger.debug("Finished duplicate swap: " + takeOverDevice);
    }

    void performSessionCheck(Device device) {
        if (device.isFinishedLoading()) {
            clearLoadingDevice(device);
        }
        // Only a different device that has finished loading and has an equal non-null label counts
        // as a duplicate.
        Device belowDevice = getActiveDuplicate(device);
        if (belowDevice != null) {
            performDeviceSwap(belowDevice, device);
        }
        // General device timeout check
        checkDeviceTimeouts();
    }

    /**
     * The loading slot has its own lock, since performDeviceSwap holds this object's lock while it
     * disconnects, and a reader thread asks for the slot while it sends.
     */
    private final Object loadingLock = new Object();

    /**
     * Grants the slot when it is free or already held by the same device. Only the first grant
     * stamps the start time and recomputes the timeout, so repeated calls by the holder do not
     * extend its time. The expiry check runs first so that a stalled holder cannot block others
     * forever.
     */
    boolean isAllowedLoading(Device device) {
        synchronized (loadingLock) {
            checkLoadTimeout();
            if (loadingDevice == null || loadingDevice.equals(device)) {
                if (loadingDevice == null) {
                    loadingStarted = System.currentTimeMillis();
                    timeout = device.getMessageHandler().getTimeout() * TIMEOUT_MULTIPLIER;
                    loadingDevice = device;
                }
                return true;
            }
            return false;
        }
    }

    void clearLoadingDevice(Device device) {
        synchronized (loadingLock) {
            if (loadingDevice != null && loadingDevice.equals(device)) {
                loadingDevice = null;
            }
        }
    }

    private void checkDeviceTimeouts() {
        long now = System.currentTimeMillis();
        ArrayList<Device> timeouts = new ArrayList<>();
        for (String id : deviceManager.getDeviceList()) {
            Device d = deviceManager.getDevice(id);
            boolean virtual = deviceManager.isVirtual(d);
            // A device is dropped only when it has been idle longer than twice the timeout, has no
            // physical adapter and is not virtual; with a 60000 ms timeout that is over 120000 ms.
            // Devices are collected first and removed after the loop.
            if (now - d.getLastUpdated() > timeout * 2) {
                if (protocolManager.getPhysicalAdapter(d) == null && !virtual) {
                    timeouts.add(d);
                }
            }
        }
        for (Device d : timeouts) {
            deviceManager.removeAndCloseDevice(d, true);
        }
    }

    private Device getActiveDuplicate(Device device) {
        String label = deviceManager.getDeviceLabel(device);
        if (label != null) {
            for (String id : deviceManager.getDeviceList()) {
                Device ref = deviceManager.getDevice(id);
                if (!ref.equals(device) && ref.isFinishedLoading()) {
                    String eLabel = deviceManager.getDeviceLabel(ref);
                    if (eLabel != null && eLabel.equals(label)) {
                        return ref;
                    }
                }
            }
        }
        return null;
    }

    private void checkLoadTimeout() {
        if (loadingDevice != null) {
            // The comparison is strict, so a slot held exactly timeout ms is still valid.
            if (System.currentTimeMillis() - loadingStarted > timeout) {
                loadingDevice = null;
            }
        }
    }
}
