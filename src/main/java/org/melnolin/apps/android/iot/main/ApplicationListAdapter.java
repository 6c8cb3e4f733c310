/*
 * Builds rows for AppListEntry items from the given layout, reusing recycled rows and filling in
 * the name, the optional description and the image. The context must be an Activity, because the
 * inflater comes from a cast. The same array given to the superclass is kept here, and rows are
 * read from it by position.
 */
package org.melnolin.apps.android.iot.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.melnolin.apps.android.iot.R;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class ApplicationListAdapter extends ArrayAdapter<AppListEntry> {
    Context mContext;
    int layoutResourceId;
    AppListEntry data[] = null;

    public ApplicationListAdapter(Context mContext, int layoutResourceId, AppListEntry[] data) {

        super(mContext, layoutResourceId, data);

        this.layoutResourceId = layoutResourceId;

        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row is reused as it is, so every field below is set again to overwrite what
        // the earlier entry left there.
        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            row = inflater.inflate(layoutResourceId, parent, false);
        }

        AppListEntry entry = data[position];

        TextView name_label = (TextView) row.findViewById(R.id.entry_name_label);
        TextView description_label = (TextView) row.findViewById(R.id.entry_description_label);

        ImageView imageView = (ImageView) row.findViewById(R.id.entry_image_view);
        name_label.setText(entry.application);
        // Hiding the description when it is null collapses that line, and showing it again undoes
        // a GONE left on a recycled row.
        if (entry.description != null) {
            description_label.setText(entry.description);
            description_label.setVisibility(View.VISIBLE);
        } else {
            description_label.setVisibility(View.GONE);
        }

        // A bitmap takes precedence over a resource id; failures are reported through Notification
        // with this adapter's toString() as the source, and the row is still returned.
        if (entry.image != null) {

            try {
                Bitmap bitmap = entry.image;
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    Notification.report(toString(), Severity.WARNING, "Unable to load image in application screen, reverting to default ");
                }
            } catch (Exception e) {
                Notification.report(toString(), Severity.WARNING, "Unable to load image in application screen: "+e.getClass()+" : "+e.getMessage());
            }

        } else if (entry.imageRes >= 0) {
            try {
                imageView.setImageResource(entry.imageRes);
            } catch (Exception e) {
                Notification.report(toString(), Severity.WARNING, "Unable to load image in application screen: "+e.getClass()+" : "+e.getMessage());
            }
        }

       

        return row;
    }
}
