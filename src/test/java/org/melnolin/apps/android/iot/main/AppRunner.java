/*
 * Lets the app be run by hand. main starts a DeviceStandIn, passes its port and the link kind as
 * system properties, runs the Run test through JUnitCore, prints each failure's trace and exits
 * with 0 on success or 1 otherwise. Run binds the service, sets up the main screen, opens the link
 * through its dialog, then polls the link list for up to 30 s and prints it. openLink,
 * bindableService and shown are shared with IntuitionViewTest.
 */
package org.melnolin.apps.android.iot.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.melnolin.apps.android.iot.R;
import org.melnolin.apps.android.iot.service.SNService;
import org.melnolin.stubs.DeviceStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app in Robolectric against the device stand-in: IntuitionView created and resumed,
 * SNService bound, a TCP link (argument "udp": a UDP link) opened through the main screen's dialog,
 * and what the main screen then lists printed. Also the helpers IntuitionViewTest shares.
 */
public class AppRunner {

    public static void main(String[] args) throws Exception {
        System.setProperty("user.dir", Files.createTempDirectory("app-run").toString());
        try (DeviceStandIn standIn = new DeviceStandIn(0, true)) {
            // The sandbox loads its own copy of this class: the port goes over as a property.
            System.setProperty("standin.port", Integer.toString(standIn.getPort()));
            // Any argument other than "udp" still opens TCP, since Run compares only with "udp";
            // with no argument "tcp" is stored.
            System.setProperty("standin.link", args.length > 0 ? args[0] : "tcp");
            System.out.println("Device stand-in on 127.0.0.1:" + standIn.getPort());
            // Blocks until Run has finished, so the DeviceStandIn stays open for the whole run.
            Result result = JUnitCore.runClasses(Run.class);
            result.getFailures().forEach(f -> System.out.println(f.getTrace()));
            System.exit(result.wasSuccessful() ? 0 : 1);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            // Registered before the activity is built, so the bind the activity makes on creation
            // receives this service.
            bindableService();
            IntuitionView view = Robolectric.buildActivity(IntuitionView.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            NotificationManager nm = (NotificationManager) view.getSystemService(Context.NOTIFICATION_SERVICE);
            System.out.println("IntuitionView created and resumed: " + view.getTitle()
                    + "; SNService bound, its notification: "
                    + shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
            openLink(view, "udp".equals(System.getProperty("standin.link")) ? R.id.udp_button : R.id.tcp_button,
                    Integer.parseInt(System.getProperty("standin.port")));
            ExpandableListView list = view.findViewById(R.id.phy_list);
            // The loop ends at the deadline or once any device row reads loaded; the list is
            // printed either way, and a timeout fails nothing.
            long end = System.currentTimeMillis() + 30000;
            String shown;
            do {
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idle();
                shown = shown(list);
            } while (System.currentTimeMillis() < end && !shown.contains(" (loaded)"));
            System.out.println("Main screen:\n" + shown);
        }
    }

    /** Taps the TCP or UDP button and confirms its dialog with 127.0.0.1 and the port. */
    static void openLink(IntuitionView view, int button, int port) {
        view.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The form's child at index 1 is taken as the host field and the child at index 2 as the
        // port field; index 0 is left alone.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((TextView) form.getChildAt(1)).setText("127.0.0.1");
        ((TextView) form.getChildAt(2)).setText(Integer.toString(port));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A started SNService, handed to bindService as the system would. */
    static SNService bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SNService.class);
        SNService service = Robolectric.setupService(SNService.class);
        // Unlike App, which maps by component name, this gives the binder only to bindService
        // calls whose intent matches this one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SNService.class), service.onBind(intent));
        return service;
    }

    /** The list as its rows show it: each link (and status), its devices below (loaded, or progress). */
    static String shown(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = adapter.getGroupView(g, true, null, list);
            TextView status = row.findViewById(R.id.phy_status_label);
            text.append(((TextView) row.findViewById(R.id.phy_id_label)).getText());
            if (status.getVisibility() == View.VISIBLE && status.length() > 0) {
                text.append(" [").append(status.getText()).append(']');
            }
            text.append('\n');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, list);
                ProgressBar bar = child.findViewById(R.id.phy_device_bar);
                // A bar that is GONE counts as loaded; any other visibility prints its progress
                // over its maximum, e.g. progress 3 and max 10 give " (3/10)".
                text.append("  ").append(((TextView) child.findViewById(R.id.phy_device_label)).getText())
                        .append(bar.getVisibility() == View.GONE ? " (loaded)" : " (" + bar.getProgress() + "/" + bar.getMax() + ")")
                        .append('\n');
            }
        }
        return text.toString();
    }
}
