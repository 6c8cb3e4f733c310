/*
 * Declares what a physical link offers its users: connection status, raw byte writes, the last
 * transmit time and disconnect on error.
 */
package org.melnolin.apps.android.iot.service;

public interface PhysicalCallable {

    public boolean isConnected ();

    public void write (byte [] data);

    long getLastTxTimestamp();

    int disconnectOnError ();
}
