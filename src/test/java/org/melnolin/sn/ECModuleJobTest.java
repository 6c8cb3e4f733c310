package org.melnolin.sn;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.melnolin.sn.protocol.SNProtocolFactory;
import org.melnolin.sn.protocol.ec.ECLegacyProtocol;
import org.melnolin.sn.protocol.ec.ECMessageHandler;
import org.melnolin.sn.protocol.ec.ECProtocolFactory;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.TextAccess;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;
import org.melnolin.stubs.ECModuleStandIn;

public class ECModuleJobTest {

    @Rule
    public final TestRule links = Stack.links();

    @Before
    public void registerEcLinks() {
        SNPhysicalProtocol.addCustomProtocolIdentifier("/ecl", ECLegacyProtocol.EC_ID);
        SNProtocolFactory.getInstance().registerCustomProtocolFactory(new ECProtocolFactory());
    }

    /** Job 5: an EC module behind a "/ecl" TCP link authenticates, loads, is read and set. */
    @Test
    public void ecModuleAuthenticatesLoadsAndSets() throws Exception {
        try (ECModuleStandIn module = new ECModuleStandIn(0, new byte[16])) {
            TCPConnectionManager.getInstance().openTCPConnection("127.0.0.1", module.getPort(), "bench/ecl", Stack.PM);
            Device device = Stack.loadedDevice(20000);
            assertTrue(module.isAuthenticated());
            assertTrue(Stack.PM.getAllProtocolLayers().stream().anyMatch(l -> l instanceof ECMessageHandler));

            TextAccess access = device.getTextAccess();
            String text = access.getTextContent(null, null, 5000, -1, System.currentTimeMillis());
            assertTrue(text, text.contains("level=50 [l]") && text.contains("pump=off"));
            assertEquals("OK", access.setValue("level", "60"));
            Stack.await("the set on the module", 5000, () -> module.getArgs(1)[0] == 60);
        }
    }

    /** A module keyed 00 11 22 .. FF refuses the host's all-zero key, challenge after challenge. */
    @Test
    public void wrongKeyIsRefused() throws Exception {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) key[i] = (byte) (i * 0x11);
        try (ECModuleStandIn module = new ECModuleStandIn(0, key)) {
            TCPConnectionManager.getInstance().openTCPConnection("127.0.0.1", module.getPort(), "bench/ecl", Stack.PM);
            // each refused answer brings a new challenge at once: thousands of them in this time
            Thread.sleep(500);
            assertFalse(module.isAuthenticated());
            // closed while the module is there, so the link is not reconnected after the test
            Stack.closeAll();
        }
    }
}
