/*
 * Keeps reusable Device objects, all created in record interpreter mode, in a non-blocking
 * concurrent queue. The queue is filled with initPoolSize devices at construction. borrowObject
 * takes one from the queue, or builds a new one when the queue is empty, so it never waits.
 * returnObject puts a device back and ignores null.
 */
package org.melnolin.sn.io.record;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.melnolin.sn.protocol.message.DefaultDevice;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.parser.MessageParser;

public class DevicePool {

    private ConcurrentLinkedQueue<Device> pool;

    public DevicePool(int initPoolSize) {
        initialize(initPoolSize);
    }

    public Device borrowObject() {
        final Device retval = pool.poll();
        return retval == null ? createObject() : retval;
    }

    public void returnObject(Device device) {
        if (device == null) {
            return;
        }

        // The queue is unbounded, so every returned device is kept, including ones that were
        // created when the pool was empty.
        pool.offer(device);
    }

    private Device createObject() {
        final DefaultDevice device = new DefaultDevice(false);
        device.setInterpreterMode(MessageParser.InterpreterMode.RECORD);
        return device;
    }

    private void initialize(int initPoolSize) {
        pool = new ConcurrentLinkedQueue<>();
        for (int i = 0; i < initPoolSize; i++) {
            pool.add(createObject());
        }
    }

    public void shutdown() {
        // noop
    }
}
