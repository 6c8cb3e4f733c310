package org.melnolin.sn.protocol.message;

/**
 * Notified on the shared executor when a message layer binds or releases a device.
 */
public interface MessageProtocolListener
{

	void onBindDevice(SNMessageProtocol msg, Device device);

	void onReleaseDevice(SNMessageProtocol msg, Device device);

}
