/*
 * Inflates the about-tab layout as the fragment's view without attaching it to the container; this
 * class loads no page into it.
 */
package org.melnolin.apps.android.iot.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.melnolin.apps.android.iot.R;

public class AboutFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.about_tab, null, false);

        return v;
    }
}
