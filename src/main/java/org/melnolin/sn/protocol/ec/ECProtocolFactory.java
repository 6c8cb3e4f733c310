/*
 * Maps a numeric protocol ID and a set of allowed layers to an EC protocol handler, answering only
 * two fixed IDs, each tied to one layer. Both methods test the same ID and layer pairs, so an ID
 * is reported valid exactly when an instance would be created.
 */
package org.melnolin.sn.protocol.ec;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.melnolin.sn.protocol.ProtocolFactory;
import org.melnolin.sn.protocol.SNProtocol;

public class ECProtocolFactory implements ProtocolFactory
{

    @Override
    public @Nullable SNProtocol createProtocolInstance (int protocolID, @Nonnull Collection<SNProtocol.Layer> filter)
    {
        Objects.requireNonNull(filter,"filter must not be null");
        // The custom-layer ID yields the EC protocol handler and the message-layer ID the message
        // handler; a known ID whose layer is missing from the filter falls through to null.
        if (protocolID == 0xECECEC && filter.contains(SNProtocol.Layer.CUSTOM))
        {
            return ECProtocol.getECProtocolHandler(protocolID,"",null);
        }
        else if (protocolID == 0xECEC11 && filter.contains(SNProtocol.Layer.MESSAGE))
        {
            return ECMessageHandler.getInstance(protocolID,"",null);
        }
        return null;
    }

    @Override
    public boolean isValidProtocolID (int protocolID, @Nonnull Collection<SNProtocol.Layer> filter)
    {
        Objects.requireNonNull(filter,"filter must not be null");
        return (protocolID == 0xECECEC && filter.contains(SNProtocol.Layer.CUSTOM)) || (protocolID == 0xECEC11 && filter.contains(SNProtocol.Layer.MESSAGE));
    }
}
