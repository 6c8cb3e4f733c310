package org.melnolin.sn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.PhysicalProtocolListener;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;

/**
 * One protocol manager and device manager per test JVM, working in a temporary user.dir (idm.conf,
 * records, templates), as the program joins them.
 */
final class Stack {

    static final File DIR;
    static final SNProtocolManager PM;
    static final DeviceManager DM;

    static {
        try {
            DIR = Files.createTempDirectory("sn-test").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("user.dir", DIR.getAbsolutePath());
        PM = new SNProtocolManager();
        DM = new DeviceManager(PM);
        use();
    }

    private Stack() {
    }

    /** Makes DM the device manager new message layers report to again (other tests may register their own). */
    static void use() {
        SNMessageProtocol.registerDeviceManager(DM);
    }

    /** A test's links: DM registered again before it, every link closed after it. */
    static TestRule links() {
        return (base, description) -> new Statement() {
            @Override
            public void evaluate() throws Throwable {
                use();
                try {
                    base.evaluate();
                } finally {
                    closeAll();
                }
            }
        };
    }

    static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Registers a listener counting down on the next connect of a physical layer. */
    static PhysicalProtocolListener connectListener(CountDownLatch connected) {
        PhysicalProtocolListener listener = new PhysicalProtocolListener() {
            @Override
            public void onConnect(SNPhysicalProtocol p) {
                connected.countDown();
            }

            @Override
            public void onDisconnect(SNPhysicalProtocol p) {
            }

            @Override
            public void onStartDisconnect(SNPhysicalProtocol p) {
            }
        };
        SNPhysicalProtocol.addPhysicalProtocolListener(listener);
        return listener;
    }

    /**
     * Closes every link and waits until no device of the manager is behind one. Bytes read while a link
     * closes can bind it again, and the bind and disconnect events are handed on in either order, so the
     * closed link may be listed again or stay behind a device unlisted: each wait closes both.
     */
    static void closeAll() throws InterruptedException {
        await("devices released", 5000, () -> {
            int open = PM.closeAllConnections();
            for (String name : DM.getDeviceList()) {
                Device device = DM.getDevice(name);
                SNPhysicalProtocol phy = device == null ? null : PM.getPhysicalAdapter(device);
                if (phy != null) {
                    phy.disconnect();
                    open++;
                }
            }
            return open == 0;
        });
    }

    /** Waits for a device behind a link to finish loading and returns it. */
    static Device loadedDevice(long timeoutMs) throws InterruptedException {
        Device[] found = new Device[1];
        await("a loaded device", timeoutMs, () -> {
            List<String> names = DM.getDeviceList();
            for (String name : names) {
                Device d = DM.getDevice(name);
                // finished and parsed as a whole: every message takes part in the variable tree
                if (d != null && d.isFinishedLoading() && PM.getPhysicalAdapter(d) != null
                        && d.getMessageDependencyList(null, false, true).length == d.size()) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
