/*
 * Immutable row model that holds a name, an optional description and an image, given either as a
 * resource id or as a bitmap. imageRes is -1 for the bitmap form, and image is null for the
 * resource form.
 */
package org.melnolin.apps.android.iot.main;

import android.graphics.Bitmap;

public class AppListEntry {

    public final String application;
    public final String description;
    public final int imageRes;
    public final Bitmap image;

    public AppListEntry(String application, String description, int imageRes) {
        this.application = application;
        this.description = description;
        this.imageRes = imageRes;
        this.image = null;
    }

    public AppListEntry(String application, String description, Bitmap image) {
        this.application = application;
        this.description = description;
        this.imageRes = -1;
        this.image = image;
    }

}
