package org.melnolin.apps.android.iot.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the activity log, placing an ActivityFragment straight into the content view.
 */
public class ActivityView extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the existing fragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new ActivityFragment()).commit();
		}
	}
}
