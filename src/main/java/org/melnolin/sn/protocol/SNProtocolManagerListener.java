/*
 * Callbacks a protocol manager sends when layers enter or leave its cache and when message layers
 * bind or release devices.
 */
package org.melnolin.sn.protocol;

import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.SNMessageProtocol;

public interface SNProtocolManagerListener
{

	public void onAddProtocolInstance(SNProtocol handler, int hash);

	public void onRemoveProtocolInstance(SNProtocol handler, int hash);

	void onBindDevice(SNMessageProtocol msg, Device device);

	void onReleaseDevice(SNMessageProtocol msg, Device device);

}
