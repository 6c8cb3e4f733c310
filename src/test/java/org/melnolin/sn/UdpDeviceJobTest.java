package org.melnolin.sn;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.TextAccess;
import org.melnolin.sn.protocol.phy.PhysicalProtocolListener;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.udp.UDPConnectionManager;
import org.melnolin.stubs.DeviceStandIn;

public class UdpDeviceJobTest {

    /**
     * Registers Stack's device manager before the test and closes every link after it, so the
     * device loaded here does not outlast it.
     */
    @Rule
    public final TestRule links = Stack.links();

    /** Job 2: a UDP link with bare message packets loads the device, shows and sets its values. */
    @Test
    public void udpDeviceLoadsShowsAndSetsValues() throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        PhysicalProtocolListener listener = Stack.connectListener(connected);
        // Port 0 takes a free port; false picks short TCP framing, which the UDP path does not
        // use.
        try (DeviceStandIn standIn = new DeviceStandIn(0, false)) {
            assertEquals(0, UDPConnectionManager.getInstance().openUDPConnection("127.0.0.1", standIn.getPort(), "bench-udp", Stack.PM));
            assertTrue("onConnect", connected.await(5, TimeUnit.SECONDS));
            Device device = Stack.loadedDevice(20000);

            TextAccess access = device.getTextAccess();
            String text = access.getTextContent(null, null, 5000, -1, System.currentTimeMillis());
            assertTrue(text, text.contains("serial=12345") && text.contains("mode=on") && text.contains("temp=23.1"));
            assertEquals("OK", access.setValue("out.mode", "auto"));
            Stack.await("the set on the stand-in", 5000, () -> standIn.getArgs(1)[1] == 2);
        } finally {
            // The listener is registered globally, so it is removed here.
            SNPhysicalProtocol.removePhysicalProtocolListener(listener);
        }
    }
}
