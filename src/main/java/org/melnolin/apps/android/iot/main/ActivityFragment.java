/*
 * Keeps a log text buffer and a trace string in static fields, so any code can call update() or
 * updateTrace() whether or not the fragment's views exist. onCreateView attaches the views,
 * onPause detaches the log view, and onResume refills the views from the buffers.
 */
package org.melnolin.apps.android.iot.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.melnolin.apps.android.iot.R;

public class ActivityFragment extends Fragment {

    /**
     * Trim example: when the buffer grows past 25000 characters, for example to 25010, the first
     * 5010 are deleted and the last 20000 remain.
     */
    private static final int MAX_LENGTH = 25000;
    private static final int TRIM_LENGTH = 20000;

    private static TextView logView;
    private static TextView traceView;
    private static StringBuilder sb = new StringBuilder("");
    private static String trace_data = "";

    /**
     * Each line goes both into the buffer and straight into the view; after a trim, the view is
     * reset to the whole buffer so the two match again.
     */
    public static void update(String data) {
        sb.append(data+"\n");

        if (logView != null) {
            logView.append(data+"\n");

        }

        // Limit maximum size in memory

        if (sb.length() > MAX_LENGTH) {

            sb.delete(0, sb.length() - TRIM_LENGTH);
            if (logView != null)
                logView.setText(sb.toString());
        }

    }

    public static void updateTrace(String trace_data) {

        if (trace_data != null) {

            ActivityFragment.trace_data = trace_data;
            if (traceView != null) traceView.setText(trace_data);
        }

    }

    /**
     * Clears only the in-memory buffers; any attached views keep the text they show until the next
     * refresh.
     */
    public static void resetBuffer() {
        trace_data = "";

        sb.delete(0, sb.length());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.activity_tab, container, false);

        logView = (TextView) v.findViewById(R.id.log_view);
        traceView = (TextView) v.findViewById(R.id.trace_view);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the log view is detached, so updateTrace keeps writing to traceView while the
        // fragment is paused.
        logView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (logView == null && getView() != null) logView = (TextView) getView().findViewById(R.id.log_view);
        if (logView != null) logView.setText(sb.toString());
        if (traceView != null) traceView.setText(trace_data);
    }
}
