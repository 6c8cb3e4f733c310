package org.melnolin.utilities.threads;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The default scheduled executor.
 * <br>
 * <br>
 * The default scheduled executor uses daemon threads and will not prevent
 * shutdown of the application. Therefore the executor needs not be explicitly
 * shut down globally.
 */
public enum DefaultScheduledExecutor {
    INSTANCE;
    
    private ScheduledThreadPoolExecutor poolExecutor;
    
    private DefaultScheduledExecutor() {
        // Ten core threads, all daemons, so pending tasks never keep the JVM alive.
        poolExecutor = new ScheduledThreadPoolExecutor(10, (r)-> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });

        // Cancelled tasks leave the queue at once instead of staying until their delay expires, so
        // many cancelled long-delay tasks don't pile up.
        poolExecutor.setRemoveOnCancelPolicy(true);
    }
    
    public static ScheduledThreadPoolExecutor getExecutor() {
        return INSTANCE.poolExecutor;
    }
}
