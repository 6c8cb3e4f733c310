package org.melnolin.sn.protocol;

/**
 *
 * This is the interface for a proxy providing routing of data for protocol sources and devices.
 *
 */
public interface ProxyService {
	/**
	 * Each operation is keyed either by a protocol source bind or by a device serial number.
	 */
	public boolean connect(SNProtocol source);
	public boolean disconnect(SNProtocol source);
	public int getPort(SNProtocol sourceBind);
	public int getDevicePort(String serial);
	public int receiveData(byte[] data, int offset, int length, SNProtocol sourceBind);
	public int getSessionCount(SNProtocol sourceBind);
	public int getDeviceSessionCount(String serial);
	public boolean isRunning(SNProtocol sourceBind);
}
