/*
 * Shows a dialog that asks for a host and port and either opens a UDP client connection on an
 * SNService or, in forward mode, starts forwarding for the service's current device label through
 * ForwardService. The public method posts construction to the UI thread; the OK listener parses
 * the port, remembers the values for the mode that was used, and in forward mode runs the protocol
 * lookup and start on a new background thread that sends its toasts back to the UI thread. Connect
 * mode and forward mode keep separate static last-used host and port pairs.
 */
package org.melnolin.apps.android.iot.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.melnolin.sn.protocol.ForwardService;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class UDPUtil {

    private static String lastConnectPort;

    private static String lastConnectHost;

    private static String lastForwardHost;

    /**
     * The forward port alone starts pre-filled with 33005 before any forward has run; the other
     * three fields start null, so their inputs start empty.
     */
    private static String lastForwardPort = "33005";


    /**
     * isForward picks the title, which remembered pair pre-fills the inputs, and whether OK
     * connects or forwards.
     */
    public static void showUdpDialog(final SNService service, final Activity activity, final boolean isForward) {
        try {
            // The catch covers only posting the runnable; building and showing the dialog happen
            // later on the UI thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    buildDialog(service, activity, isForward).show();
                }
            });
        } catch (Exception e) {
            Notification.report("SetValueDialog", Severity.ERROR, "Exception while creating dialog: " + e.getMessage());
        }
    }

    private static AlertDialog.Builder buildDialog(final SNService service, final Activity activity, final boolean isForward) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // For example isForward true gives the title "Enter UDP forward parameters", and false
        // gives "Enter UDP connection parameters".
        String title = String.format("Enter UDP %s parameters",isForward ? "forward" : "connection");
        builder.setTitle(title);

        // Input fields.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView prompt = new TextView(activity);
        prompt.setText("Enter hostname and port:");
        layout.addView(prompt);

        final EditText hostNameInput = new EditText(activity);
        layout.addView(hostNameInput);
        // Only the pair for the current mode is read, so a connect dialog never shows a forward
        // host and the reverse.
        if ( isForward && (lastForwardHost != null)) {
            hostNameInput.setText(lastForwardHost);
        }
        else if ( !isForward && (lastConnectHost != null)) {
            hostNameInput.setText(lastConnectHost);
        }

        final EditText portInput = new EditText(activity);
        portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(portInput);
        if ( isForward && (lastForwardPort != null) ) {
            portInput.setText(lastForwardPort);
        }
        else if ( !isForward && (lastConnectPort != null) ) {
            portInput.setText(lastConnectPort);
        }

        builder.setView(layout);

        // Ok button will either start forwarding for the current device or a UDP client
        // connection using inputs as params; cancel will dump out
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String host = hostNameInput.getText().toString();
                int port;
                try {
                    // Empty or out-of-range input raises NumberFormatException, and the handler
                    // toasts and returns before any mode-specific work or remembering.
                    port = Integer.parseInt(portInput.getText().toString());
                }
                catch ( NumberFormatException e ) {
                    // Invalid port number!
                    Toast.makeText(activity, "Invalid port entry " + portInput.getText(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if ( isForward ) {
                    lastForwardHost = host;
                    lastForwardPort = Integer.toString(port);
                    // A final copy of the parsed port that the anonymous Runnable can capture.
                    final int fport = port;
                    // Runs off the UI thread; it does nothing when the service has no device label
                    // or forwarding is already active for that label.
                    Runnable forwardCmd = new Runnable() {
                        @Override
                        public void run() {
                            final String deviceLabel = service.getDeviceLabel();
                            if ( deviceLabel != null && !ForwardService.isActiveForwarding(deviceLabel) ) {
                                SNProtocol forwardProto = ForwardService.getProtocolLayer(deviceLabel);
                                if ( forwardProto != null ) {
                                    // Starts forwarding to the entered host and port with a new
                                    // forward service created by ForwardService; only a false
                                    // return is reported.
                                    if ( !forwardProto.startForwarding(ForwardService.createNewForwardService(),
                                            host, fport) ) {
                                        // Toasts must be shown from the UI thread
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(activity, "Unable to start forwarding on device " + deviceLabel,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                                else {
                                    // Reached when ForwardService finds no protocol layer for the
                                    // device label.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(activity, "Unable to find active protocol to start forwarding for " + deviceLabel,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // Each OK press in forward mode starts its own thread, and each one repeats
                    // the isActiveForwarding check before starting.
                    Thread forwarder = new Thread(forwardCmd);
                    forwarder.start();
                }
                else {
                    // Connect mode stores its own pair and leaves the remembered forward values
                    // untouched.
                    lastConnectHost = host;
                    lastConnectPort = Integer.toString(port);
                    // Begin the new connection as udp client
                    if ( !service.connectUDP(activity, host, port) ) {
                        // connectUDP runs on the UI thread inside the click listener; a false
                        // return only produces this toast.
                        Toast.makeText(activity, "Unable to connect UDP client ",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // NOP just close the damn thing
            }
        });
        return builder;
    }
}
