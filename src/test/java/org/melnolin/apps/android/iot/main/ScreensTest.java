/*
 * Tests other screens and connection paths through an App built fresh for each test and closed
 * after it. Menu items and buttons only record the intent they start, so each test builds the
 * target activity from the next started intent. The USB tests describe a device with one interface
 * and two bulk endpoints, register it with the shadowed UsbManager and send the attach and
 * permission broadcasts themselves. All waiting goes through App.await, which runs the main looper
 * between polls.
 */
package org.melnolin.apps.android.iot.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melnolin.apps.android.iot.R;
import org.melnolin.apps.android.iot.bt.BluetoothSerialHandler;
import org.melnolin.apps.android.iot.bt.DeviceListActivity;
import org.melnolin.apps.android.iot.service.Usb2SerialHandler;
import org.melnolin.utilities.UnitUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private App app;

    @Before
    public void start() {
        app = new App();
    }

    @After
    public void close() throws Exception {
        app.close();
    }

    /** Job 11: a preference changed on the settings screen reaches the service. */
    @Test
    public void settingsChangeReachesService() {
        // Set to false first, so the assertion passes only if the click changed it.
        UnitUtil.setFahrenheitDisplay(false);
        shadowOf(app.main.get()).clickMenuItem(R.id.intuition_settings);
        SettingsView settings = Robolectric.buildActivity(SettingsView.class,
                shadowOf(app.main.get()).getNextStartedActivity()).setup().get();
        PreferenceScreen screen = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        // Searches the root adapter for the preference by its key and taps it through onItemClick;
        // if the key is absent, nothing is tapped and the assertion fails.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if ("pref_show_fahrenheit".equals(((Preference) screen.getRootAdapter().getItem(i)).getKey()))
                screen.onItemClick(null, null, i, 0);
        }
        assertTrue(UnitUtil.isFahrenheitDisplay());
    }

    /** Job 12: the activity log shows the app's reports. */
    @Test
    public void activityLogShowsReports() {
        // Reconnect is tapped before the log screen exists, so the log must also show reports made
        // earlier; the test waits for the no-USB-device report.
        app.main.get().findViewById(R.id.reconnect_button).performClick();
        shadowOf(app.main.get()).clickMenuItem(R.id.intuition_activity);
        ActivityController<ActivityView> log = Robolectric.buildActivity(ActivityView.class,
                shadowOf(app.main.get()).getNextStartedActivity()).setup();
        TextView view = log.get().findViewById(R.id.log_view);
        App.await("the report", () -> view.getText().toString().contains("No valid USB device found"));
        // left as a person leaves it: the log lets go of its view, which later tests' reports would reach
        log.pause().stop().destroy();
    }

    /** Job 12: the activity log, left and returned to, still shows new reports. */
    @Test
    public void activityLogShowsReportsAfterReturn() {
        shadowOf(app.main.get()).clickMenuItem(R.id.intuition_activity);
        ActivityController<ActivityView> log = Robolectric.buildActivity(ActivityView.class,
                shadowOf(app.main.get()).getNextStartedActivity()).setup();
        // Pausing and then resuming imitates leaving the log screen and coming back to it.
        log.pause().resume();
        TextView view = log.get().findViewById(R.id.log_view);
        // split with limit -1 keeps trailing empty strings, so the length is the number of
        // occurrences plus one: text "xR" ending in one report R splits into "x" and "" for length
        // 2, where a default split would give 1.
        int before = view.getText().toString().split("No valid USB device found", -1).length;
        app.main.get().findViewById(R.id.reconnect_button).performClick();
        // Waiting for a higher count means a report already in the log cannot satisfy the test.
        App.await("the report", () -> view.getText().toString().split("No valid USB device found", -1).length > before);
        log.pause().stop().destroy();
    }

    /** Job 3: the device list returns a paired device's address, and the service connects with it. */
    @Test
    public void bluetoothListReturnsPairedAddress() {
        // Permissions are granted before any Bluetooth call, and one bonded device is set up for
        // the list.
        shadowOf(app.context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(paired).setName("SPP adapter");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));

        app.main.get().findViewById(R.id.bluetooth_button).performClick();
        // Started for a result; the recorded request keeps the intent so the result can be
        // delivered back below.
        ShadowActivity.IntentForResult request = shadowOf(app.main.get()).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        ListView rows = list.findViewById(R.id.bt_paired_devices);
        // Row 0 is the only bonded device.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("00:11:22:33:AA:BB", result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        // The result is handed back to the main screen, and the handler check follows immediately,
        // with no wait.
        shadowOf(app.main.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertTrue(Arrays.stream(app.service.getProtocolManager().getPhysicalHandlers())
                .anyMatch(h -> h instanceof BluetoothSerialHandler));
    }

    /** Job 2: an attached FTDI adapter is opened by the serial library and connects the serial handler. */
    @Test
    public void attachedUsbAdapterConnects() {
        UsbDevice ftdi = attachFtdi();
        // Robolectric's UsbManager leaves requestPermission unanswered: the grant as the system sends it
        app.context.sendBroadcast(permission(ftdi, true));
        // Polled until true or until 20 s pass.
        App.await("the connect", () -> app.service.isConnectedSerial());
    }

    /** A refused USB permission reaches the serial handler, which reports it. */
    @Test
    public void refusedUsbPermissionIsReported() {
        UsbDevice ftdi = attachFtdi();
        shadowOf(app.main.get()).clickMenuItem(R.id.intuition_activity);
        ActivityController<ActivityView> log = Robolectric.buildActivity(ActivityView.class,
                shadowOf(app.main.get()).getNextStartedActivity()).setup();
        TextView view = log.get().findViewById(R.id.log_view);
        // Sent after the log screen is set up, so the refusal's report arrives while the screen is
        // shown.
        app.context.sendBroadcast(permission(ftdi, false));
        App.await("the report", () -> view.getText().toString().contains("USB permission denied"));
        log.pause().stop().destroy();
    }

    private UsbDevice attachFtdi() {
        // The adapter type is stored before the device is attached, and commit writes it
        // synchronously.
        PreferenceManager.getDefaultSharedPreferences(app.context).edit().putString("adapter_type", "ftdi").commit();
        UsbInterface iface = new UsbInterface(0, 0, null, 255, 255, 255);
        // 0x81 is IN endpoint 1 and 0x02 is OUT endpoint 2, both bulk with 64-byte packets, giving
        // one endpoint for each direction.
        iface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] { iface });
        UsbDevice ftdi = new UsbDevice.Builder("/dev/bus/usb/001/002", 1027, 24577, 0, 0, 0, "FTDI", "FT232R",
                "1.0", new UsbConfiguration[] { configuration }, "A1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The second argument records permission as held in the UsbManager; the permission
        // broadcasts in the tests deliver the grant or the refusal separately.
        shadowOf((UsbManager) app.context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(ftdi, true);

        // The app reacts to the attach broadcast; registering the device alone sends none.
        app.context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, ftdi));
        // Waits until a Usb2SerialHandler is among the physical handlers before returning the
        // device.
        App.await("the adapter's connect", () -> Arrays.stream(app.service.getProtocolManager().getPhysicalHandlers())
                .anyMatch(h -> h instanceof Usb2SerialHandler));
        return ftdi;
    }

    /**
     * An intent with the app's permission action and the extras the system puts in its answer;
     * granted selects a grant or a refusal.
     */
    private static Intent permission(UsbDevice device, boolean granted) {
        return new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
    }
}
