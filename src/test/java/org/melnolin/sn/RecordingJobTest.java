package org.melnolin.sn;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.io.record.MessageRecord;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;
import org.melnolin.stubs.DeviceStandIn;

public class RecordingJobTest {

    @Rule
    public final TestRule links = Stack.links();

    @After
    public void stopRecording() {
        // Recording is switched off after each test so that later tests in the JVM write no
        // records through the shared store.
        MessageStore.setAutoRecording(false, null);
        FileMessageStore.getInstance().stopRecording();
    }

    /** Job 3: records of a connected device go under the caller's file prefix and read back. */
    @Test
    public void recordsWhileConnectedAndReadsBack() throws Exception {
        FileMessageStore.setFilePrefix("bench-");
        FileMessageStore.setDeviceManager(Stack.DM);
        FileMessageStore store = FileMessageStore.getInstance();
        MessageStore.setAutoRecording(true, store);
        store.startRecording();
        try (DeviceStandIn standIn = new DeviceStandIn(0, false)) {
            TCPConnectionManager.getInstance().openTCPConnection("127.0.0.1", standIn.getPort(), "bench-rec", Stack.PM);
            Device device = Stack.loadedDevice(20000);
            String text = device.getTextAccess().getTextContent(null, null, 5000, -1, System.currentTimeMillis());
            assertTrue(text, text.contains("voltage=2.44"));
            assertEquals("OK", device.getTextAccess().setValue("out.voltage", "2.0"));
            Stack.await("the set on the stand-in", 5000, () -> (standIn.getArgs(1)[0] & 0xFF) == 200);
            String label = Stack.DM.getDeviceLabel(device);
            store.syncData();

            // The files are expected under the temporary user.dir, in the prefix followed by
            // records, and then in a directory named by the device label.
            File dir = new File(Stack.DIR, "bench-records/" + label);
            assertTrue(dir + " parameters", new File(dir, "parameters.json").length() > 0);
            assertTrue(dir + " msg1", new File(dir, "msg1.r").length() > 0);
            assertTrue(Arrays.asList(store.getDeviceList()).contains(label));
            // The first record holds the loaded voltage byte 0xF4 (244, shown as 2.44), and the
            // last holds 0xC8 (200), written by the set of 2.0. Records therefore come oldest
            // first.
            MessageRecord[] records = store.getLatestRecords(label, 1, 5, false);
            assertTrue(records.length >= 2);
            assertArrayEquals(new byte[]{(byte) 0xF4, 1, 0}, records[0].getArgs());
            assertArrayEquals(new byte[]{(byte) 0xC8, 1, 0}, records[records.length - 1].getArgs());
        }
    }
}
