/*
 * UART link that connects from SerialDriverSettings. connect loads the preset's identifiers and
 * preferences, picks the allowed upper layers, applies the line break and dump mode, builds a
 * readable parameter summary, then calls the subclass's open and notifies listeners when it
 * succeeds.
 */
package org.melnolin.sn.protocol.phy;

import java.util.Collections;
import java.util.List;

import org.melnolin.sn.protocol.SNProtocol;

public abstract class UARTSerialHandler extends PhysicalHandler {

	private List<SNProtocol.Layer> upperLayers = Collections.singletonList(SNProtocol.Layer.FRAME);
	private String commParameters = "";

	@Override
	public AdapterType getAdapterType() {
		return AdapterType.UART;
	}

	@Override
	public String getCommunicationParameters() {
		return this.commParameters;
	}

	public int connect(SerialDriverSettings settings) {
		serialError = false;
		// Must run before the flag check below, because setIdentifiers loads the custom-protocol
		// and stream-attach flags.
		setIdentifiers(settings.port, settings.preset);
		if(isCustomProtocolEnabled() || isAttachStreamProtocolEnabled()) {
			// Once switched to CUSTOM, the filter stays CUSTOM for this instance, because nothing
			// here sets it back to FRAME.
			upperLayers = Collections.singletonList(Layer.CUSTOM);
		}
		this.lineBreak = settings.lineBreak.getValue();
		byteLineBreak = lineBreak.getBytes();
		setDumpData(preferencesHandler.getDumpDataMode(settings.preset));
		// e.g. "COM3, 115200 Baud, 8 Data bits, 1 Stop bits, Parity None, Flow control None".
		commParameters = settings.port + ", " + settings.baudRate.toString() + " Baud, " + settings.dataBits.toString() +
				" Data bits, " + settings.stopBits.toString() + " Stop bits, Parity " + settings.parity.toString() + ", Flow control " + settings.flowControl.toString();
		preferencesHandler.getBoolean(this.getPreset(), "force_polling_mode", false);
		int result = open(settings);
		// Only a positive result counts as connected; zero or a negative result is returned
		// without notifying listeners.
		if(result > 0) {
			notifyConnect(this);
		}
		return result;
	}

	protected abstract int open(SerialDriverSettings settings);

	@Override
	protected abstract void write(byte[] data, int length);

	@Override
	protected abstract int close();

	@Override
	protected List<Layer> getUpperLayerFilter() {
		return upperLayers;
	}

}
