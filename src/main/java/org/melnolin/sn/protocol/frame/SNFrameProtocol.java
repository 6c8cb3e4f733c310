/*
 * Base for frame-layer protocols. It keeps the dump and CRC switches and writes each change back
 * into the preferences for the current preset. Text output goes to a directly bound physical layer
 * when there is one. It reports itself as the FRAME layer and builds its status line from the
 * shared receive and transmit counters.
 */
package org.melnolin.sn.protocol.frame;

import org.melnolin.sn.protocol.SNProtocol;

public abstract class SNFrameProtocol extends SNProtocol {
	
	boolean dumpSNP = false;
	boolean checkCRC = true;
	
	public SNFrameProtocol() {
		super();
	}

	public void setDumpFrame(boolean dumpSNP) {
		this.dumpSNP = dumpSNP;
		preferencesHandler.setDumpSNPmode(getPreset(), dumpSNP);
	}

	public boolean isDumpFrameEnabled() {
		return dumpSNP;
	}

	public void setCheckCRC(boolean checkCRC) {
		this.checkCRC = checkCRC;
		preferencesHandler.setCRCMode(getPreset(), checkCRC);
	}
	
	@Override
	public void sendOutput(byte[] buffer, int start, int count) {
		// Only the first lower bind is checked; output goes to it when it is physical, otherwise
		// the base class handles it.
		SNProtocol lower = getFirstLowerBind();
		if (lower != null && (lower.getLayer() == Layer.PHYSICAL))
			lower.sendOutput(buffer, start, count);
		else
			super.sendOutput(buffer, start, count);
	}

	public boolean isCheckCRCEnabled() {
		return checkCRC;
	}

	@Override
	public Layer getLayer() {
		return Layer.FRAME;
	}

	@Override
	public String toString() {
		return getIdentifier() + ".frame";
	}

	@Override
	public String getStatus(boolean brief) {
		String status = "Rx Frames: " + rxCount + ", Rx Errors: " + rxErrorCount + ", Tx Frames: " + txCount + ", Tx Errors: " + txErrorCount;
		if (brief)
			return status;
		else
			return status + ", Lower Layers: " + getLowerBindCount() + ", Upper Layers: " + getUpperBindCount();
	}

	@Override
	public String getDataUnit() {
		return "frame";
	}

}
