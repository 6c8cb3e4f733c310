package org.melnolin.sn.protocol.phy;

/**
 * Receives connection lifecycle events; every callback is given the physical protocol that raised
 * it.
 */
public interface PhysicalProtocolListener {

    /**
     * Callback used by server to notify physical connection was established
     *
     * @param p Physical protocol object which initiated the callback
     */
    void onConnect(SNPhysicalProtocol p);

    /**
     * Callback used by server to notify physical connection was closed
     *
     * @param p Physical protocol object which initiated the callback
     */
    void onDisconnect(SNPhysicalProtocol p);

    /**
     * Callback used by server to notify physical connection is starting disconnection
     *
     * @param p Physical protocol object
     */
    void onStartDisconnect(SNPhysicalProtocol p);
}
