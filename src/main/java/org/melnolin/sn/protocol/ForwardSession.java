package org.melnolin.sn.protocol;

/**
 *
 * This is an interface for forwarding data between devices and a connected host.
 *
 */
public interface ForwardSession {
	/**
	 * ForwardService reports connected sessions as hostname:port and closes them with
	 * disconnect(false).
	 */
	public boolean connect(String hostname, int connType, SNProtocol sourceBind);

	public void disconnect(boolean send);

	public boolean isConnected();

	public void sendData(byte[] data, int offset, int length);

	public String getHostname();

	public int getPort();
}
