/*
 * Holds one process-wide scheduled thread pool with eight core threads, built once with the enum
 * constant and handed out through the static getter.
 */
package org.melnolin.apps.android.iot.service;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public enum DefaultScheduledExecutor {
    INSTANCE;
    private ScheduledThreadPoolExecutor poolExecutor;

    DefaultScheduledExecutor() {
        this.poolExecutor = new ScheduledThreadPoolExecutor(8, runnable -> {
            Thread executorThread = new Thread(runnable);
            // Daemon threads keep pending scheduled tasks from holding the JVM open at exit.
            executorThread.setDaemon(true);
            return executorThread;
        });
    }

    public static ScheduledThreadPoolExecutor getExecutor() {
        return INSTANCE.poolExecutor;
    }

}
