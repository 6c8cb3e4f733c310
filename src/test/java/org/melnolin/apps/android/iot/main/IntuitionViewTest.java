/*
 * Tests the main screen against a real SNService and a DeviceStandIn listening on 127.0.0.1.
 * Before each test, user.dir moves to a folder shared by the class, a new DeviceStandIn starts,
 * the service is registered for binding and the screen is set up. After each test, links are
 * closed, the screen is destroyed, the DeviceStandIn is closed and user.dir is restored. Tests tap
 * buttons and dialogs, then check notifications, toasts, started intents or the list text built by
 * AppRunner.shown. Waiting goes through await, which idles the main looper between polls for up to
 * 20 s.
 */
package org.melnolin.apps.android.iot.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.melnolin.apps.android.iot.R;
import org.melnolin.apps.android.iot.service.SNService;
import org.melnolin.stubs.DeviceStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen in Robolectric, bound to a real SNService, against the device stand-in on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class IntuitionViewTest {

    /**
     * A class rule makes the folder once before the first test and removes it after the last, so
     * every test runs in the same user.dir.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private String userDir;
    private DeviceStandIn standIn;
    private SNService service;
    private ActivityController<IntuitionView> controller;
    private IntuitionView view;

    @Before
    public void start() throws Exception {
        // setProperty returns the previous value, which stop puts back.
        userDir = System.setProperty("user.dir", tmp.getRoot().getAbsolutePath());
        standIn = new DeviceStandIn(0, true);
        // Must come before building the activity, so the bind the activity makes on creation finds
        // the service.
        service = AppRunner.bindableService();
        controller = Robolectric.buildActivity(IntuitionView.class).setup();
        view = controller.get();
        idle();
    }

    @After
    public void stop() throws Exception {
        service.disconnectAll();
        controller.pause().stop().destroy();
        standIn.close();
        System.setProperty("user.dir", userDir);
    }

    /** Job 1: the main screen starts, binds the service (its idle notification) and lists no link. */
    @Test
    public void mainScreenBindsService() {
        NotificationManager nm = (NotificationManager) view.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(view.getString(R.string.intuition_info_start_notifier),
                shadowOf(nm).getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(0, list().getExpandableListAdapter().getGroupCount());
    }

    /** Job 4 and 8: the TCP dialog connects, the device shows under its link; tapping the link disconnects it. */
    @Test
    public void tcpConnectShowsDeviceAndDisconnects() throws Exception {
        String link = connect(R.id.tcp_button);
        // Position 0 is the only link row, and a click on it asks before disconnecting.
        list().performItemClick(null, 0, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect from " + link + "?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The disconnect completes asynchronously, so the test waits for the list to empty rather
        // than checking at once.
        await(() -> list().getExpandableListAdapter().getGroupCount() == 0);
    }

    /** The TCP dialog without a port says so and opens no link. */
    @Test
    public void tcpDialogWithoutPortOpensNothing() {
        view.findViewById(R.id.tcp_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(2)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The expected text ends with a space and must match exactly.
        assertEquals("Invalid port entry ", ShadowToast.getTextOfLatestToast());
        // Having no physical handler at all shows that no link was created.
        assertEquals(0, service.getProtocolManager().getPhysicalHandlers().length);
    }

    /** Job 5: the same over UDP. */
    @Test
    public void udpConnectShowsDevice() throws Exception {
        connect(R.id.udp_button);
    }

    /** Job 13: About shows about.html. */
    @Test
    public void aboutShowsAboutPage() throws Exception {
        shadowOf(view).clickMenuItem(R.id.intuition_about);
        Intent next = shadowOf(view).getNextStartedActivity();
        // Robolectric records the started intent but does not start the activity, so the About
        // screen is built from the recorded intent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        WebView page = about.findViewById(R.id.about_page_view);
        assertEquals("file:///android_asset/about.html", shadowOf(page).getLastLoadedUrl());
        // The asset is read directly to check its content, and try-with-resources closes the
        // stream.
        try (InputStream in = about.getAssets().open("about.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>Melnolin Precision</h2>"));
        }
    }

    /** Job 14: Exit asks, then finishes. */
    @Test
    public void exitAsksAndFinishes() {
        shadowOf(view).clickMenuItem(R.id.intuition_exit);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(view.getString(R.string.exit_prompt), shadowOf(ask).getMessage().toString());
        // Showing the dialog alone must not finish the screen; only the positive button does.
        assertFalse(view.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(view.isFinishing());
    }

    /** Fills the button's host/port dialog with the stand-in, waits for its loaded device and returns the link id. */
    private String connect(int button) throws Exception {
        AppRunner.openLink(view, button, standIn.getPort());
        // Waits for any device row shown as loaded before the whole text is checked.
        await(() -> AppRunner.shown(list()).contains(" (loaded)"));
        String link = "127.0.0.1:" + standIn.getPort();
        String label = service.getDeviceManager().getDevice(service.getDeviceManager().getDeviceList().get(0)).getLabel();
        // The whole text must match, so a second link or device, or a missing one, fails; the
        // label comes from the first device in the device manager's list.
        assertEquals(link + "\n  " + label + " (loaded)\n", AppRunner.shown(list()));
        return link;
    }

    private ExpandableListView list() {
        return view.findViewById(R.id.phy_list);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (idleAnd(condition)) {
            // Reached only while the condition is still false; past 20 s the failure message
            // carries the list's current text.
            assertTrue("timed out; the list shows:\n" + AppRunner.shown(list()), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Returns true while the condition does not hold, so await keeps looping on it.
     */
    private static boolean idleAnd(BooleanSupplier condition) {
        idle();
        return !condition.getAsBoolean();
    }
}
