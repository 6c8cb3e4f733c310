/*
 * Implements a Driver for a simulated device: each constructor turns message descriptions into
 * Message objects stored in a map by message number, and getMessage looks them up. The remaining
 * Driver methods return fixed values or do nothing, so the driver never reacts to callbacks. The
 * description-wrapper constructor can also register each message with a Device.
 */
package org.melnolin.utilities.drivers;

import java.util.HashMap;

import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.utilities.DescriptionParser;

public class VirtualDeviceDriver implements Driver {
    
    private static final float TIMINGS[] = {1.0f, 5.0f, 30.0f};
    private final HashMap<Integer,Message> messages;
    
    /**
     * Delegates with verify set to false; message numbers become the array indices 0, 1, 2 and so
     * on.
     */
    public VirtualDeviceDriver(String[] descs, int[] argLength) throws NullPointerException, SNException {
        this(descs, argLength, false);
    }

    /**
     * Both arrays must be non-null and equally long, otherwise an exception is thrown before
     * anything is stored.
     */
    public VirtualDeviceDriver(String[] descs, int[] argLength, boolean verify) throws NullPointerException, SNException {
        this.messages = new HashMap<>();
        int i;
        
        if (descs.length != argLength.length ) {
            throw new SNException("Input parameters don't match");
        }
        
        for (i = 0; i < descs.length; i++) {
            // Negative lengths are made positive, so an entry of -3 gives a message length of 3.
            int msgLength = Math.abs(argLength[i]);
            // Descriptions are converted to bytes with the platform default charset, and every
            // message uses MID_NORMAL flags.
            Message tmp = new Message(
                    i,
                    descs[i].getBytes(),
                    msgLength,
                    MessageFlags.MID_NORMAL);
            
            messages.put(i, tmp);
        }
    }
    
    public VirtualDeviceDriver(Device device, DescriptionParser.DescriptionWrapper[] descs, boolean verify) throws NullPointerException, SNException {
        this.messages = new HashMap<>();
        int i;
        
        // A null array leaves the map empty instead of failing.
        if (descs == null) {
            return;
        }
        
        for (i = 0; i < descs.length; i++) {
            int msgLength = Math.abs(descs[i].argLength);
            Message tmp = new Message(
                    descs[i].msgNumber,
                    descs[i].description.getBytes(),
                    msgLength,
                    MessageFlags.MID_NORMAL);
            
            // Keyed by the wrapper's own message number, so a repeated number replaces the earlier
            // map entry, although each duplicate is still passed to the device.
            messages.put(descs[i].msgNumber, tmp);
            
            // Without a device the messages are only kept locally and reached through getMessage.
            if (device != null) {
                device.put(tmp, null);
            }
        }
    }

    @Override
    public void discardCallback(int msgNumber, Device device) {
        return;
    }

    @Override
    public boolean getAutoRefresh() {
        return true;
    }

    @Override
    public MessageFlags getMessageFilter(int msgNumber) {
        // Every message number gets the same MID_QUERY filter.
        return MessageFlags.MID_QUERY;
    }

    @Override
    public int getResponsiveness() {
        // Evaluates to 200.
        return (1000/5);
    }

    @Override
    public int getRoundtripInterval() {
        return 5000;
    }

    @Override
    public int getTimeoutInterval() {
        return 6000;
    }

    @Override
    public void messageCallback(int msgNumber, Device device) {
        return;
    }
    
    /**
     * Returns null for any index that was not stored.
     */
    public Message getMessage(int index) {
        return messages.get(index);
    }

    @Override
    public void notifyRelaxStatus(int relax, int msgQueue) {
        return;
    }
}
