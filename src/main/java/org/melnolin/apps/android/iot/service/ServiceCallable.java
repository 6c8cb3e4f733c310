/*
 * Operations a client can ask of the service: open a TCP, UDP or serial adapter link, close an
 * adapter by device ID or close the serial adapter, register a driver, query link state, pick the
 * selected device by object or by ID, reach the device manager, and request a parameter by name.
 * Each connect, disconnect and register call reports its outcome as a boolean.
 */
package org.melnolin.apps.android.iot.service;

import android.content.Context;

import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;

public interface ServiceCallable {

    boolean connectTCP(Context ctx, String host, int port);

    boolean connectUDP(Context ctx, String host, int port);

    boolean connectAdapter(Context context, SerialDriverSettings settings, boolean autodiscover);

    boolean disconnectAdapter(String deviceID);

    boolean disconnectSerialAdapter();

    boolean registerDriver(Driver driver);

    boolean isConnectedSerial();

    boolean isInitiatedConnection() ;

    void setSelectedDevice(Device device);

    void setSelectedDevice(String id);

    Device getSelectedDevice();

    DeviceManager getDeviceManager();

    void acquireParameter(String parameterName);
}
