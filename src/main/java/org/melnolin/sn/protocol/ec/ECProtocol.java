/*
 * Base for EC protocol layers, holding the discard and pending counters the concrete layer
 * updates. getECProtocolHandler builds an ECLegacyProtocol for EC_ID and returns null for any
 * other id. The layer reports itself as custom and accepts every protocol id.
 */
package org.melnolin.sn.protocol.ec;

import javax.annotation.Nullable;

import org.melnolin.sn.protocol.SNProtocol;

public abstract class ECProtocol extends SNProtocol {
    public static final int EC_ID = 0xECECEC;

    /**
     * Above 0, discardCount pauses frame parsing in ECLegacyProtocol; pendingCount counts requests
     * queued but not yet sent.
     */
    protected int discardCount = 0;
    protected int pendingCount = 0;

    @Nullable
    public static ECProtocol getECProtocolHandler(int id, @Nullable String identifier, @Nullable String preset) {
        if (id == EC_ID) {
            ECProtocol ecProtocol = new ECLegacyProtocol();
            ecProtocol.setIdentifiers(identifier, preset);

            return ecProtocol;
        }

        return null;
    }

    public int getDiscardCount() {
        return discardCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    @Override
    public Layer getLayer() {
        return Layer.CUSTOM;
    }

    @Override
    public String toString() {
        return getIdentifier() + ".ec";
    }

    @Override
    public String getProtocolLayerName() {
        return "EC Protocol";
    }

    @Override
    public boolean isValidProtocolID(int id) {
        return true;
    }
}
