package org.melnolin.sn;

import static org.junit.Assert.*;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.melnolin.sn.io.AccessParameters;
import org.melnolin.sn.io.JSONAccessFormat;
import org.melnolin.sn.protocol.frame.CompactFrameHandler;
import org.melnolin.sn.protocol.message.CompactMessageHandler;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.TextAccess;
import org.melnolin.sn.protocol.phy.PhysicalProtocolListener;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;
import org.melnolin.stubs.DeviceStandIn;

public class TcpDeviceJobTest {

    @Rule
    public final TestRule links = Stack.links();

    /** Job 1: a TCP link with compact frames builds the stack, loads the device, shows and sets its values. */
    @Test
    public void tcpDeviceLoadsShowsAndSetsValues() throws Exception {
        // The listener Stack registers counts this latch down on a physical connect. It is removed
        // in finally so that connects in later tests do not reach it.
        CountDownLatch connected = new CountDownLatch(1);
        PhysicalProtocolListener listener = Stack.connectListener(connected);
        try (DeviceStandIn standIn = new DeviceStandIn(0, true)) {
            // A return of 0 from openTCPConnection is taken to mean that the link opened.
            assertEquals(0, TCPConnectionManager.getInstance().openTCPConnection("127.0.0.1", standIn.getPort(), "bench", Stack.PM));
            assertTrue("onConnect", connected.await(5, TimeUnit.SECONDS));
            Device device = Stack.loadedDevice(20000);
            assertTrue(Stack.PM.getAllProtocolLayers().stream().anyMatch(l -> l instanceof CompactFrameHandler));
            assertTrue(Stack.PM.getAllProtocolLayers().stream().anyMatch(l -> l instanceof CompactMessageHandler));

            assertEquals("PS-1 Serial serial=12345", Stack.DM.getDeviceLabel(device));

            // queries answer at once: the write-only query of message 127 sent on loading holds nothing up
            TextAccess access = device.getTextAccess();
            long start = System.currentTimeMillis();
            String text = access.getTextContent(null, null, 3000, -1, start);
            // Each query is given 3 s, so a whole read that finishes in less time shows that no
            // query waited out its timeout.
            assertTrue("queries held up", System.currentTimeMillis() - start < 3000);
            assertTrue(text, text.contains("serial=12345") && text.contains("voltage=2.44 [V]") && text.contains("mode=on") && text.contains("temp=23.1"));
            String html = access.getHTMLContent(null, null, 5000, -1, -1);
            assertTrue(html, html.contains("<h1>PS-1</h1>") && html.contains(">2.44<"));
            // With unit set, the JSON format adds a unit field next to each value that has one, as
            // the voltage check below expects.
            AccessParameters params = new AccessParameters();
            params.unit = true;
            String json = access.getValue("", "OK", -1, params, new JSONAccessFormat(null), new Properties());
            assertTrue(json, json.contains("\"voltage\":{\"value\":\"2.44\",\"unit\":\"V\"}") && json.contains("\"mode\":{\"value\":\"on\"}"));

            // The setting request names the link by the name given to openTCPConnection and must
            // change the retry count of the device's message handler.
            assertEquals("{\"result\":\"OK\"}", Stack.PM.getProtocolInfo().handleSettingRequest("bench", "msg", "{\"retry_count\":3}"));
            assertEquals(3, Stack.PM.getMessageHandler(device).getMaxRetryCount());
            assertEquals("OK", access.setValue("out.voltage", "2.0"));
            Stack.await("the set on the stand-in", 5000, () -> (standIn.getArgs(1)[0] & 0xFF) == 200);
        } finally {
            SNPhysicalProtocol.removePhysicalProtocolListener(listener);
        }
    }

    /** Job 1: a link the device closes is released at once, without waiting for the heartbeat. */
    @Test
    public void linkClosedByDeviceIsReleased() throws Exception {
        try (DeviceStandIn standIn = new DeviceStandIn(0, true)) {
            assertEquals(0, TCPConnectionManager.getInstance().openTCPConnection("127.0.0.1", standIn.getPort(), "bench", Stack.PM));
            Stack.loadedDevice(20000);
            standIn.close();
            // the heartbeat would take more than 5 s to give up on the link
            Stack.await("the link released", 4000, () -> Stack.PM.getPhysicalHandlers().length == 0);
        }
    }
}
