package org.melnolin.sn.io.record;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.NumUtil;

/**
 * Base for record stores. Auto-recording, default store, record cap and sync interval are static
 * and shared by all instances; only the recording flag belongs to each instance.
 */
public abstract class MessageStore {
    
    public static final String RECORDS_API_REQUEST_LIMIT = "records_api_request_limit";
    public static final String RECORDS_ENABLED = "records_enabled";
    public static final String RECORDS_SYNC_INTERVAL = "records_sync_interval";
    /**
     * Default cap, reported as max_samples_in_request in the status JSON.
     */
    private static final int MAXIMUM_RECORD_COUNT = 10000;
    private static final int DEFAULT_SYNC_INTERVAL = 600;
    private static boolean autoRecording = false;
    private static MessageStore defaultStore = null;
    private static int maximumRecordCount = MAXIMUM_RECORD_COUNT;
    private static int syncInterval = DEFAULT_SYNC_INTERVAL;
    
    private boolean recording = false;

    /**
     * Sets the flag and the default store together; passing null clears the default store.
     */
    public static void setAutoRecording(boolean autoRecording, MessageStore store) {
        MessageStore.autoRecording = autoRecording;
        MessageStore.defaultStore = store;
    }

    public static boolean isAutoRecording() {
        return autoRecording;
    }

    public static MessageStore getDefaultMessageStore() {
        return defaultStore;
    }

    public static int getMaxRecordCount() {
        return maximumRecordCount;
    }


    public static void setMaxRecordCount(int count) {
        MessageStore.maximumRecordCount = count;
    }

    /**Interval period for synchronizing recorded messages with persistent storage.*/
    public static int getSyncInterval() {
        return syncInterval;
    }
    
    /**Sets interval period for synchronizing recorded messages with persistent storage.*/
    public static void setSyncInterval(int interval) {
        syncInterval = interval;
    }

    public abstract void putMessage(String deviceName, Message message);

    public abstract void putMessage(Device device, Message message);

    /**
     * @param deviceName device symbol
     * @param tag tag of interest
     * @param params record parameters which combine allowed operations and value limits
     * @return array of returned records
     */
    public abstract MessageRecord[] getRecords(String deviceName, int tag, RecordParameters params);

    public abstract MessageRecord[] getLatestRecords(String deviceName, int tag, int nRecords, boolean reverse);

    /**
     * Returns records for specific variable path.
     *
     * @param deviceName device symbol
     * @param path Path of variable of interest.
     * @param params record parameters which combine allowed operations and value limits
     * @param properties extra properties
     * @return array of records
     */
    public abstract VariableRecord[] getVariableRecords(String deviceName, String path, RecordParameters params, Properties properties);

    /**
     * Returns records for specific variable paths.
     *
     * @param deviceName device symbol
     * @param paths Path of variables of interest.
     * @param params record parameters which combine allowed operations and value limits
     * @param properties extra properties
     * @return map of variable paths with corresponding records
     */
    public abstract Map<String, VariableRecord[]> getVariableRecords(String deviceName, List<String> paths, RecordParameters params, Properties properties);

    /**
     * @param deviceName device symbol
     * @param paths List of paths of variables of interest.
     * @param params record parameters which combine allowed operations and value limits
     * @param properties extra properties
     * @return Combined records of requested variables
     */
    public abstract VariableRecord[] getCombinedVariableRecords(String deviceName, List<String> paths, RecordParameters params, Properties properties);
    
    /**
     * @param deviceName device symbol
     * @param properties extra properties
     * @return return device this message store instance is assigned to
     */
    public abstract Device getRecordDevice(String deviceName, Properties properties);

    public abstract String[] getDeviceList();

    public abstract boolean recordsExist(String deviceName);

    /**Check if device has any descriptions defined to describe recorded variables.*/
    public abstract boolean descriptionsExist(String deviceName, String clientId);

    public abstract Map<Integer,byte[]> getDescriptions(String deviceName, String clientId);

    public abstract long getLastUpdated(String deviceName, int messageID);

    public abstract long getLastUpdated(String deviceName, String path);

    public abstract long deleteRecords(String deviceName);

    public abstract long deleteRecords(String deviceName, int msg);

    public abstract long deleteAllRecords();

    public abstract void shutdownDeviceHandler(String deviceName, boolean closeFiles, boolean syncFiles);

    /**Synchronize all device records with persistent storage.*/
    public abstract void syncData();
    
    /**
     * Synchronize specific device records with persistent storage.
     * @param deviceName Device name, may be null
     * **/
    public abstract void syncData(@Nullable String deviceName);
    
    /**Start message and variable recording.*/
    public void startRecording() {
        this.recording = true;
    }

    /**Stop message and variable recording.*/
    public void stopRecording() {
        // The flag is cleared before syncing, so data held in memory is written out after
        // recording stops.
        this.recording = false;
        syncData();
    }

    public boolean isRecording() {
        return this.recording;
    }

    /**
     * Serialize all properties of message handler into json structure.
     * @return Json containing message recorder properties. This is a operation
     * of moment and properties might differ every time function is called.
     */
    public String getMessageStoreStatus() {
        ObjectNode statsNode = new ObjectMapper().createObjectNode();
        statsNode.put("recording", isRecording());
        statsNode.put("sync_interval", MessageStore.getSyncInterval());
        statsNode.put("max_samples_in_request", MessageStore.getMaxRecordCount());
        statsNode.put("time", NumUtil.formatNumber((double) System.currentTimeMillis() / 1000d, 3, false));
        return statsNode.toString();
    }
    
    /**
     * Only the key "sync" with text "true", in any case, has an effect. It triggers syncData and
     * returns {"result":"OK"}. Any other input returns null. Malformed JSON throws, since
     * Jackson's parse errors are IOExceptions.
     */
    public String handleConfigRequest(String jsonConfig) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode conf = mapper.readValue(jsonConfig, JsonNode.class);
        Iterator<Map.Entry<String, JsonNode>> nodes = conf.fields();
        boolean confirm = false;
        while (nodes.hasNext()) {
            Map.Entry<String, JsonNode> node = nodes.next();
            String key = node.getKey();
            String value = node.getValue().asText();
            if (key.equals("sync") && Boolean.parseBoolean(value)) {
                syncData();
                confirm = true;
            }
        }
        if (confirm){
            ObjectNode ok = mapper.createObjectNode();
            ok.put("result", "OK");
            return ok.toString();
        }
        return null;
    }

    protected boolean isValidTimestamp(long timestamp, RecordParameters params) {
        // from is inclusive. A to of 0 or less means no upper bound: with from=100 and to=0, 150
        // is valid.
        return timestamp >= params.from && (params.to <= 0 || timestamp <= params.to);
    }

    /**
     * Expects the input in pairs. Element i is the start record carrying the scale timestamp, i+1
     * is the next record, and each pair yields one output record. A step below 1 returns the input
     * unchanged.
     */
    protected VariableRecord[] processLinearInterpolation(VariableRecord[] nextRecords, int interpolationStep) {
        if (interpolationStep < 1) { //step record request, return original records
            return nextRecords;
        }
        List<VariableRecord> response = new ArrayList();
        for (int i = 0; i < nextRecords.length; i += 2) {
            VariableScaleRecord start = (VariableScaleRecord) nextRecords[i];
            VariableRecord record = start;
            VariableScaleRecord next = (VariableScaleRecord) nextRecords[i + 1];
            long scale = start.getScaleTimestamp();
            if (!start.isValid() || !next.isValid()) {
                // If either record is invalid, the start record itself is returned, moved to the
                // scale timestamp.
                record.setTimestamp(scale);
            } else {
                long sts = start.getTimestamp();
                long ets = next.getTimestamp();
                Variable startValue = start.isValid() ? start.getValue().getUserObject() : null;
                Variable endValue = next.isValid() ? next.getValue().getUserObject() : null;
                // Equal timestamps would divide by zero, so the start record is kept unchanged.
                if (sts != ets) {
                    Variable calculatedValue = calculateValue(scale, sts, startValue, ets, endValue);
                    if (calculatedValue != null) {
                        record = new VariableRecord(start.getParameter(), new SNTreeNode(calculatedValue), scale, start.getCount());
                    }
                }
            }
            if (record.isValid()) {
                record.getValue().getUserObject().setPrecision(0d);
            }
            response.add(record);
        }
        return response.toArray(new VariableRecord[response.size()]);
    }

    protected boolean isSingleAndNumeric(VariableRecord nextRecord) {
        SNTreeNode node = nextRecord.getValue();
        return node.getUserObject().isNumeric();
    }

    protected boolean isInteger(VariableRecord nextRecord) {
        SNTreeNode node = nextRecord.getValue();
        return node.getUserObject().isNumericInteger();
    }

    private Variable calculateValue(long scale, long sts, Variable startValueVar, long ets, Variable endValueVar) {
        Variable calculatedValue = null;
        if (startValueVar != null) {
            if (endValueVar == null) {
                // With no end value, the start value is copied to the scale timestamp.
                calculatedValue = new Variable(startValueVar.getName(), startValueVar.getValue(), startValueVar.getUnit(), scale, Variable.Type.PARAMETER);
            } else {
                double startValue = ((Number) startValueVar.getValue()).doubleValue();
                double endValue = ((Number) endValueVar.getValue()).doubleValue();
                // Linear interpolation, e.g. sts=1000 with 10 and ets=2000 with 20 give 15 at
                // scale 1500. Both values must be Numbers or the cast throws ClassCastException.
                double value = startValue + (scale - sts) * ((endValue - startValue) / ((double) (ets - sts)));
                calculatedValue = new Variable(startValueVar.getName(), value, startValueVar.getUnit(), scale, Variable.Type.PARAMETER);
            }
            // Precision and accuracy always come from the start value.
            calculatedValue.setPrecision(startValueVar.getPrecision());
            calculatedValue.setAccuracy(startValueVar.getAccuracy());
        }
        return calculatedValue;
    }
}
