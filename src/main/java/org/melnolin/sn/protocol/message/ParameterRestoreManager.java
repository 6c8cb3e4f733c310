/*
 * Holds the automatic parameter restore settings in a lazily created singleton and resends a
 * device's recorded parameter values. scheduleSettingsRestore queues performSettingsRestore on the
 * shared scheduled executor. That run walks the device's variable tree for read-write parameters,
 * fetches one stored record per message number up to the given time, and builds one query per
 * message. processRestoreQueries then lays the recorded bytes over the device's current arguments
 * and sends each query. The enabled flag and the delay are written to the shared ConfigHandler
 * whenever they are set.
 */
package org.melnolin.sn.protocol.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.record.MessageRecord;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.io.record.RecordParameters;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.InterpreterParameterVars;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class ParameterRestoreManager {

    public static final String AUTO_RESTORE_KEY = "auto_restore";
    public static final String AUTO_RESTORE_DELAY_KEY = "auto_restore_delay";
    private static final Logger logger = LogManager.getLogger(ParameterRestoreManager.class);

    /**
     * Created on the first getInstance call; the synchronized method keeps two threads from each
     * creating one.
     */
    private static ParameterRestoreManager instance;

    /**
     * Both defaults also serve as fallbacks in initSettingsRestore when the config has no value
     * yet; the delay is in seconds.
     */
    private boolean restoreEnabled = false;
    private int restoreDelay = 1;

    private ParameterRestoreManager() {
    }

    public static synchronized ParameterRestoreManager getInstance() {
        if (instance == null)
            instance = new ParameterRestoreManager();

        return instance;
    }

    /**
     * Reads both settings with the current fields as defaults and passes them through
     * setSettingsAutoRestore, which writes them back, so absent keys are stored after the first
     * call; the writes go to ConfigHandler.getInstance(), not to ch.
     */
    public void initSettingsRestore(ConfigHandler ch) {
        setSettingsAutoRestore(ch.getMiscBooleanValue(AUTO_RESTORE_KEY, restoreEnabled), ch.getMiscIntegerValue(AUTO_RESTORE_DELAY_KEY, restoreDelay));
    }

    public void setSettingsAutoRestore(boolean enabled, int delay) {
        this.restoreEnabled = enabled;
        this.restoreDelay = delay;

        logger.info("Automatic parameter restore is {}", restoreEnabled ? "enabled" : "disabled");

        if (restoreEnabled)
            logger.debug("Automatic parameter restore delay set to {} s", restoreDelay);

        ConfigHandler.getInstance().setMiscBooleanValue(AUTO_RESTORE_KEY, restoreEnabled);
        ConfigHandler.getInstance().setMiscIntegerValue(AUTO_RESTORE_DELAY_KEY, restoreDelay);
    }

    public boolean isSettingsAutoRestoreEnabled() {
        return restoreEnabled;
    }

    public int getSettingsRestoreDelay() {
        return restoreDelay;
    }

    /**
     * Schedules a parameter restore when automatic restore is enabled
     * and the device's physical adapter is auto connected.
     *
     * @param device
     * @param protocolManager
     */
    void performRestoreCheck(Device device, SNProtocolManager protocolManager) {
        if (!restoreEnabled)
            return;

        logger.debug("Restore check for device {}", device.getLabel());

        SNPhysicalProtocol p = protocolManager.getPhysicalAdapter(device);

        // Devices without a physical adapter, or whose adapter is not auto connected, get no
        // restore.
        if (p != null && p.isAutoConnected())
            device.scheduleParameterRestore(true);
    }

    public void scheduleSettingsRestore(Device device, DeviceCallable parameterRestoreCallable, long to,
                                        boolean useRestoreDelay) {
        logger.debug("Schedule Settings Restore for device {} : {}", device.getLabel(), to);
        ScheduledThreadPoolExecutor executor = DefaultScheduledExecutor.getExecutor();
        // With useRestoreDelay the run waits restoreDelay seconds, read at scheduling time;
        // otherwise it starts at once. The value of to is passed on unchanged as the upper time
        // bound for the record lookup.
        executor.schedule(() -> performSettingsRestore(device, parameterRestoreCallable, to),
                useRestoreDelay ? restoreDelay : 0L, TimeUnit.SECONDS);
    }

    private void performSettingsRestore(Device device, DeviceCallable callable, long to) {
        logger.debug("Perform Settings Restore for device {} : {}", device.getLabel(), to);
        MessageStore messageStore = device.getMessageStore();
        String deviceKey = device.getLabel();
        // A missing store, a store that is not recording, or a device without a label ends the run
        // quietly, since records are looked up by label.
        if (messageStore == null || !messageStore.isRecording() || deviceKey == null)
            return;

        SNTreeNode variableNode = device.getVariableTree(null, DeviceAccess.getAdvancedFilters());
        if (variableNode == null)
            return;

        ArrayList<Variable> variables = new ArrayList<>();
        traverseValue(variableNode, variables);

        // Queries are keyed by message number, so variables that share one message produce a
        // single send.
        Map<Integer, Message> restoreQueries = getRestoreMessageArgs(deviceKey, variables, callable, messageStore, to);
        processRestoreQueries(restoreQueries, device, callable);

    }

    private static void processRestoreQueries(Map<Integer, Message> restoreQueries, Device device,
                                              DeviceCallable parameterRestoreCallable) {
        // Send queries
        for (Map.Entry<Integer, Message> queryEntry : restoreQueries.entrySet()) {
            int msgNo = queryEntry.getKey();
            Message query = queryEntry.getValue();

            // The device's current arguments form the base, so bytes outside every argument mask
            // keep their present value. For example, with 8 current bytes and one mask at idx 2
            // with len 2, only bytes 2 and 3 come from the record. knownArgs must reach idx + len
            // for every mask, or arraycopy throws.
            byte[] allArgs = parameterRestoreCallable.getArguments(msgNo, true, false);
            byte[] knownArgs = query.getArgs();

            byte[] args = new byte[allArgs.length];
            System.arraycopy(allArgs, 0, args, 0, allArgs.length);

            for (Message.ArgumentMask argMask : query.getArgumentMasks()) {
                System.arraycopy(knownArgs, argMask.idx, args, argMask.idx, argMask.len);
            }

            query.setArgs(args, System.currentTimeMillis());

            logger.debug("sending restore message {}", msgNo);

            device.sendMessage(query);
        }
    }

    private static Map<Integer, Message> getRestoreMessageArgs(String deviceKey,
                                                               List<Variable> variables,
                                                               DeviceCallable callable,
                                                               MessageStore messageStore,
                                                               long to) {
        Map<Integer, Message> restoreMessages = new HashMap<>();
        RecordParameters recordParameters = new RecordParameters();
        recordParameters.to = to;
        // Setting limit 1 together with to asks the store for at most one record per message
        // number, bounded by that time.
        recordParameters.limit = 1;

        for (Variable variable : variables) {
            InterpreterParameterVars ipv = callable.getInterpreterVars(variable.getName(), null, false);
            // Variables with cross references, no argument bytes or message number 0 are skipped,
            // and so are messages with no stored record.
            if (ipv == null || ipv.parameter_crossref_count != 0 || ipv.arg_length <= 0)
                continue;
            int msgNo = ipv.msgno;
            if (msgNo == 0)
                continue;

            MessageRecord messageRecords[] = messageStore.getRecords(deviceKey, msgNo, recordParameters);
            if (messageRecords == null || messageRecords.length <= 0)
                continue;

            Message message;
            byte[] args = messageRecords[0].getArgs();

            // The first variable seen for a message fixes the message's args from its record;
            // later variables of the same message only add their byte range.
            if (restoreMessages.containsKey(msgNo)) {
                message = restoreMessages.get(msgNo);
            } else {
                message = new Message(msgNo, null, args, MessageFlags.MID_QUERY_ARG);
                restoreMessages.put(msgNo, message);
            }

            message.addFeedbackRequest(ipv.arg_index, ipv.arg_length);
        }

        return restoreMessages;
    }

    /**
     * Depth-first walk that recurses into STRUCTURE nodes and collects only PARAMETER variables
     * with READ_WRITE access; other types and a null node add nothing.
     */
    private static void traverseValue(SNTreeNode treeNode, List<Variable> variables) {
        if (treeNode == null) return;

        Variable variable = treeNode.getUserObject();

        switch (variable.getType()) {
            case STRUCTURE:
                for (int i = 0; i < treeNode.getChildCount(); i++) {
                    traverseValue(treeNode.getChildAt(i), variables);
                }

                break;
            case PARAMETER:
                if (variable.getAccess() == Variable.Access.READ_WRITE)
                    variables.add(variable);

                break;
            default:
                break;
        }
    }
}
