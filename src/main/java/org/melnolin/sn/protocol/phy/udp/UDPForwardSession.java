/*
 * Forwards datagrams between an SNProtocol and a remote UDP host and port. connect resolves the
 * address, opens a non-blocking connected DatagramChannel and starts a background task on the
 * shared executor. That task selects on the channel, answers heartbeat packets and hands every
 * other packet to the protocol's sendData. Outgoing data goes through sendData, which also runs
 * the silence check that disconnects the session once nothing has been received for five check
 * timeouts. The connected flag is shared between callers and the receive task, whose loop ends
 * once the flag turns false.
 */
package org.melnolin.sn.protocol.phy.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.UnresolvedAddressException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.ForwardService;
import org.melnolin.sn.protocol.ForwardSession;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class UDPForwardSession implements ForwardSession {

	private final static int DEFAULT_ROUNDTRIP_TIMEOUT = 1000; // default timeout in ms
	/**
	 * Receive buffer size in bytes; a longer datagram is cut to this length, since
	 * DatagramChannel.receive drops whatever does not fit.
	 */
	private final static int MAXIMUM_INPUT_PACKET_SIZE = 512;
	/**
	 * Bounds each select call, so the receive loop rechecks the connected flag at least this often
	 * after a disconnect.
	 */
	private final static int SOCKET_SELECTION_TIMEOUT_MS = 500;

	private final static Logger logger = LogManager.getLogger(UDPForwardSession.class);

	private int port = -1;
	private String host = null;
	private boolean connected = false;
	/**
	 * Set in connect to the protocol's retry timeout plus DEFAULT_ROUNDTRIP_TIMEOUT; it is also
	 * the minimum time since the last send before a received heartbeat is echoed.
	 */
	private int checkTimeout = DEFAULT_ROUNDTRIP_TIMEOUT;

	private long lastTimeoutCheck = 0;
	private long lastSendTimestamp = 0;
	private long lastReceiveTimestamp = 0;
	private SNProtocol protocol = null;
	private final ForwardService service;

	private DatagramChannel datagramChannel = null;
	private SocketAddress socketAddress = null;

	public UDPForwardSession(ForwardService service) {
		this.service = service;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getHostname() {
		return host;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}
	
	@Override
	public void disconnect(boolean notify) {
		// Only a connected session closes its channel, and it notifies the service only when
		// notify is true; the INFO report below is issued even when the session was already
		// disconnected.
		if (isConnected()) {
			try {
				datagramChannel.close();
			} catch(Exception e) {
				logger.error(e);
			}
			connected = false;
			if(notify) {
				service.notifyDisconnect(this, protocol);
			}
		}
		Notification.report(getID(), Severity.INFO, "Stopped UDP forwarding to " + host + ":" + port);
	}

	@Override
	public void sendData(byte[] data, int offset, int length) {
		if (!isConnected()) return;

		if (isConnected()) {
			try {
				logger.trace("sending packet to: " + socketAddress);
				datagramChannel.send(ByteBuffer.wrap(data, offset, length), socketAddress);
				// Only a successful send updates this timestamp, which decides whether a received
				// heartbeat gets echoed.
				lastSendTimestamp = System.currentTimeMillis();
			} catch (IOException e) {
				logger.error(e);
			}
			performSessionTimeoutCheck();
		}
	}

	@Override
	public boolean connect(String host, int port, SNProtocol protocol) {

		// initialize values
		this.host = host;
		this.port = port;
		// protocol must be non-null: the timeout below and getID both read from it, and a null
		// here throws before the try block.
		this.protocol = protocol;
		this.lastSendTimestamp = System.currentTimeMillis();
		this.lastReceiveTimestamp = System.currentTimeMillis();
		this.lastTimeoutCheck = System.currentTimeMillis();
		// Example: a retry timeout of 2000 ms gives a checkTimeout of 3000 ms, so
		// performSessionTimeoutCheck disconnects after more than 15000 ms without a received
		// packet.
		this.checkTimeout = this.protocol.getRetryTimeout() + DEFAULT_ROUNDTRIP_TIMEOUT;

		try {
			Notification.report(getID(), Severity.INFO, "Connecting UDP forwarding session to " + host + ":" + port);

			socketAddress = new InetSocketAddress(host, port);

			// connectChannel sets connected to true before the receive task starts; otherwise the
			// task's loop would end at once.
			connectChannel();
			DefaultScheduledExecutor.getExecutor().execute(getSocketIoRunnable());
			Notification.report(getID(), Severity.INFO, "Connected UDP forwarding to " + host + ":" + port);
			return true;
		} catch (SocketException e) {
			Notification.report(getID(), Severity.WARNING, "UDP Socket exception: " + e.getMessage());
		} catch (UnknownHostException e) {
			Notification.report(getID(), Severity.WARNING, "UDP Unknown Host exception: " + e.getMessage());
		} catch (IOException e) {
			Notification.report(getID(), Severity.WARNING, "UDP IO exception: " + e.getMessage());
		} catch (UnresolvedAddressException e) {
			Notification.report(getID(), Severity.WARNING, "UnresolvedAddressException: " + e.getMessage());
		}
		Notification.report(getID(), Severity.ERROR, "Unable to connect UDP forwarding to " + getID());
		return false;
	}

	private void performSessionTimeoutCheck() {
		long now = System.currentTimeMillis();
		// UDP is connectionless, so a dead remote end is only noticed by silence. If nothing has been received for
		// more than 5 times the check timeout, the session is disconnected.
		if (now - lastReceiveTimestamp > checkTimeout * 5) {
			Notification.report(getID(), Severity.INFO, "Disconnected udp session " + host + ":" + port + ", timeout detected");
			disconnect(true);
		}
	}

	private void connectChannel() throws IOException {
		datagramChannel = DatagramChannel.open();
		try {
			// On failure the new channel is closed and the exception rethrown, leaving connected
			// false.
			datagramChannel.connect(socketAddress);
			datagramChannel.configureBlocking(false);
		} catch (IOException | RuntimeException e) {
			datagramChannel.close();
			throw e;
		}
		connected = true;
	}

	// creates the task that receives incoming packets and dispatches them
	private Runnable getSocketIoRunnable() {
		final UDPForwardSession session = this;
		return () -> {
			ByteBuffer buf = ByteBuffer.allocate(MAXIMUM_INPUT_PACKET_SIZE);
			// create java NIO selector to await packets
			try (Selector selector = Selector.open()) {
				// register the channel for read readiness
				datagramChannel.register(selector, SelectionKey.OP_READ);
				while (isConnected()) {
					try {
						// A timeout with no ready key just loops back to the connected check.
						if (selector.select(SOCKET_SELECTION_TIMEOUT_MS) == 0) {
							continue;
						}
						SocketAddress remoteAddress = session.datagramChannel.receive(buf);
						// flip limits the buffer to the bytes just received, so message holds
						// exactly the datagram, for example 20 bytes for a 20-byte packet.
						byte[] message = fromByteBuffer((ByteBuffer) ((Buffer) buf).flip());
						logger.trace(String.format("received packet from: %s [%s]", remoteAddress.toString(), ByteUtil.bytesToHexNoSpaces(message)));
						if (SNProtocol.isHeartbeatPacket(message)) {
							// Example: with checkTimeout at 3000 ms and the last send 4000 ms ago,
							// the heartbeat is sent back; if something was sent 1000 ms ago, it is
							// dropped.
							if (System.currentTimeMillis() - session.lastSendTimestamp > session.checkTimeout) {
								// if we haven't sent anything lately, and we see a heartbeat packet, respond with the heartbeat packet
								session.sendData(message, 0, message.length);
							}
						} else {
							session.protocol.sendData(message, 0, message.length, null);
						}

						// Any received packet, heartbeat or not, counts as life from the remote
						// end for the silence check.
						session.lastReceiveTimestamp = System.currentTimeMillis();
						selector.selectedKeys().clear();
						((Buffer) buf).clear();

					} catch (PortUnreachableException e) {
						logger.trace("port is unreachable");
						// A port-unreachable error replaces the channel with a new connected one
						// and registers it with the same selector, so the loop keeps running.
						session.datagramChannel.close();
						session.connectChannel();
						session.datagramChannel.register(selector, SelectionKey.OP_READ);
					}
				}
			} catch (Exception e) {
				// log network I/O exceptions, but report them only if the session is still connected
				logger.warn(e);
				// If disconnect closed the channel, the exception this causes arrives with
				// connected already false and is only logged.
				if (isConnected()) {
					Notification.report(getID(), Severity.WARNING, "UDP Socket exception: " + e.getMessage());
					disconnect(true);
				}
			}
		};
	}

	private static byte[] fromByteBuffer(ByteBuffer buffer) {
		byte[] data = new byte[buffer.limit()];
		buffer.get(data);
		return data;
	}

	private String getID() {
		// Falls back to a fixed label until connect has set the protocol.
		return (protocol != null) ? protocol.getID() : "UDP Forward";
	}
}
