package org.melnolin.sn.protocol.message;

/**
 * Notified of a device's loading progress.
 */
public interface DeviceStateListener
{

	void onDescriptionZeroLoaded(Device device);

	void onFinishedLoading(Device device);

	void onLoadingError(Device device);

}
