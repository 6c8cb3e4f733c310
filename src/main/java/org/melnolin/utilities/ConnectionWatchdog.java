package org.melnolin.utilities;

import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;

public class ConnectionWatchdog extends Thread {

    boolean verbose = true;
    
    Thread watched;

    long timeout;

    SNPhysicalProtocol phy;

    public ConnectionWatchdog(final ThreadGroup group, final Thread watched, final long timeout,
            final SNPhysicalProtocol phy, final boolean verbose) {
        super(group, "Watching " + watched);
        this.watched = watched;
        this.timeout = timeout;
        this.phy = phy;
        this.verbose = verbose;
        // Daemon, so a waiting watchdog does not keep the JVM running.
        setDaemon(true);
    }

    public ConnectionWatchdog(final Thread watched, final long timeout, final SNPhysicalProtocol phy, final boolean verbose) {

        this(null, watched, timeout, phy, verbose);
    }

    public static void startWatchdog(final Thread watched, final int timeout, final SNPhysicalProtocol phy, final boolean verbose) {

        ConnectionWatchdog watchdog = new ConnectionWatchdog(watched, timeout, phy, verbose);
        watchdog.start();
    }

    /**
     * Stops the guarded Thread if it is still alive and issues the
     * killed() callback, unless warn() returns false.
     */
    public void trigger() {
        if (warn()) {
            if (watched.isAlive()) {
                watched.stop();
            }
            // killed() runs even when the watched thread had already ended on its own.
            killed();
        }
    }

    /**
     * Called from the outside to stop the <code>watchdog</code>.
     */
    public void cease() {
        interrupt();
    }

    /**
     * Waits until the timeout elapses or the guarded Thread ends, then
     * triggers if the adapter is not connected.
     */
    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        try {
            // The 2 s grace period counts against the timeout, since startTime is taken before it.
            sleep(2000); // Wait until connection is made
        } catch (InterruptedException x) {
            // An interrupt from cease() ends the watchdog without checking the connection or
            // triggering.
            Thread.currentThread().interrupt();  // Restore the interrupted status
            return;
        }

        // Polls once a second, so the check can come up to about a second after the timeout or
        // after the watched thread ends.
        while (System.currentTimeMillis() - startTime < timeout && watched.isAlive()) {
            try {
                sleep(1000);
            } catch (InterruptedException x) {
                Thread.currentThread().interrupt();  // Restore the interrupted status
                return;
            }
        }
        // Triggers only while the adapter is still unconnected, whether the loop ended by timeout
        // or because the watched thread finished.
        if (!phy.isConnected()) {
            trigger();
        }
    }

    /**
     * called if the watchdog had to stop the guarded thread.
     */
    protected void killed() {
        // verbose only silences this report, and trigger still stops the thread.
        if (verbose)
            Notification.report("Connection Utility", Severity.WARNING, "Adapter " + phy + " unable to connect.");
    }

    /**
     * Override this method to disable killing the guarded task or force it
     * return false.
     *
     * @return a boolean value meaning that guarded Thread should be killed if
     * necessary. The default implementation of the method returns <code>true</code>
     */
    protected boolean warn() {
        return true;
    }

}
