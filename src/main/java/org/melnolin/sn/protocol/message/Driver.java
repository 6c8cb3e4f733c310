/*
 * Contract a message handler reads from its driver: timing values, auto refresh, per-message flag
 * filters, and callbacks for handled or discarded messages.
 */
package org.melnolin.sn.protocol.message;

/**
 * The driver interface.
 */
public interface Driver {
    int getTimeoutInterval();

    int getResponsiveness();

    int getRoundtripInterval();

    boolean getAutoRefresh();

    MessageFlags getMessageFilter(int messageNum);

    void discardCallback(int messageNumber, Device device);

    void messageCallback(int messageNumber, Device device);

    void notifyRelaxStatus(int messageNumber, int responsiveness);
}
