/*
 * Callbacks for connection initiation, binding and release of a device, a change of selected
 * device, and a device status change carrying an int cmd value.
 */
package org.melnolin.apps.android.iot.service;

import org.melnolin.sn.protocol.message.Device;

public interface SNServiceListener {

    void onConnectionInitiate(boolean initiate);

    void onBindDevice(Device newDevice, String devLable);

    void onReleaseDevice(Device aDevice, String devLable);

    void onDeviceSelectionChange(Device device, String string);

    void onDeviceStatusChange(Device device, String str, int cmd);

}
