/*
 * Builds a virtual device from a JSON definition and works it through TextAccess and
 * FileMessageStore, with no link. One device, named by its message 0 description, is created
 * before the class and removed after it, so every test shares it along with the values earlier
 * tests set. Each read of records therefore takes only the newest few. Sets go through the set
 * helper, which spaces them in time. The tail test makes and removes a second device of its own.
 */
package org.melnolin.sn;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melnolin.sn.io.record.AggregateCalculation;
import org.melnolin.sn.io.record.AggregateFunction;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.io.record.MessageRecord;
import org.melnolin.sn.io.record.RecordParameters;
import org.melnolin.sn.io.record.VariableRecord;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.TextAccess;
import org.melnolin.sn.protocol.message.virtual.VirtualMessageHandler;

/** A virtual device from a JSON definition, read and set through TextAccess, its records read back. */
public class VirtualDeviceJobTest {

    /**
     * All tests share this device, and no test relies on running order, because each reads only
     * the latest records.
     */
    private static Device device;

    @BeforeClass
    public static void createDevice() throws Exception {
        // No rule runs in this class, so Stack.DM is registered by hand, and the store is pointed
        // at it before the device is made.
        Stack.use();
        FileMessageStore.setFilePrefix("");
        FileMessageStore.setDeviceManager(Stack.DM);
        // Message 1 starts with arguments 1500, the bytes 0x15 and 0x00, which the unsigned field
        // reads as 21. The first test expects that as 21 °C.
        assertTrue(VirtualMessageHandler.createNewVirtualDevice("{\"owner\":\"me\",\"messages\":{"
                + "\"0\":{\"description\":\"VirtDev\"},"
                + "\"1\":{\"description\":\"{:temp}={%u}[oC]\",\"args\":\"1500\"}}}", "other"));
        device = Stack.DM.getDevice("VirtDev");
    }

    /** Sets the value a few ms after the last update, as a device would report it. */
    private static void set(TextAccess access, String value) throws InterruptedException {
        // Records are sorted and matched by timestamp alone, so two sets within one millisecond
        // would share a record time.
        Thread.sleep(3);
        assertEquals("OK", access.setValue("temp", value));
    }

    @AfterClass
    public static void removeDevice() {
        Stack.DM.removeDevice(device);
    }

    /** Job 1: the device answers its own queries and sets, by arguments and by variable. */
    @Test
    public void readsAndSetsThroughTextAccess() {
        assertTrue(Stack.DM.isVirtual(device));
        assertEquals("me", Stack.DM.getOwner(device));
        TextAccess access = device.getTextAccess();
        assertEquals("1500", access.getArguments(1, null));
        // With units, the [oC] of the description shows as °C. Without units, only the number
        // follows the name, as the last check shows.
        assertEquals("temp = 21 °C", access.getValue("temp", true, null));

        // Arguments set directly and values set by name end in the same two bytes, low byte first:
        // 30 is 1E00 and 42 is 2A00.
        assertEquals("OK", access.setArguments(1, new byte[]{0x1E, 0}, null));
        assertEquals("1E00", access.getArguments(1, null));
        assertEquals("OK", access.setValue("temp", "42"));
        assertEquals("2A00", access.getArguments(1, null));
        assertEquals("temp = 42", access.getValue("temp", false, null));
    }

    /** Job 2: set values are recorded, read back as message and variable records, and aggregated. */
    @Test
    public void recordsReadBackWithAggregate() throws InterruptedException {
        TextAccess access = device.getTextAccess();
        set(access, "30");
        set(access, "40");
        FileMessageStore store = FileMessageStore.getInstance();
        // Syncing writes pending records before they are read. The limit of 2 takes the newest
        // two, those of 30 and 40, oldest first.
        store.syncData();
        RecordParameters lastTwo = new RecordParameters();
        lastTwo.limit = 2;

        MessageRecord[] records = store.getRecords("VirtDev", 1, lastTwo);
        assertEquals(2, records.length);
        assertArrayEquals(new byte[]{30, 0}, records[0].getArgs());
        assertArrayEquals(new byte[]{40, 0}, records[1].getArgs());

        VariableRecord[] temps = store.getVariableRecords("VirtDev", "temp", lastTwo, null);
        assertEquals(2, temps.length);
        // Over 30 and 40, avg gives 35 and max gives 40.
        AggregateFunction[] functions = AggregateFunction.parseFunctions("avg|max");
        assertEquals(35.0, ((Number) AggregateCalculation.resolveRFunction(temps, functions[0])
                .getValue().getUserObject().getRawValue()).doubleValue(), 1e-9);
        assertEquals(40.0, ((Number) AggregateCalculation.resolveRFunction(temps, functions[1])
                .getValue().getUserObject().getRawValue()).doubleValue(), 1e-9);
    }

    /** A run of equal values is stored as its first and last record, the last counting the repeats. */
    @Test
    public void equalValuesMergeIntoCountedRecord() throws InterruptedException {
        TextAccess access = device.getTextAccess();
        FileMessageStore store = FileMessageStore.getInstance();
        set(access, "45");
        for (int i = 0; i < 4; i++) {
            set(access, "50");
        }
        // The time of the last set is kept so the test can check that the merged record carries
        // it.
        long lastSet = device.get(1, null).getLastUpdated();
        store.syncData();
        RecordParameters lastThree = new RecordParameters();
        lastThree.limit = 3;
        MessageRecord[] records = store.getRecords("VirtDev", 1, lastThree);
        assertEquals(50, records[2].getArgs()[0]);
        assertEquals(50, records[1].getArgs()[0]);
        assertEquals(45, records[0].getArgs()[0]);
        // Four sets of 50 after 45 leave three records: 45, the first 50 with count 1, and a last
        // 50 that counts the other three sets and carries the last set's time.
        assertEquals(1, records[1].getCount());
        assertEquals(3, records[2].getCount());
        assertEquals(lastSet, records[2].getTimestamp());
    }

    /** Job 2: a tail query over two messages with interpolation keeps to the newest records. */
    @Test
    public void interpolatedTailOverTwoMessages() throws Exception {
        // A second device with two variables, each starting at 0000. It is removed in finally so
        // that no other test sees it.
        assertTrue(VirtualMessageHandler.createNewVirtualDevice("{\"messages\":{"
                + "\"0\":{\"description\":\"VirtPair\"},"
                + "\"1\":{\"description\":\"{:temp}={%u}\",\"args\":\"0000\"},"
                + "\"2\":{\"description\":\"{:hum}={%u}\",\"args\":\"0000\"}}}", "other"));
        Device pair = Stack.DM.getDevice("VirtPair");
        try {
            TextAccess access = pair.getTextAccess();
            // Three rounds set temp to 21, 22 and 23 and hum to 51, 52 and 53, each set spaced so
            // that all six get separate timestamps.
            for (int i = 1; i <= 3; i++) {
                set(access, "" + (20 + i));
                Thread.sleep(3);
                assertEquals("OK", access.setValue("hum", "" + (50 + i)));
            }
            FileMessageStore store = FileMessageStore.getInstance();
            store.syncData();
            RecordParameters params = new RecordParameters();
            params.limit = 2;
            // With interpolation on, the limit still cuts the combined rows of both variables to
            // the newest two.
            params.interpolate = 1;
            assertEquals(2, store.getCombinedVariableRecords("VirtPair", Arrays.asList("temp", "hum"), params, null).length);
        } finally {
            Stack.DM.removeDevice(pair);
        }
    }
}
