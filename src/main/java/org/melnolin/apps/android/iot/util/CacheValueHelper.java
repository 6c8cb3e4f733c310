/*
 * Holds app-wide values in one lazily created instance: the current device's label and icon, and a
 * revision string that is joined to a fixed version to give the full version.
 */
package org.melnolin.apps.android.iot.util;

import android.graphics.drawable.Drawable;

public class CacheValueHelper {

    private Drawable device_icon = null;
    private String device_label = null;
    private static CacheValueHelper instance = null;
    private String revision = "709";

    public static CacheValueHelper getInstance(){
        if (instance == null){
            instance = new CacheValueHelper();
        }

        return instance;
    }

    public void setDeviceData(String label, Drawable icon){
        device_label = label;
        device_icon = icon;
    }

    public Drawable getDeviceIcon(){
        return device_icon;
    }

    public String getDeviceLabel(){
        return device_label;
    }

    /**
     * A null argument is ignored, so the previous value (at first the preset one) is kept.
     */
    public void setRevision(String newRevision){
        if (newRevision != null){
            revision = newRevision;
        }
    }

    public String getRevision(){
        return revision;
    }

    /**
     * With no setRevision call this gives "1.2" + "." + "709" = "1.2.709".
     */
    public String getVersionWithRevision(){
        return getVersion()+"."+getRevision();
    }

    private CacheValueHelper(){}

    public String getVersion(){
        return "1.2";
    }
}
