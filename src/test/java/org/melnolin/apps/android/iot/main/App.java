/*
 * Starts the app inside Robolectric for ScreensTest. Class initialisation points user.dir at a new
 * temporary directory. Each instance then creates SNService, registers its binder for bindService,
 * sets up the main screen and waits until its link list exists. connectDevice opens a TCP link to
 * a DeviceStandIn and waits for the terminal screen to be started, and close tears everything
 * down. await runs the main looper between polls, because background threads post their results to
 * it.
 */
package org.melnolin.apps.android.iot.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.melnolin.apps.android.iot.service.SNService;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.stubs.DeviceStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The app as it starts: the service (bound by every screen through Robolectric's bind table) and
 * the main screen, in a temporary user.dir; optionally a device stand-in on 127.0.0.1.
 */
final class App {

    static {
        // Runs before any field below creates the service or a screen, so both already see the
        // temporary directory as user.dir.
        try {
            File dir = Files.createTempDirectory("app-test").toFile();
            System.setProperty("user.dir", dir.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    final Application context = RuntimeEnvironment.getApplication();
    final ServiceController<SNService> serviceController = Robolectric.buildService(SNService.class).create();
    final SNService service = serviceController.get();
    final ActivityController<IntuitionView> main;
    DeviceStandIn standIn;

    App() {
        // Without this mapping Robolectric's bindService would not hand over the service's binder,
        // so it has to exist before the main screen is set up.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, SNService.class),
                service.onBind(new Intent(context, SNService.class)));
        main = Robolectric.buildActivity(IntuitionView.class).setup();
        await("service bound", () -> main.get().findViewById(org.melnolin.apps.android.iot.R.id.phy_list) != null);
    }

    /** Connects the stand-in over TCP and waits until the main screen opens its terminal. */
    Intent connectDevice() throws IOException {
        standIn = new DeviceStandIn(0, false);
        service.connectTCP(main.get(), "127.0.0.1", standIn.getPort());
        // A one-element array, because the lambda below cannot assign a local variable.
        Intent[] started = new Intent[1];
        await("the terminal opened", () -> {
            // Each call takes one started intent off the queue, so intents for other screens are
            // dropped; once the terminal's intent is kept, later polls still return true.
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(SNTerminalView.class.getName()))
                started[0] = next;
            return started[0] != null;
        });
        return started[0];
    }

    Device device() {
        return service.getSelectedDevice();
    }

    void close() throws IOException {
        main.pause().stop().destroy();
        service.disconnectAll();
        serviceController.destroy();
        // standIn is set only by connectDevice, so it is null when no device was connected.
        if (standIn != null)
            standIn.close();
    }

    /** Runs the main looper while waiting, so posted work of the background threads gets done. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first lets the condition see work posted during the last sleep; the 20 s
            // deadline is checked only after a false result.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
