package org.melnolin.sn.protocol.message;

/**
 * Notified when the auto refresh settings of the DeviceRefreshManager change.
 */
public interface DeviceRefreshListener
{

	void refreshSettingsUpdated(boolean autoRefresh, int interval);

}
