/*
 * Immutable data for one row in DeviceListAdapter: device name, label, and an icon as either a
 * bitmap or a resource id. The bitmap constructor sets imageRes to -1, so the adapter uses the
 * bitmap.
 */
package org.melnolin.apps.android.iot.main;

import android.graphics.Bitmap;

public class DeviceListEntry {
    public final String device;
    public final String label;
    public final Bitmap image;
    public final int imageRes;

    public DeviceListEntry(String device, String label, int resourceId) {
        this.device = device;
        this.label = label;
        this.imageRes = resourceId;
        this.image = null;
    }

    public DeviceListEntry(String device, String label, Bitmap image) {
        this.device = device;
        this.label = label;
        this.imageRes = -1;
        this.image = image;
    }
}
