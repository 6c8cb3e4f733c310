/*
 * Maps numeric protocol IDs to handler classes, but only when the handler's layer is in the
 * allowed set. Unmatched IDs go to an optional custom factory. isValidProtocolID applies the same
 * table, so the two methods must be changed together.
 */
package org.melnolin.sn.protocol;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.melnolin.sn.protocol.SNProtocol.Layer;
import org.melnolin.sn.protocol.frame.CompactFrameHandler;
import org.melnolin.sn.protocol.frame.ShortFrameHandler;
import org.melnolin.sn.protocol.message.CompactMessageHandler;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.sn.protocol.transport.LongTransportHandler;
import org.melnolin.sn.protocol.transport.ShortTransportHandler;

/**
 * Enum singleton; customFactory is shared state on the one instance and is replaced by each
 * registration.
 */
public enum SNProtocolFactory implements ProtocolFactory {
    INSTANCE;

    public static SNProtocolFactory getInstance() {
        return INSTANCE;
    }

    @Nullable
    private ProtocolFactory customFactory;

    public void registerCustomProtocolFactory(ProtocolFactory customFactory) {
        this.customFactory = customFactory;
    }

    @Nullable
    @Override
    public SNProtocol createProtocolInstance(int protocolID, @Nonnull Collection<Layer> allowedLayers) {

        // 129–191 (128 excluded) gives a compact frame and 192–255 a short frame; 126 short
        // transport, 125 long transport, 127 compact message, and 1–15 a stream carrying that ID.
        // An ID 130 with FRAME not allowed falls through to the custom factory.
        if (protocolID > 128 && protocolID <= 191 && allowedLayers.contains(Layer.FRAME)) {
            return new CompactFrameHandler();
        } else if (protocolID >= 192 && protocolID <= 255 && allowedLayers.contains(Layer.FRAME)) {
            return new ShortFrameHandler();
        } else if (protocolID == 126 && allowedLayers.contains(Layer.TRANSPORT)) {
            return new ShortTransportHandler();
        } else if (protocolID == 125 && allowedLayers.contains(Layer.TRANSPORT)) {
            return new LongTransportHandler();
        } else if (protocolID == 127 && allowedLayers.contains(Layer.MESSAGE)) {
            return new CompactMessageHandler();
        } else if (protocolID >= 1 && protocolID <= 15 && allowedLayers.contains(Layer.CUSTOM)) {
            return new SNStreamProtocol(protocolID);
        }

        // The built-in table takes precedence; the custom factory sees only IDs it did not match.
        if (customFactory != null) {
            return customFactory.createProtocolInstance(protocolID, allowedLayers);
        }

        return null;
    }

    @Override
    public boolean isValidProtocolID(int protocolID, @Nonnull Collection<Layer> allowedLayers) {

        // Same conditions as createProtocolInstance, so validity and creation agree.
        if (protocolID > 128 && protocolID <= 191 && allowedLayers.contains(Layer.FRAME)) {
            return true;
        } else if (protocolID >= 192 && protocolID <= 255 && allowedLayers.contains(Layer.FRAME)) {
            return true;
        } else if (protocolID == 126 && allowedLayers.contains(Layer.TRANSPORT)) {
            return true;
        } else if (protocolID == 125 && allowedLayers.contains(Layer.TRANSPORT)) {
            return true;
        } else if (protocolID == 127 && allowedLayers.contains(Layer.MESSAGE)) {
            return true;
        } else if (protocolID >= 1 && protocolID <= 15 && allowedLayers.contains(Layer.CUSTOM)) {
            return true;
        }

        if (customFactory != null) {
            return customFactory.isValidProtocolID(protocolID, allowedLayers);
        }
        return false;
    }

}
