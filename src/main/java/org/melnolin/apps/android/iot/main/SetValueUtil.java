/*
 * Both device calls leave the calling thread: the dialog callbacks post setValue to the shared
 * executor, and sendRefreshQuery does the same. setValue never changes the shown variable. It
 * builds a copy carrying the new value string and hands that copy to the device, while the
 * device's result and any exception become notifications.
 */
package org.melnolin.apps.android.iot.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import org.melnolin.apps.android.iot.service.DefaultScheduledExecutor;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Static helpers to set a variable through its device and to query its current value. The
 * device calls run on the shared executor, off the UI thread.
 */
public class SetValueUtil {

    /**
     * A variable with list values offers its labels, any other one a text field prefilled with
     * the current value.
     */
    static void showValueinputDialog(final Variable variable, final Activity activity, final Device device) {
        try {
            // The builder is created and shown on the UI thread, because dialogs must be built
            // there.
            activity.runOnUiThread(() -> buildDialog(variable, activity, device).show());
        } catch (Exception e) {
            Notification.report("SetValueDialog", Severity.ERROR, "Exception while creating dialog: " + e.getMessage());
        }
    }

    static void sendRefreshQuery(final Variable variable, final Device device) {
        DefaultScheduledExecutor.getExecutor().execute(() -> {
            // A negative message number means the variable has no message on this device, and then
            // no query is sent.
            int msgNum = device.getMessageNum(variable);
            if (msgNum >= 0)
                device.sendMessage(new Message(msgNum, null, null, MessageFlags.MID_QUERY_ARG));
        });
    }

    private static AlertDialog.Builder buildDialog(final Variable variable, final Activity activity, final Device device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String unit = variable.getUnit();
        // With a unit, the title reads for example "Speed [rpm]"; without one, it is just "Speed".
        builder.setTitle(variable.getName() + (unit != null ? " [" + unit + "]" : ""));

        final String[] values = variable.getListValues();
        if (values != null) {
            // The list shows the formatted labels; the raw label is what the parser matches.
            builder.setItems(variable.getFormattedListValues(), (dialog, which) ->
                    setValue(variable, values[which], device));
        } else {
            final EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(variable.getFormattedValueString());
            builder.setView(input);
            // The text is trimmed before it is sent, so " 12 " is set as "12".
            builder.setPositiveButton("OK", (dialog, which) ->
                    setValue(variable, input.getText().toString().trim(), device));
        }
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        return builder;
    }

    private static void setValue(final Variable variable, final String value, final Device device) {
        // The copy keeps the name, unit, type and soft flag of the original, and only the value
        // string changes.
        final Variable update = new Variable(variable.getName(), value, variable.getUnit(), variable.getType());
        update.setSoftValue(variable.isSoftValue());
        DefaultScheduledExecutor.getExecutor().execute(() -> {
            try {
                // A false result and an exception are both reported as warnings, from the executor
                // thread.
                if (!device.setValue(update))
                    Notification.report("SetValueDialog", Severity.WARNING, "Unable to set " + variable.getName());
            } catch (Exception e) {
                Notification.report("SetValueDialog", Severity.WARNING, "Set value exception: " + e.getMessage());
            }
        });
    }
}
