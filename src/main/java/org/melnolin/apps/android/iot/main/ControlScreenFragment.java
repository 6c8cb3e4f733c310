/*
 * Lays out the selected device's variables as rows of buttons and text headers, and keeps them
 * current as the device reports updates. setDevice registers the fragment as a driver on the
 * device, which then sends MID_UPDATE callbacks. Those callbacks run process() on a daemon Timer
 * thread. process() fetches the variable list, filtered by the preference flags in params, and
 * then on the UI thread either refreshes the existing buttons in place or rebuilds the whole
 * layout. Button clicks open a value dialog for writable variables or send a refresh query for
 * read-only ones. Long clicks open ParameterView. onResume does little until setService has
 * supplied the service.
 */
package org.melnolin.apps.android.iot.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.melnolin.apps.android.iot.R;
import org.melnolin.apps.android.iot.service.ParameterView;
import org.melnolin.apps.android.iot.service.SNService;
import org.melnolin.apps.android.iot.service.SNServiceListener;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class ControlScreenFragment extends Fragment implements Driver, SNServiceListener {

    private final static String TAG = "ControlView";

    /**
     * Holds "advanced", "development" and "hidden" as "true"/"false" strings, reloaded from shared
     * preferences in every onResume and passed to getVariableList.
     */
    protected final Properties params = new Properties();

    private Device device;
    private SNService snService;
    /**
     * Keyed by variable name. If two variables share a name, the later button replaces the earlier
     * one here, so only the later one is refreshed in place.
     */
    private final HashMap<String, ControlButton> buttons = new HashMap<String, ControlButton>();

    private String label = null;
    private boolean flag = false;
    private boolean pending_refresh = false;
    /**
     * Forces the next process() to rebuild instead of refresh. It is set on view creation, on
     * resume and on a device change, and cleared only after a rebuild completes without error.
     */
    private boolean pending_rebuild = false;
    /**
     * The number of TEXT views in the current layout. It is added to buttons.size() to match
     * against getParameterCount.
     */
    private int header_count = 0;

    private LinearLayout layout;

    /**
     * Does nothing while the button's query is in progress. A writable variable opens the input
     * dialog, and a read-only one asks the device for a fresh value.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && v instanceof ControlButton) {
                ControlButton controlButton = (ControlButton) v;
                if (controlButton.getVariableData().getAccess() != Variable.Access.READ_ONLY && !controlButton.isQueryInProgress()) {
                    SetValueUtil.showValueinputDialog(controlButton.getVariableData(), getActivity(), device);
                } else if (controlButton.getVariableData().getAccess() == Variable.Access.READ_ONLY && !controlButton.isQueryInProgress()) {
                    SetValueUtil.sendRefreshQuery(controlButton.getVariableData(), device);
                }
            }
        }
    };

    /**
     * Passes the variable name as "parameter" and, when present, its unit as "unit". Returning
     * true consumes the long click.
     */
    private View.OnLongClickListener longListener = v -> {
        if (v != null && v instanceof ControlButton) {
            ControlButton controlButton = (ControlButton) v;

            Intent intent = new Intent(getActivity(), ParameterView.class);
            intent.putExtra("parameter", controlButton.getVariableData().getName());

            if (controlButton.getVariableData().getUnit() != null)
                intent.putExtra("unit", controlButton.getVariableData().getUnit());
            getActivity().startActivity(intent);
        }
        return true;
    };

    /**
     * Runs as a daemon thread, and its single worker runs scheduled tasks one after another, so
     * callbacks are processed in order.
     */
    private Timer timer = new Timer(true);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The retained instance survives configuration changes, but the view is new each time, so
        // its buttons no longer belong to it. That is why a rebuild is flagged below.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.control_tab, container, false);
        layout = (LinearLayout) view.findViewById(R.id.controlLayout);
        pending_rebuild = true;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        params.setProperty("advanced", preferences.getBoolean("pref_show_advanced", false) ? "true" : "false");
        params.setProperty("development", preferences.getBoolean("pref_show_development", false) ? "true" : "false");
        params.setProperty("hidden", preferences.getBoolean("pref_show_hidden", false) ? "true" : "false");

        // Without a service only the preference flags are refreshed. The rebuild waits for a later
        // process() call.
        if (snService == null) return;

        snService.getSelectedDevice();
        pending_rebuild = true;

        setDevice(snService.getSelectedDevice());

        synchronized (this) {
            // Always performs a full rebuild with the freshly filtered list, so changed preference
            // flags take effect even when the item count stays the same.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (device != null) {
                            final List<Variable[]> list = device.getVariableList(params, true);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public synchronized void run() {
                                    rebuildLayout(list);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Notification.report(toString(), Severity.WARNING, "Control Exception: " + e.getMessage());
                    }
                }
            }, 0);
        }
        if (label != null) setDeviceLabel(label);

    }

    @Override
    public void onDestroy() {
        // The fragment stops receiving device callbacks here. Cancelling the timer discards any
        // tasks still scheduled.
        if (device != null)
            device.clearDriver(this);
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public MessageFlags getMessageFilter(int i) {
        // The same filter is returned for every message index.
        return MessageFlags.MID_UPDATE;
    }

    @Override
    public void messageCallback(final int i, final Device device) {
        try {
            // Every visible callback schedules a task. The first task to run clears the flag and
            // processes, and later queued tasks see it cleared and only acknowledge. A burst of
            // updates therefore costs one process() call.
            pending_refresh = true;

            // While the fragment is not visible, the update is acknowledged at once and skipped.
            // When visible, the acknowledgement is sent from the timer task after process()
            // returns.
            if (device != null && getUserVisibleHint()) {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (pending_refresh) {
                            pending_refresh = false;
                            process();
                            device.acknowledgeCallback(ControlScreenFragment.this);
                        } else {
                            device.acknowledgeCallback(ControlScreenFragment.this);
                        }
                    }
                }, 0);

            } else if (device != null) device.acknowledgeCallback(this);
        } catch (Throwable e) {
            Notification.report(toString(), Severity.WARNING, "Control update Throwable: " + e.getMessage());
        }
    }

    @Override
    public void discardCallback(int i, Device device) {

    }

    void setDeviceLabel(String label) {
        this.label = label;
    }

    /**
     * Adopts the service's current device and label, then listens for selection changes, which
     * arrive through onDeviceSelectionChange.
     */
    void setService(SNService snService) {
        this.snService = snService;
        if (snService != null) {
            this.setDevice(snService.getSelectedDevice());
            this.setDeviceLabel(snService.getDeviceLabel());
            this.snService.addServiceListener(this);
        }
    }

    /**
     * Null is ignored. The driver registration moves from the old device to the new one only when
     * they differ by equals. The same device is still processed, which refreshes the screen.
     */
    void setDevice(Device device) {
        if (device == null)
            return;

        if (this.device == null || !this.device.equals(device)) {
            if (this.device != null)
                this.device.clearDriver(this);
            this.device = device;
            this.device.addDriver(this);

            pending_rebuild = true;
        }
        process();

    }

    private void process() {
        try {


            if (device == null)
                return;
            // Fetched on the caller's thread, either the timer or the UI thread; only the view
            // work below is posted to the UI thread.
            final List<Variable[]> list = device.getVariableList(params, true);

            if (list == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    // Example: groups of sizes 3 and 2 give 5 entries. One TEXT header plus four
                    // buttons also gives 5, so the buttons are refreshed in place. If a group
                    // grows to 3 entries, 6 no longer equals 5 and the layout is rebuilt.
                    if (!pending_rebuild && getParameterCount(list) == buttons.size() + header_count) {
                        refreshVariableData(list);
                    } else {
                        rebuildLayout(list);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Control update Exception", e);
        }
    }

    private void refreshVariableData(List<Variable[]> list) {
        if (list == null) return;
        try {
            traverse(list);
        } catch (Exception e) {
            Notification.report(toString(), Severity.WARNING, "refreshVariableData exception: " + e.getMessage());
        }
    }

    /**
     * Lays each group of variables out in rows of at most ncolumns equal-weight cells. Example
     * with 5 variables: at j = 0 the still-empty starting row is added and a row with weight sum 3
     * is begun. j = 0 to 2 fill it. At j = 3 that row is added and a row with weight sum 2 takes
     * the last two. The final row is added after the loop.
     */
    private void rebuildLayout(List<Variable[]> list) {
        Log.d(TAG, "Rebuild Layout");
        if (list == null) return;
        try {
            layout.removeAllViews();
            buttons.clear();
            header_count = 0;
            int ncolumns = 3;

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            params.setMargins(10, 10, 10, 10);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.setMargins(10, 10, 10, 10);

            for (int i = 0; i < list.size(); i++) {
                Variable[] variables = list.get(i);

                LinearLayout row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setWeightSum(variables.length < ncolumns ? variables.length : ncolumns);

                for (int j = 0; j < variables.length; j++) {
                    if (j % ncolumns == 0) {
                        layout.addView(row, rowParams);
                        row = new LinearLayout(getActivity());
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setWeightSum(((variables.length - j) < ncolumns) ? (variables.length - j) : ncolumns);
                    }

                    if (variables[j].getType() == Variable.Type.PARAMETER) {
                        Variable v = variables[j];
                        ControlButton button = new ControlButton(getActivity());
                        // A variable alone in its group is shown as "name: value" on one line.
                        button.setVariableData(v, variables.length == 1);
                        button.setOnClickListener(listener);
                        button.setOnLongClickListener(longListener);
                        processButtonLook(button, v);

                        buttons.put(v.getName(), button);
                        row.addView(button, params);
                    } else if (variables[j].getType() == Variable.Type.TEXT) {
                        ++header_count;
                        TextView txtView = new TextView(getActivity());
                        String txt = variables[j].getName();

                        // Header names containing %T1 to %T3, in either case, get white text. The
                        // text shown is the header's formatted value, not its name.
                        if (txt.contains("%T1") || txt.contains("%T2") || txt.contains("%T3") || txt.contains("%t1") || txt.contains("%t2") || txt.contains("%t3"))
                            txtView.setTextColor(Color.WHITE);

                        txtView.setText(variables[j].getFormattedValueString());
                        txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        txtView.setPadding(5, 5, 5, 5);

                        row.addView(txtView, textParams);
                    }
                }
                layout.addView(row, rowParams);
            }
            // When an exception occurs, this line is skipped, so the flag stays set and the next
            // update tries a full rebuild again.
            pending_rebuild = false;

        } catch (Exception e) {
            Notification.report(toString(), Severity.WARNING, "rebuildLayout exception: " + e.getMessage());
        }

    }

    private void processButtonLook(ControlButton button, Variable v) {
        button.setPadding(10, 20, 10, 20);
        button.setGravity(Gravity.CENTER);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        // Variables in a stream section get much larger text, 30pt.
        if (v.isStreamSection())
            button.setTextSize(TypedValue.COMPLEX_UNIT_PT, 30);
    }

    /**
     * Updates only buttons whose names already exist. New variables are not added here; the count
     * check in process() sends those cases to rebuildLayout.
     */
    private synchronized void traverse(List<Variable[]> list) {
        if (list == null) return;

        for (int i = 0; i < list.size(); i++) {
            Variable[] variables = list.get(i);

            for (int j = 0; j < variables.length; j++) {
                if (variables[j].getType() == Variable.Type.PARAMETER) {
                    if (buttons.containsKey(variables[j].getName())) {
                        ControlButton button = buttons.get(variables[j].getName());
                        button.setVariableData(variables[j], variables.length == 1);
                    }
                }

            }
        }
    }

    /**
     * Counts every entry in every group, whatever its type. Entries that are neither PARAMETER nor
     * TEXT get no view, so a list containing them never matches and is always rebuilt. A null list
     * counts as 0.
     */
    private int getParameterCount(List<Variable[]> list) {
        int count = 0;
        if (list != null) {
            for (int j = 0; j < list.size(); j++) count += list.get(j).length;
        }
        return count;
    }

    @Override
    public void onDeviceSelectionChange(Device device, String s) {
        setDevice(device);
    }

    @Override
    public void onBindDevice(Device device, String s) {

    }

    @Override
    public void onReleaseDevice(Device device, String s) {

    }

    @Override
    public void onDeviceStatusChange(Device device, String s, int i) {

    }

    @Override
    public void onConnectionInitiate(boolean b) {

    }

    @Override
    public int getResponsiveness() {
        return 100;
    }

    @Override
    public int getRoundtripInterval() {
        return 2000;
    }

    @Override
    public int getTimeoutInterval() {
        return 5000;
    }

    @Override
    public void notifyRelaxStatus(int i, int i1) {

    }

    @Override
    public boolean getAutoRefresh() {
        return false;
    }
}
