/*
 * Contract for a service's status notification: set up with a Context and Service, then updated
 * for idle or device states, and cancelled.
 */
package org.melnolin.apps.android.iot.service;

import android.app.Service;
import android.content.Context;

public interface NotificationHandler {
    void setupNotification(Context ctx, Service service);

    void cancelNotification();

    void updateNotification(String text);

    void setIdleNotification();

    void setDeviceNotification(String devName);

    void setIdleUpdate(String status, int batteryLevel);
}
