/*
 * Shared base for transport handlers, adding a dropped-packet count to the inherited counters and
 * reporting it in status and error totals.
 */
package org.melnolin.sn.protocol.transport;

import org.melnolin.sn.protocol.SNProtocol;

public abstract class SNTransportProtocol extends SNProtocol{
	/**
	 * Set by subclasses; counted as an error.
	 */
	protected long rx_dropped_count=0;
	
	@Override
	public Layer getLayer() {
		return Layer.TRANSPORT;
	}

	@Override
	public String getStatus(boolean isLowerWarningDetected) {
		// When isLowerWarningDetected is true, the bind counts are left out.
		return
		"Rx Frames: " + rxCount + ", Rx Errors: " + rxErrorCount + ", Tx Frames: " + txCount + ", Tx Errors: " + txErrorCount +
        ", Dropped: " + rx_dropped_count + (isLowerWarningDetected ? "" : ", Low Layers: " + lowerBinds.size() + ", Upper Layers: " + upperBinds.size());    
	}
	
	@Override
	public long getErrorCountSum() {
		return super.getErrorCountSum() + rx_dropped_count;
	}	
	
	@Override
	public String toString() {
		return getIdentifier() + ".transport";
	}
	
	@Override
	public String getDataUnit() {
		return "frame";
	}
}
