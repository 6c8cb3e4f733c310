/*
 * Keeps a link alive by writing a one-byte ping on the shared scheduler once a second whenever the
 * PhysicalCallable has sent nothing for at least that long. After five pings with no
 * resetHeartbeatCount call in between, it reports an error and disconnects. A static flag shared
 * by all instances decides whether a start schedules anything.
 */
package org.melnolin.apps.android.iot.service;

import android.util.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class HeartbeatUtil {

    private static final int HEARTBEAT_LIMIT = 5;
    private static final int HEARTBEAT_INTERVAL = 1000;
    private static final byte[] HEARTBEAT_PACKET = new byte[]{0};
    /**
     * Read only when startHeartbeatPingThread runs, so setting it false leaves an already
     * scheduled task running.
     */
    private static boolean heartbeat = true;
    private final PhysicalCallable phy;
    private int heartbeatCount = 0;
    private ScheduledFuture<?> pingFuture;

    public HeartbeatUtil(PhysicalCallable phy) {
        this.phy = phy;
    }

    static void setHeartbeat(boolean heartbeat) {
        Log.i("Heartbeat", "Heartbeat set to: " + heartbeat);
        HeartbeatUtil.heartbeat = heartbeat;
    }

    public void resetHeartbeatCount() {
        this.heartbeatCount = 0;
    }

    public void startHeartbeatPingThread() {
        // Cancelling first keeps repeated starts on one instance from stacking tasks.
        stopHeartbeatPingThread();
        if (heartbeat) {
            HeartbeatUtil me = this;
            // Ping while the link is idle; give up after HEARTBEAT_LIMIT pings without a count reset
            pingFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
                if (me.phy.isConnected()) {
                    // Example: last send at t=0 and a check at t=1000 sends a ping; with the count
                    // already at 5, it disconnects instead.
                    if ((System.currentTimeMillis() - me.phy.getLastTxTimestamp()) >= HEARTBEAT_INTERVAL) {
                        if (me.heartbeatCount >= HEARTBEAT_LIMIT) {
                            Notification.report("Heartbeat", Severity.ERROR, "Hearbeat ping timeout detected, disconnecting adapter and retrying connection");
                            me.phy.disconnectOnError();
                        } else {
                            me.phy.write(HEARTBEAT_PACKET);
                            me.heartbeatCount++;
                        }
                    }
                }
            }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    public void stopHeartbeatPingThread() {
        if (pingFuture != null) {
            // Passing true may interrupt a run already in progress.
            pingFuture.cancel(true);
            pingFuture = null;
        }
    }

}
