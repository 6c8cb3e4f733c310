/*
 * Drives the Android terminal activity on the JVM through Robolectric, against a device that the
 * App fixture connects. The tests open the terminal, most switch to one of its tabs, wait for the
 * views to fill, and then act on them as a user would. App.await polls a condition for each wait,
 * because the device answers on other threads. The helpers openTerminal, button and find reach the
 * buttons in the control grid, yRange draws one plot frame into a capturing Canvas to read the y
 * labels, and field reads private fields by reflection. Each test gets a fresh App, which is
 * closed after it.
 */
package org.melnolin.apps.android.iot.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melnolin.apps.android.iot.R;
import org.melnolin.apps.android.iot.scope.ScopeParameterWrapper;
import org.melnolin.apps.android.iot.scope.ScopeRenderer;
import org.melnolin.apps.android.iot.scope.ScopeSampler;
import org.melnolin.apps.android.iot.service.ParameterView;
import org.melnolin.sn.protocol.ForwardService;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.DefaultDevice;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.utilities.DescriptionParser;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {

    /**
     * The App fixture holds the connected device, the service and the main activity controller,
     * and each test rebuilds it.
     */
    private App app;

    @Before
    public void start() {
        app = new App();
    }

    @After
    public void close() throws Exception {
        // Closing the App after each test ends its connections, so no device or socket carries
        // over into the next test.
        app.close();
    }

    /** Job 9: the device's row on the main list opens its terminal with the four tabs; its Exit closes the app. */
    @Test
    public void deviceRowOpensTerminal() throws Exception {
        // The returned intent is not used here; the connection alone has to give the main list its
        // device row.
        app.connectDevice();
        // Runs the main activity through pause and resume once the device is connected. The next
        // line still waits for the row and does not assume it is there.
        app.main.pause().resume();
        ExpandableListView list = app.main.get().findViewById(R.id.phy_list);
        App.await("the device row", () -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
        // Flat position 1 is taken to be the entry after group 0's header, which is the single
        // child awaited above.
        list.performItemClick(null, 1, 0);

        // The row starts the terminal for a result, so the result code set by Exit can be routed
        // back to the main activity below.
        Intent intent = shadowOf(app.main.get()).getNextStartedActivityForResult().intent;
        assertEquals(SNTerminalView.class.getName(), intent.getComponent().getClassName());
        // Building the terminal from the captured intent gives it the same extras the main
        // activity put in.
        SNTerminalView terminal = Robolectric.buildActivity(SNTerminalView.class, intent).setup().get();
        ViewPager pager = terminal.findViewById(R.id.terminal_pager);
        App.await("the tabs", () -> pager.getAdapter() != null);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("PS-1", terminal.getTitle().toString());

        shadowOf(terminal).clickMenuItem(R.id.terminal_exit);
        assertEquals(SNTerminalView.RESULT_EXIT, shadowOf(terminal).getResultCode());
        // The result is handed to the main activity by hand, with the same intent, because the two
        // activities are built by separate controllers.
        shadowOf(app.main.get()).receiveResult(intent, shadowOf(terminal).getResultCode(), null);
        assertTrue(app.main.get().isFinishing());
    }

    /** Job 9: the device page shows the device's values; a param: link sets one on the stand-in. */
    @Test
    public void devicePageShowsValuesAndParamLinkSets() throws Exception {
        SNTerminalView terminal = openTerminal();
        // Tab indices used in these tests: 1 is the control grid, 2 is the device page and 3 is
        // help.
        terminal.switchTab(2);
        App.await("the device page", () -> terminal.findViewById(R.id.device_html_view) != null);
        WebView page = terminal.findViewById(R.id.device_html_view);
        // The page is loaded in several passes, so the test waits until the loaded HTML contains
        // 2.44 as element text.
        App.await("the values", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(">2.44<"));
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // Finds the first param: link that names voltage, from param: up to the next double quote,
        // as it stands in an href.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("param:[^\"]*voltage=[^\"]*").matcher(html);
        assertTrue(html, m.find());

        // Calls the client's URL hook directly, which is what a tap on the link in a real WebView
        // would do.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, m.group());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("2.0");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The 2.0 that was entered arrives as 200 in byte 0 of getArgs(1). The mask reads it as
        // unsigned, because 200 does not fit a signed byte.
        App.await("the set on the stand-in", () -> (app.standIn.getArgs(1)[0] & 0xFF) == 200);
    }

    /** Job 9: in the control grid a tap on a writable value sets it, one on a read-only value refreshes it. */
    @Test
    public void controlGridSetsAndRefreshes() throws Exception {
        SNTerminalView terminal = openTerminal();
        terminal.switchTab(1);
        ControlButton mode = button(terminal, "out.mode");
        mode.performClick();
        // Picks the third entry of the choice list, and the wait then expects the value 2 in
        // args[1].
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        App.await("the set on the stand-in", () -> app.standIn.getArgs(1)[1] == 2);

        ControlButton temp = button(terminal, "temp");
        // A read-only value has no set dialog, so the test proves the refresh by a newer timestamp
        // than this one.
        long before = app.device().getVariable("temp", new Properties()).getTimestamp();
        temp.performClick();
        App.await("the refresh", () -> app.device().getVariable("temp", new Properties()).getTimestamp() > before);
    }

    /** Job 10: a long press opens the parameter plot; its running plot takes the set values as samples and its y range covers the newest. */
    @Test
    public void longPressPlotsParameter() throws Exception {
        SNTerminalView terminal = openTerminal();
        terminal.switchTab(1);
        ControlButton voltage = button(terminal, "out.voltage");
        voltage.performLongClick();
        Intent intent = shadowOf(terminal).getNextStartedActivity();
        assertEquals(ParameterView.class.getName(), intent.getComponent().getClassName());
        // The unit extra comes from the variable's description.
        assertEquals("V", intent.getStringExtra("unit"));

        ParameterView view = Robolectric.buildActivity(ParameterView.class, intent).setup().get();
        ScopeRenderer scope = view.findViewById(R.id.parameter_scope);
        Fragment plot = view.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The sampler is reached through the fragment's private wrapper field, because the test
        // needs its latest value and its sample count.
        ScopeSampler sampler = ((ScopeParameterWrapper) field(plot, "wrapper")).getSampler();
        // The plot's device field is set once the plot is bound to a driver, and the frames below
        // are only drawn after that.
        App.await("the plot's driver", () -> field(plot, "device") != null);
        // the plot runs before the first value comes, so its auto-fit is over by then
        for (int frame = 0; frame < 10; frame++)
            yRange(scope);
        for (String value : new String[] {"1.0", "2.5", "0.5", "2.0"}) {
            voltage.performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(value);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A frame is drawn on every poll, so the plot keeps running while the sample is
            // awaited. A difference below 1e-9 counts as equal, since the value passes through
            // parsing and scaling.
            App.await("the sample " + value, () -> {
                yRange(scope);
                return sampler.getTotalSize() > 0 && Math.abs(sampler.getLatestValue().doubleValue() - Double.parseDouble(value)) < 1e-9;
            });
        }
        // the y range fits the samples in the plot's time window, where only the newest is sure to be
        for (int frame = 0; frame < 3; frame++)
            yRange(scope);
        double[] range = yRange(scope);
        // The range is written as top then bottom, so it covers 2.0 when top is at least 2.0 and
        // bottom is at most 2.0.
        assertTrue(Arrays.toString(range), range[0] >= 2.0 && range[1] <= 2.0);
    }

    /** Draws one frame of the plot, as its thread does, and returns the top and bottom of the y range its labels show. */
    private static double[] yRange(ScopeRenderer scope) {
        List<Double> labels = new ArrayList<>();
        // A Canvas subclass that keeps the text drawn near the left edge. The bitmap only gives
        // PlotPoints a 320 by 240 surface to draw on.
        scope.PlotPoints(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // The y labels stand at the left edge, one per grid line from the top down.
                if (x < 6 && !text.startsWith("["))
                    labels.add(Double.parseDouble(text));
            }
        });
        // Uses the spacing between the first two labels as the grid step and extends one step past
        // each end label. For example, labels 3, 2, 1, 0 give a step of 1 and a range of [4, -1].
        // At least two labels are needed, or get throws.
        double div = labels.get(0) - labels.get(1);
        return new double[] {labels.get(0) + div, labels.get(labels.size() - 1) - div};
    }

    /** Job 9: without a network the help tab shows the "no help" page. */
    @Test
    public void helpShowsNoHelpPage() throws Exception {
        // Clears every network from the shadow ConnectivityManager, so the terminal sees no
        // connection when it loads help.
        shadowOf((ConnectivityManager) app.context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        SNTerminalView terminal = openTerminal();
        terminal.switchTab(3);
        App.await("the help page", () -> terminal.findViewById(R.id.welcome_page_view) != null);
        WebView help = terminal.findViewById(R.id.welcome_page_view);
        App.await("the page loaded", () -> shadowOf(help).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(help).getLastLoadDataWithBaseURL().data.contains("there is no help available"));
    }

    /** Job 9: a large-font heading after a unit on the device page becomes the terminal's title. */
    @Test
    public void devicePageHeadingAfterUnitIsTitle() throws Exception {
        DefaultDevice pump = new DefaultDevice(false);
        // Builds a device from a single description string holding a unit and then a large-font
        // heading, without any connection.
        DescriptionParser.loadVirtualDevice(pump, new String[] {"{:flow}={%hu}[l/min]\n%t0{Pump}\n"}, new int[] {0}, false);
        // The device is selected on the service directly, so the terminal below is started with a
        // plain intent and no extras from connectDevice.
        app.service.setSelectedDevice(pump);
        SNTerminalView terminal = Robolectric.buildActivity(SNTerminalView.class,
                new Intent(app.context, SNTerminalView.class)).setup().get();
        App.await("the tabs", () -> ((ViewPager) terminal.findViewById(R.id.terminal_pager)).getAdapter() != null);
        assertEquals("Pump", terminal.getTitle().toString());
    }

    /** Job 11: the menu's UDP forward sends the device's traffic to the host and port given in its dialog. */
    @Test
    public void menuForwardsDeviceOverUdp() throws Exception {
        SNTerminalView terminal = openTerminal();
        // Port 0 binds a free port on loopback, and try-with-resources closes the socket even when
        // an assertion fails.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Each receive gives up after 5 s with a SocketTimeoutException, which fails the test
            // when nothing is forwarded.
            receiver.setSoTimeout(5000);
            shadowOf(terminal).clickMenuItem(R.id.terminal_udp_forward);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The form's children 1 and 2 are the host field and the port field.
            ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
            ((EditText) form.getChildAt(1)).setText("127.0.0.1");
            ((EditText) form.getChildAt(2)).setText(Integer.toString(receiver.getLocalPort()));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            App.await("forwarding", () -> ForwardService.isActiveForwarding(app.service.getDeviceLabel()));

            terminal.switchTab(1);
            // A tap on the read-only temp value makes the terminal send a refresh, which creates
            // traffic to forward.
            button(terminal, "temp").performClick();
            byte[] expected = {0x7F, 0x02, (byte) 0xE7, 0x00};
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            long end = System.currentTimeMillis() + 5000;
            // Other forwarded datagrams can come first, so packets are read until one equals the
            // expected bytes or the 5 s deadline passes. The check below then fails when the last
            // packet read is not the match.
            do {
                receiver.receive(packet);
            } while (!Arrays.equals(expected, Arrays.copyOf(packet.getData(), packet.getLength()))
                    && System.currentTimeMillis() < end);
            assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
        }
    }

    /** Job 11: the menu's stream list connects a TCP client to the picked stream port of the device. */
    @Test
    public void menuStreamListConnectsClient() throws Exception {
        SNTerminalView terminal = openTerminal();
        SNProtocolManager manager = app.service.getProtocolManager();
        // attachStream has to succeed before the custom handler at index 0 can be cast to
        // SNStreamProtocol.
        assertTrue(manager.getPhysicalAdapter(app.device()).attachStream());
        SNStreamProtocol stream = (SNStreamProtocol) manager.getCustomHandlers(manager.getPhysicalAdapter(app.device()))[0];

        shadowOf(terminal).clickMenuItem(R.id.terminal_tcp_stream);
        // Picks the first stream listed in the dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The stream reports its port together with the client count in parentheses, so "(1)"
        // means one client has connected.
        App.await("the client on the stream", () -> stream.getStreamPortWithClientCount().endsWith("(1)"));
        // The client's physical handler is registered under localhost and the stream port.
        assertTrue(manager.getPhysicalHandler("localhost:" + stream.getStreamPort()).isConnected());
    }

    /**
     * Polls until the control grid exists and holds a button for the variable. The one-element
     * array carries the match out of the lambda.
     */
    private static ControlButton button(SNTerminalView terminal, String name) {
        ControlButton[] found = new ControlButton[1];
        App.await("the button " + name, () -> {
            LinearLayout grid = terminal.findViewById(R.id.controlLayout);
            found[0] = grid != null ? find(grid, name) : null;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Depth-first search through nested groups by variable name. It returns the first match and
     * null when none is found.
     */
    private static ControlButton find(ViewGroup group, String name) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ControlButton && ((ControlButton) v).getVariableData().getName().equals(name))
                return (ControlButton) v;
            if (v instanceof ViewGroup && find((ViewGroup) v, name) != null)
                return find((ViewGroup) v, name);
        }
        return null;
    }

    /**
     * getDeclaredField only sees fields declared on the object's own class, not inherited ones. A
     * failed lookup becomes an AssertionError, so the test fails rather than erroring.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the terminal for a freshly connected device and returns only after the tabs exist,
     * temp and out.mode hold values and no request is pending. Tests therefore start with a
     * settled device.
     */
    private SNTerminalView openTerminal() throws Exception {
        SNTerminalView terminal = Robolectric.buildActivity(SNTerminalView.class, app.connectDevice()).setup().get();
        App.await("the tabs", () -> ((ViewPager) terminal.findViewById(R.id.terminal_pager)).getAdapter() != null);
        App.await("the device's values", () -> app.device().getVariable("temp", new Properties()).getValue() != null
                && app.device().getVariable("out.mode", new Properties()).getValue() != null
                && app.device().getPendingRequestCount() == 0);
        return terminal;
    }
}
