package org.melnolin.apps.android.iot.main;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.melnolin.apps.android.iot.R;

/**
 * Preferences screen over the default shared preferences, which the service and the terminal
 * tabs read. Changes reach the service through its change listener.
 */
public class SettingsView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores the defaults of the preferences XML for keys never set
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
