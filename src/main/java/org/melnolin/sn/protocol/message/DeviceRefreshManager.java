package org.melnolin.sn.protocol.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * DeviceRefreshManager provides auto refresh functionality.
 */
public class DeviceRefreshManager {
    private static final Logger logger = LogManager.getLogger(DeviceRefreshManager.class);

    private Device device;
    /**
     * Static, so the interval is shared by every manager and a change applies to all running
     * refreshes.
     */
    private static int interval = 1000;
    private boolean autoRefresh = false;
    private final List<Integer> queryMessages = new CopyOnWriteArrayList<>();
    private final Map<DeviceRefreshListener, List<Integer>> listeners = new ConcurrentHashMap<>();
    private final Map<Integer, Message> pendingArgs = new ConcurrentHashMap<>();
    private ScheduledFuture<?> scheduledFuture = null;

    DeviceRefreshManager(Device device) {
        this.device = device;
    }

    /**
     * Convenience method.
     *
     * @return Auto refresh running status.
     */
    public boolean isAutoRefreshRunning() {
        return autoRefresh;
    }

    /**
     * Enables Auto Refresh. This will overwrite the filter of the given listener.
     *
     * @param variables all variables that should be refreshed.
     * @param listener  the parameter listener
     * @return {@code true} if auto refresh has been started.
     */
    public boolean startAutoRefresh(List<Variable> variables, DeviceRefreshListener listener) {
        // Auto refresh starts only once the device has finished loading; before that nothing is
        // scheduled and false is returned.
        if (device.isFinishedLoading()) {
            setVariableFilter(variables, listener);
            scheduleAutoRefresh();
            notifyListeners();
            return autoRefresh;
        }
        return false;
    }

    /**
     * Disables auto refresh.
     */
    public void stopAutoRefresh() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
            logger.trace("Stopped Auto Refresh");
        }
        autoRefresh = false;
        notifyListeners();
    }

    /**
     * Register a pending message that could not be fully processed during initial parsing.
     *
     * @param msg pending message
     */
    public void addPendingArgs(Message msg) {
        // The first pending message for a number is kept. Later ones are ignored until it is
        // consumed in refreshOutdatedMessages.
        if (!pendingArgs.containsKey(msg.getNumber())) {
            pendingArgs.put(msg.getNumber(), msg);
        }
    }

    /**
     * Calculates all {@link Message message numbers} for given parameters.
     *
     * @param variables parameters
     * @return List with Integers of type {@link Integer}
     */
    public List<Integer> calculateMessages(List<Variable> variables) {
        List<Integer> messages = new ArrayList<>();
        for (Variable v : variables) {
            if (v.getType() == Variable.Type.PARAMETER) {
                Integer msgNumber = device.getMessageNum(v);
                // Several variables can share one message, so each number is added only once.
                if (!messages.contains(msgNumber)) {
                    messages.add(msgNumber);
                }
            }
        }
        return messages;
    }

    /**
     * Update query message numbers for current listener configuration.
     */
    public void updateQueryMessages() {
        // Rebuilt as the union of all listeners' message numbers, with no duplicates.
        queryMessages.clear();
        for (List<Integer> values : listeners.values()) {
            for (Integer value : values) {
                if (!queryMessages.contains(value)) {
                    queryMessages.add(value);
                }
            }
        }
        logger.trace("Setting variable filter: " + queryMessages.size());
    }

    /**
     * Sets the refresh filter of the given listener to the messages of the given variables.
     *
     * @param variables update variables
     * @param listener  the parameter listener
     */
    public void setVariableFilter(List<Variable> variables, DeviceRefreshListener listener) {
        listeners.put(listener, calculateMessages(variables));
        updateQueryMessages();
    }

    /**
     * @param properties search properties for getVariableList
     * @return variables
     */
    public List<Variable> calculateVariableFilter(Properties properties) {
        List<Variable> list = new ArrayList<>();
        try {
            java.util.List<Variable[]> vars = device.getVariableList(properties, false);
            if (!vars.isEmpty()) {
                // Only the first variable array of the result is used.
                list.addAll(Arrays.asList(vars.get(0)));
            }
        } catch (IllegalStateException e) {
            logger.warn("Device not fully initialized");
        }
        return list;
    }

    /**
     * Sets specific auto refresh interval.
     *
     * @param intervalMs interval in milliseconds
     */
    public void setRefreshInterval(int intervalMs) {
        interval = intervalMs;
        notifyListeners();
    }

    /**
     * @return auto refresh interval in milliseconds
     */
    public int getRefreshInterval() {
        return interval;
    }

    public void addRefreshListener(DeviceRefreshListener listener, List<Variable> variables) {
        // An already registered listener keeps its filter; setVariableFilter replaces it.
        if (!listeners.containsKey(listener)) {
            listeners.put(listener, calculateMessages(variables));
            updateQueryMessages();
        }
    }

    public void removeRefreshListener(DeviceRefreshListener listener) {
        if (listeners.containsKey(listener)) {
            listeners.remove(listener);
        }
        // Runs even when the listener was not registered.
        updateQueryMessages();

        // If no listeners, disable auto refresh
        if (listeners.size() == 0 && autoRefresh) {
            // Stops only a running refresh, so removing the last listener does not notify twice.
            stopAutoRefresh();
        }
    }

    /**
     * Unlike removeRefreshListener, this leaves a running auto refresh scheduled.
     */
    public void removeAllRefreshListeners() {
        listeners.clear();
        updateQueryMessages();
    }

    /**
     * Method to check whether messages are possibly updated since the last refresh.
     * @param onlyUpdatedSinceLast mode
     */
    public void refreshOutdatedMessages(boolean onlyUpdatedSinceLast) {
        // Works on the full variable filter, not on the listeners' filters. Message 0 supplies the
        // reference timestamp.
        List<Integer> msgNumbers = calculateMessages(calculateVariableFilter(DeviceAccess.getFullFilters()));
        Message baseMsg = device.get(0, null);
        if (baseMsg != null) {
            long lastGet = baseMsg.getLastUpdated();
            for (int number : msgNumbers) {
                // Do NOT query special messages, only config values
                if (number != 0) {
                    Message msg = device.get(number, null);
                    // A message is queried when it exists with null or non-empty args. Otherwise
                    // it is queried when no query is pending and either all messages are wanted or
                    // it is missing or older than message 0.
                    if ((msg != null && (msg.getArgs() == null || msg.getArgs().length > 0))
                            || ((!onlyUpdatedSinceLast || msg == null || lastGet > msg.getLastUpdated()) && device.getQuery(number, false) == null)) {
                        // A stored pending message is put ahead of its query and removed from the
                        // map, so it is sent only once.
                        if (pendingArgs.containsKey(number)) {
                            device.put(pendingArgs.get(number), null);
                            pendingArgs.remove(number);
                        }
                        device.put(new Message(number, null, null, MessageFlags.MID_QUERY_ARG), null);
                    }
                }
            }
        }
    }

    /**
     * Single-shot refresh of all queried messages of the {@link Device}.
     */
    public void refreshOnce() {
        for (int num : queryMessages) {
            // Do NOT query special messages, only config values
            if (num != 0) {
                device.put(new Message(num, null, null, MessageFlags.MID_QUERY_ARG), null);
            }
        }
    }

    private void notifyListeners() {
        DeviceRefreshManager manager = this;
        // Listeners run on the shared executor, not on the caller's thread. They read autoRefresh
        // and interval when the task runs, not when it was scheduled.
        DefaultScheduledExecutor.getExecutor().schedule(() -> {
            for (DeviceRefreshListener listener : manager.listeners.keySet()) {
                listener.refreshSettingsUpdated(manager.autoRefresh, interval);
            }
        }, 0L, TimeUnit.MILLISECONDS);
    }

    private void scheduleAutoRefresh() {
        if (autoRefresh) {
            // The old task is cancelled before a new one is scheduled, so a restart never leaves
            // two tasks running.
            stopAutoRefresh();
        }

        // Use default thread pool executor
        ScheduledThreadPoolExecutor sched = DefaultScheduledExecutor.getExecutor();
        // The task polls every 50 ms, or every interval ms when the interval is shorter, and each
        // tick queries only messages older than the interval. With interval 1000, ticks run every
        // 50 ms and a message is queried once it is over 1000 ms old. An interval of zero or less
        // makes scheduleAtFixedRate throw.
        scheduledFuture = sched.scheduleAtFixedRate(this::checkMessageUpdates, 50L, interval < 50 ? interval : 50L, TimeUnit
                .MILLISECONDS);
        autoRefresh = true;
        logger.trace("Started Auto Refresh at " + interval + " ms");
    }

    private void checkMessageUpdates() {
        if (autoRefresh) {
            long now = System.currentTimeMillis();
            for (int num : queryMessages) {
                // Do NOT query special messages, only config values
                if (num != 0) {
                    Message msg = device.get(num, null);
                    // A missing message is skipped: an answer to its query never updates it.
                    if (msg != null && now - msg.getLastUpdated() > interval) {
                        // Messages with a query already in flight are skipped, so the 50 ms ticks
                        // do not stack duplicate queries.
                        if (device.getQuery(num, false) == null) {
                            device.put(new Message(num, null, null, MessageFlags.MID_QUERY_ARG), null);
                        }
                    }
                }
            }
        }
    }
}
