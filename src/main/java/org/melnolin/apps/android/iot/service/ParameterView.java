/*
 * Builds an activity whose entire content is a ParameterFragment. On first creation it copies the
 * required "parameter" extra and the optional "unit" extra from the launching intent into the
 * fragment's arguments, then installs the fragment. The action bar shows the cached device icon
 * when one is cached, and the options menu comes from the parameter view menu resource.
 */
package org.melnolin.apps.android.iot.service;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import org.melnolin.apps.android.iot.R;
import org.melnolin.apps.android.iot.util.CacheValueHelper;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class ParameterView extends FragmentActivity {

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // Use the cached device icon, but only if we have it
        Drawable icon = CacheValueHelper.getInstance().getDeviceIcon();
        if ( icon != null ) {
            getActionBar().setIcon(icon);
        }

        // The calling intent carries the parameter and optional unit, so copy them
        // into a bundle for the fragment that holds the logic
        if (savedInstanceState == null) {
            // This runs only on first creation; after a recreation the fragment manager restores
            // the fragment it already holds, so adding another here would stack a second copy.
            ParameterFragment fragment = new ParameterFragment();

            try {
                // getExtras returns null when the intent carries no extras, and the resulting
                // NullPointerException lands in the same catch as a missing parameter.
                String parameter = getIntent().getExtras().getString("parameter");
                String unit =  getIntent().getExtras().getString("unit");

                Bundle args = new Bundle(1);
                if ( parameter != null )
                    args.putString("parameter", parameter );
                else
                    throw new NullPointerException("Parameter is null");

                if ( unit != null )
                    args.putString("unit", unit );

                // Now attach the bundle to the fragment
                fragment.setArguments(args);
            }
            catch ( NullPointerException e ) {
                // After a failure the fragment is still installed below, but with no arguments,
                // since setArguments is never reached.
                Notification.report(toString(), Severity.ERROR, "Unable to parse activity parameters");
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replacing android.R.id.content puts the fragment in the activity's root view without
            // needing a layout file.
            transaction.replace(android.R.id.content, fragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.parameter_view_menu, menu);
        return true;
    }
}
