/*
 * Shows two dialogs that start a TCP client on an SNService: a free-form host and port entry, and
 * a list of the stream ports offered by the selected device's custom protocol handlers, which
 * connects to localhost on the chosen port. Both public methods post dialog construction to the
 * activity's UI thread, and each dialog's OK or item listener calls connectTCP and shows a toast
 * when it returns false. The last host and port accepted by the entry dialog live in static fields
 * shared by every call and pre-fill the next entry dialog.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class TCPUtil {

    /**
     * Port text last accepted by the entry dialog, stored through Integer.toString, so an entry of
     * "0080" is remembered as "80"; null until the first accepted OK.
     */
    private static String lastConnectPort;

    /**
     * Host text last accepted by the entry dialog, kept even when the following connection attempt
     * fails.
     */
    private static String lastConnectHost;


    public static void showTCPDialog(final SNService service, final Activity activity) {
        try {
            // The catch covers only posting the runnable; run executes later on the UI thread,
            // outside this try.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    buildDialog(service, activity).show();
                }
            });
        } catch (Exception e) {
            Notification.report("TCP Dialog", Severity.ERROR, "Exception while creating dialog: " + e.getMessage());
        }
    }
    
    public static void showTCPStreamList(final SNService service, final Activity activity) {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = buildList(service, activity);
                    // A null builder means no device is selected or no handler offers a stream, so
                    // a toast replaces the list.
                    if (builder != null) {
                        builder.show();
                    }else{
                        Toast.makeText(activity, "No active streams detected",
                                Toast.LENGTH_SHORT).show();
                    }
                    
                }
            });
        } catch (Exception e) {
            Notification.report("TCP Dialog", Severity.ERROR, "Exception while creating list: " + e.getMessage());
        }
    }

    /**
     * Returns null when no device is selected or none of its handlers is an SNStreamProtocol;
     * otherwise returns a builder with one item per stream handler.
     */
    private static AlertDialog.Builder buildList(final SNService service, final Activity activity) {
        Device currentDevice = service.getSelectedDevice();
        if (currentDevice != null) {
            SNProtocolManager protocolManager = service.getProtocolManager();
            // Handlers are looked up for the physical adapter that carries the selected device.
            SNProtocol[] protocolHandlers = protocolManager.getCustomHandlers(protocolManager.getPhysicalAdapter(currentDevice));
            final List<String> items = new ArrayList<String>();
            final Map<String,Integer> ports = new HashMap<String,Integer>();
            for (final SNProtocol handler : protocolHandlers) {
                // Handlers that are not stream protocols are skipped and add nothing to the list.
                if (handler instanceof SNStreamProtocol) {
                    final SNStreamProtocol streamProto = (SNStreamProtocol) handler;
                    String port = streamProto.getStreamPort();
                    // Example: ID "cam" with port "5000" gives the label "cam : 5000", which is
                    // also the key for its port in the map.
                    String label = String.format("%s : %s", streamProto.getID(), port);
                    items.add(label);
                    // parseInt needs a numeric stream port; two handlers with the same label show
                    // twice in the list but share one map entry.
                    ports.put(label,Integer.parseInt(port));
                }
            }
            if ( items.size() > 0 ) {
                // Make the builder and show dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The final array lets the click listener turn which, the index of the tapped
                // item, back into its label and port.
                final String[] values = new String[items.size()];
                items.toArray(values);
                builder.setItems(values, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(activity, String.format("Conencting TCP client to %s",values[which]),
                                        Toast.LENGTH_SHORT).show();
                                // Stream ports are reached on localhost; ports.get returns the
                                // Integer stored above, unboxed to the int port.
                                if ( !service.connectTCP(activity, "localhost", ports.get(values[which])) ) {
                                    Toast.makeText(activity, "Unable to connect TCP client ",
                                            Toast.LENGTH_SHORT).show();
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
        // Also reached when a device is selected but no handler was a stream protocol.
        return null;
    }

    /**
     * Builds the manual entry dialog with a host field and a numeric port field, each pre-filled
     * from the last accepted value when there is one.
     */
    private static AlertDialog.Builder buildDialog(final SNService service, final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Enter TCP connection parameters");

        // Input fields.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView prompt = new TextView(activity);
        prompt.setText("Enter hostname and port:");
        layout.addView(prompt);

        final EditText hostNameInput = new EditText(activity);
        layout.addView(hostNameInput);
        if ( lastConnectHost != null ) {
            hostNameInput.setText(lastConnectHost);
        }

        final EditText portInput = new EditText(activity);
        // The number input type only selects the keyboard; the text can still be empty, which the
        // OK handler catches when parsing.
        portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(portInput);
        if ( lastConnectPort != null ) {
            portInput.setText(lastConnectPort);
        }

        builder.setView(layout);

        // Ok button will attempt to start a TCP client connection using inputs as params
        // cancel will dump out
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String host = hostNameInput.getText().toString();
                int port;
                try {
                    // Empty or out-of-range input, such as "" or "99999999999", raises
                    // NumberFormatException; the handler then toasts and returns without
                    // connecting or remembering anything.
                    port = Integer.parseInt(portInput.getText().toString());
                }
                catch ( NumberFormatException e ) {
                    // Invalid port number!
                    Toast.makeText(activity, "Invalid port entry " + portInput.getText(),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saved before connecting, so a host and port that fail to connect still pre-fill
                // the next dialog.
                lastConnectHost = host;
                lastConnectPort = Integer.toString(port);
                // Begin the new connection as tcp client
                if ( !service.connectTCP(activity, host, port) ) {
                    // connectTCP runs on the UI thread inside the click listener; a false return
                    // only produces this toast.
                    Toast.makeText(activity, "Unable to connect TCP client ",
                            Toast.LENGTH_SHORT).show();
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
