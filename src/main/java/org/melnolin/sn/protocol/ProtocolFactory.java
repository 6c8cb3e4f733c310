package org.melnolin.sn.protocol;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the layer for a protocol ID, limited to the allowed layers. Returns null for an unknown
 * ID.
 */
public interface ProtocolFactory
{

	@Nullable
	SNProtocol createProtocolInstance(int protocolID, @Nonnull Collection<SNProtocol.Layer> allowedLayers);

	boolean isValidProtocolID(int protocolID, @Nonnull Collection<SNProtocol.Layer> allowedLayers);

}
