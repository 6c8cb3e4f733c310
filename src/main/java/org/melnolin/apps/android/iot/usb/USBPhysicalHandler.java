/*
 * Connects the generic physical-layer handler to a USB device through USBDriverAndroid. open()
 * creates and starts the driver with this handler as its packet processor, sets identifiers,
 * enables heartbeat ping, marks the state CONNECTED and sends a one-byte ping. Received chunks
 * arrive on the driver's processor thread through process() and are parsed by processInput. Frames
 * and stream data both leave through the driver's synchronous sendPacket with a 200 ms timeout.
 * Errors reported with disconnect requested are run on a shared executor as disconnectOnError,
 * which tears down through closeCommon, releases protocol registrations and notifies listeners.
 */
package org.melnolin.apps.android.iot.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.PhysicalHandler;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.usb.USBDriver;
import org.melnolin.sn.protocol.phy.usb.USBDriverPacketProcessor;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class USBPhysicalHandler extends PhysicalHandler implements USBDriverPacketProcessor {
    private static final String MODULE_NAME = "USBHandler";

    /**
     * Used both as the send timeout and as the retry timeout reported to the protocol.
     */
    private static final int DEFAULT_ROUNDTRIP_TIMEOUT = 200;
    private static final byte[] DEWELAB_PING_PACKET = new byte[] { 0 };
    private static final int DEWELAB_OUTPUT_STREAM_TIMEOUT_MS = 30000;

    private static final int RETURN_VALUE_SUCCESS = 0;
    private static final int RETURN_VALUE_ERROR = -1;
    /**
     * Matches the driver's 64-byte USB packet size.
     */
    private static final int MAX_PACKET_SIZE = 64;

    private USBDriver usbDriver;
    /**
     * Guards closeCommon against re-entry while the driver is being closed.
     */
    private boolean closing = false;

    public USBPhysicalHandler() {
        super();
    }

    /**
     * CONNECTED is set before the ping is sent, so if the ping throws, the catch moves the state
     * to ERROR and open returns false.
     */
    public boolean open(UsbDevice device, UsbManager usbManager, String connectionName) {
        setState(SNPhysicalProtocol.State.CONNECTING);
        try {
            usbDriver = new USBDriverAndroid(device, usbManager);
            usbDriver.start(this);
            setIdentifiers(USBUtility.getFormattedIDString(device), connectionName);
            var isHeartbeatMessageNeeded = true;
            setHeartbeatPing(isHeartbeatMessageNeeded);
            setState(SNPhysicalProtocol.State.CONNECTED);
            sendPingPacket();
            
            Notification.report(MODULE_NAME, Severity.INFO, "USB connection established: " + getID());
            notifyConnect(this);
            return true;
        }
        catch(Exception e) {
            Notification.report(MODULE_NAME, Severity.ERROR, "Exception while trying to open USB: " + e.getMessage());
            setState(SNPhysicalProtocol.State.ERROR);
            return false;
        }
    }

    @Override
    public int disconnectOnError() {
        // Returns 0 only when a close was attempted; releasing protocol registrations and
        // notifying listeners happen in every case.
        var returnCheck = -1;
        if((isConnected()) || (getState() == SNPhysicalProtocol.State.ERROR)) {
            closeOnError();
            returnCheck = 0;
        }
        
        SNProtocol.releaseAll(this);
        notifyDisconnect(this);
        return returnCheck;
    }

    @Override
    protected int close() { return closeCommon(SNPhysicalProtocol.State.INACTIVE); }

    @Override
    protected int closeOnError() { return closeCommon(SNPhysicalProtocol.State.ERROR); }

    @Override
    protected void write(byte[] buffer, int length) {
        try {
            if(isConnected()) {
                // Counters are updated before the send, so they include bytes whose transfer then
                // fails.
                txCount += length;
                lastSendTimeStampNano = System.nanoTime();
                usbDriver.sendPacket(buffer, 0, length, DEFAULT_ROUNDTRIP_TIMEOUT);
            }
        }
        catch(Exception e) {
            reportException(e, true);
        }
    }

    @Override
    public AdapterType getAdapterType() { return AdapterType.USB; }

    @Override
    protected List<SNProtocol.Layer> getUpperLayerFilter() { return Arrays.asList(SNProtocol.Layer.FRAME, SNProtocol.Layer.CUSTOM, SNProtocol.Layer.TRANSPORT, SNProtocol.Layer.MESSAGE); }

    @Override
    protected void writeStreamData(byte[] buffer, int length) {
        try {
            if(isConnected()) {
                txCount += length;
                lastSendTimeStampNano = System.nanoTime();
                usbDriver.sendPacket(buffer, 0, length, DEFAULT_ROUNDTRIP_TIMEOUT);
            }
        }
        catch(Exception e) {
            reportException(e, true);
        }
    }

    @Override
    public synchronized void process(@Nonnull byte[] data, int offset, int len) {
        processInput(new ByteArrayInputStream(data, offset, len));
    }

    @Override
    public void reportException(@Nonnull Exception e, boolean disconnect) {
        Notification.report(getID(), Severity.WARNING, e.getMessage());
        if(disconnect) {
            // Disconnect runs on the executor because the caller may be the driver's reader or
            // processor thread, and closing the driver joins those threads; doing it inline would
            // make a thread wait on its own join.
            DefaultScheduledExecutor.getExecutor().execute(this::disconnectOnError);
        }
    }

    /**
     * Acts only when the handler is connected or in ERROR and no close is in progress; it returns
     * 0 after tearing down and -1 otherwise. Driver close failures are reported without
     * disconnect, so they do not queue another disconnectOnError.
     */
    private int closeCommon(SNPhysicalProtocol.State destinationState) {
        int returnCheck = RETURN_VALUE_ERROR;
        if(((isConnected()) || (getState() == SNPhysicalProtocol.State.ERROR)) && (closing == false)) {
            closing = true;
            setState(SNPhysicalProtocol.State.DISCONNECTING);
            try {
                usbDriver.close();
            } catch(Exception e) {
                reportException(e, false);
            }
            closing = false;
            returnCheck = RETURN_VALUE_SUCCESS;
            // Dropping the driver means a later open() builds a fresh one.
            usbDriver = null;
            setState(destinationState);
        }
        return returnCheck;
    }

    private void sendPingPacket() throws InterruptedException {
        usbDriver.sendPacket(DEWELAB_PING_PACKET, 0, DEWELAB_PING_PACKET.length, DEFAULT_ROUNDTRIP_TIMEOUT);
    }

    @Override
    public int getMaxTxSize() {            
        return MAX_PACKET_SIZE;        
    }
    
    @Override
    public int getRetryTimeout() {
        return DEFAULT_ROUNDTRIP_TIMEOUT;
    }    
}
