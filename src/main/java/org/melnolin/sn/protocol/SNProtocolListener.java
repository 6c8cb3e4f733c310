package org.melnolin.sn.protocol;

/**
 * Notified on the shared executor when two layers are bound or released. channel is always 0.
 */
public interface SNProtocolListener
{

	void onBind(SNProtocol lowerLayer, SNProtocol upperLayer, int channel);

	void onRelease(SNProtocol lowerLayer, SNProtocol upperLayer, int channel);

}
