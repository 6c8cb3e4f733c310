/*
 * Renders DeviceListEntry rows for a list view, showing each entry's label, a description line and
 * an icon. A recycled row view is reused when one is passed in; otherwise a new one is inflated.
 * The description line shows only a single space, and only when the entry names a device. The icon
 * comes from the entry's bitmap if set, otherwise from its resource id. The context given to the
 * constructor must be an Activity, because getView casts it to obtain the inflater.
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

import java.util.ArrayList;

import org.melnolin.apps.android.iot.R;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class DeviceListAdapter extends ArrayAdapter<DeviceListEntry> {
    Context mContext;
    int layoutResourceId;
    ArrayList<DeviceListEntry> data = null;

    public DeviceListAdapter(Context mContext, int layoutResourceId, ArrayList<DeviceListEntry> data) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            // A context that is not an Activity makes this cast throw ClassCastException.
            LayoutInflater vi = ((Activity) mContext).getLayoutInflater();
            row = vi.inflate(layoutResourceId, parent, false);
        }

        DeviceListEntry o = data.get(position);
        TextView textViewName = (TextView) row.findViewById(R.id.entry_name_label);
        TextView textViewDescription = (TextView) row.findViewById(R.id.entry_description_label);
        ImageView iconView = (ImageView) row.findViewById(R.id.entry_image_view);
        textViewName.setText(o.label);
        if (o.device != null) {
            textViewDescription.setText(" ");
            textViewDescription.setVisibility(View.VISIBLE);
        } else textViewDescription.setVisibility(View.GONE);

        // A bitmap takes precedence over the resource id. The bitmap constructor sets imageRes to
        // -1, so the two sources never compete.
        if (o.image != null) {
            try {
                Bitmap bitmap = o.image;
                if (bitmap != null) {
                    iconView.setImageBitmap(bitmap);
                } else
                    Notification.report(toString(), Severity.WARNING, "Unable to load image in application screen, reverting to default ");
            } catch (Exception e) {
                Notification.report(toString(), Severity.WARNING, "Unable to load image in application screen: " + e.getClass() + " : " + e.getMessage());
            }
        } else if ((o.imageRes >= 0)) {
            try {
                iconView.setImageResource(o.imageRes);
            } catch (Exception e) {
                Notification.report(toString(), Severity.WARNING, "Unable to load image in application screen: " + e.getClass() + " : " + e.getMessage());
            }
        }

        return row;
    }
}
