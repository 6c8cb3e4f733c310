package org.melnolin.sn.protocol.transport;

import org.melnolin.sn.protocol.SNProtocol;

/**
 * Frames get a 2-byte header: the ID, then the channel in bits 2..6 and a 2-bit transmit counter
 * in bits 0..1.
 */
public class ShortTransportHandler extends SNTransportProtocol {
	
	public static final int ID = 126;
	
	private int tx_cnt = 0;
	private int rx_cnt = 0;
	
	/**
	 * Send to transmission protocol.
	 * @param data The data to be sent.
	 * @param offset Offset in the data array.
	 * @param length Number of entries in the data to be sent.
	 * @param protocol The origin protocol
	 * @return Returns 0 if the data was sent. -1 Otherwise
	 */
	@Override
	public int sendData(byte[] data, int offset, int length, SNProtocol protocol) {
		
		if (protocol != null) {
			int channel = protocol.getChannel();
			if (channel >= 0) {
				SNProtocol lowerLinkProtocol = getFirstLowerBind();
				if (lowerLinkProtocol != null) {
					byte[] buffer = new byte[length + 2];
					
					buffer[0] = (byte)ID;
					// Only 5 channel bits fit. For example, channel 3 with tx_cnt 2 gives 0x0E.
					buffer[1] = (byte)((channel << 2 & 0x7C) | (tx_cnt & 0x03));
					
					System.arraycopy(data, offset, buffer, 2, length);
					
					lowerLinkProtocol.sendData(buffer, 0, buffer.length, this);
					
					txCount++;
					
					tx_cnt = (tx_cnt + 1) & 0x03;
					
					return 0;
				}
				txErrorCount++;
			} else {
				txErrorCount++;
			}
		}
		// A null protocol returns -1 without counting an error.
		return -1;
	}

	/**
	 * Receives data from the transmission protocol.
	 * @param data The data that has arrived.
	 * @param offset Offset in the new data.
	 * @param length New number of entries in the data.
	 * @param protocol The origin protocol
	 * @return 0 if all is good. -1 if error.
	 */
	@Override
	public int receiveData(byte[] data, int offset, int length, SNProtocol protocol) {
		
		// Malformed input returns -1 without counting an error.
		if (data != null && data.length >= offset + length && length >= 2) {
			if(isValidProtocolID(data[offset] & 0xFF) == false){
				rxErrorCount++;
				return -1;
			}
			int channel = (data[offset + 1] & 0x7C) >> 2;
			// Only the low bit of the counter is compared with the expected parity in rx_cnt.
			int cnt = data[offset + 1] & 0x01;
			
			rx_cnt = rx_cnt & 0x01;
			
			int absVal = Math.abs(rx_cnt - cnt);
			
			// A mismatch counts one error and follows the received parity.
			if (absVal != 0) {
				rx_cnt = cnt;
				rxErrorCount = rxErrorCount + absVal;
			}
			rx_cnt++;
			
			byte[] buffer = new byte[length-2];
			System.arraycopy(data, offset + 2, buffer, 0, buffer.length);
			
			// A frame with only the header releases that channel's upper bind.
			if (buffer.length < 1) {
				SNProtocol channelProtocol = getUpperBind(channel);
				if (channelProtocol != null) {
					release(this, channelProtocol);
				}
				return -1;
			} else {
				int skipBytes = getSkipByteCount(buffer, 0, buffer.length);
				// The byte after the skipped bytes selects the upper protocol.
				SNProtocol channelProtocol = getUpperProtocolBind(buffer[skipBytes] & 0xFF, channel, true);
				if (channelProtocol != null) {
					channelProtocol.receiveData(buffer, skipBytes, buffer.length-skipBytes, this);
					rxCount++;
					return 0;
				} else {
					rxErrorCount++;
					return -1;
				}
			}
		}
		return -1;
	}

	@Override
	public int getRetryTimeout() {
		SNProtocol lowerLinkProtocol = getFirstLowerBind();
		if (lowerLinkProtocol != null) {
			return  lowerLinkProtocol.getRetryTimeout() * getUpperBindCount();
		}
		return 1;
	}

	@Override
	public void onLowerBind(SNProtocol lowerProtocol) {
		setIdentifiers("ShortTransport", lowerProtocol.getPreset()); 
	}
	
	@Override
	public void onUpperBind(SNProtocol upperProtocol) {
	}

	@Override
	public int getOverheadSize() { return 2; }
    @Override
    public boolean isValidProtocolID(int protocolID) { return (protocolID == ID); }
}
