/*
 * Stores and queries the recorded message history of one device under a records directory. Each
 * message id gets an append-only binary file of fixed-size records, and a parameters JSON file
 * keeps each id's argument length and description. Incoming update messages are buffered per id in
 * memory, with some identical repeats folded into a count. A scheduled syncData appends the buffer
 * to the files and empties it, and reads combine file and buffer through RecordBuffer. Variable
 * queries borrow a spare Device from a pool, replay each dependent message's records into it in
 * timestamp order, and read variable trees back at each timestamp; init must run after
 * construction, before any method that borrows that device.
 */
package org.melnolin.sn.io.record;

import static org.melnolin.sn.io.record.FileMessageStore.filePrefix;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.DefaultDevice;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

class FileDeviceMessageStore {
  private final static Logger        logger                  = LogManager.getLogger(FileDeviceMessageStore.class);
  private final static String        RECORD_DIR              = "records";
  private final static String        RECORD_FILE             = "msg";
  private final static String        PARAMETERS_FILE         = "parameters.json";
  private static final ObjectReader  deviceParameterStoreReader;
  private static final ObjectWriter  deviceParameterStoreWriter;
  private static final String        LENGTH_NODE             = "length";
  private static final String        DESCRIPTION_NODE        = "description";
  private static final String        MESSAGE_NODE            = "messages";
  /**
   * Owning store, used for timestamp filtering and linear interpolation in variable queries.
   */
  private FileMessageStore           fileMessageStore;
  /**
   * Created by init; getSpareDevice borrows from it and freeSpareDevice returns to it.
   */
  private DevicePool                 devicePool;

  static {
    // Shared reader and writer for DeviceParameterStore; the writer indents the parameters file
    // that saveParameters produces.
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
    deviceParameterStoreReader = mapper.reader(DeviceParameterStore.class);
    deviceParameterStoreWriter = mapper.writerFor(DeviceParameterStore.class).with(SerializationFeature.INDENT_OUTPUT);
  }

  /**
   * Per message id, the records received but not yet appended to that id's record file; syncData
   * empties each list after writing it, so a list holds only what arrived since the last sync.
   */
  private final Map<Integer, List<MessageRecord>> entries                 = new ConcurrentHashMap<>();
  /**
   * Argument byte length per message id. putMessage records only ids present here, and the value
   * plus STATIC_LENGTH gives the record size in the file.
   */
  private final Map<Integer, Integer> lengths                 = new ConcurrentHashMap<>();
  /**
   * Description text per message id, persisted in the parameters file and used to rebuild a device
   * when the live device is not loaded.
   */
  private final Map<Integer, String>  descriptions            = new ConcurrentHashMap<>();
  private final static int                ACCESS_TIMEOUT          = 60 * 1000;               // 60 sec
  /**
   * Fixed part of each file record, added to the argument length by getTotalLength; syncData
   * writes it as timestamp, count and one length byte ahead of the arguments.
   */
  private final static int                STATIC_LENGTH           = 13;
  private final static String             ROOT                    = "root";
  /**
   * Becomes true once parameters have been saved from a fully loaded device, or once putMessage
   * sees a nonzero message number; while it is false, loadLengths and syncData keep trying to save
   * parameters.
   */
  private boolean                         directorySync           = false;
  /**
   * Cleared when putMessageProcessArgs learns a new length, so the next directory sync rewrites
   * the parameters file.
   */
  private boolean                         lengthSync              = true;
  private final ScheduledFuture<?>        syncDataFuture;
  /**
   * Wall-clock millis of the last call that touched it, compared against ACCESS_TIMEOUT by
   * isAccessTimeout.
   */
  private long                            lastAccess              = 0;
  /**
   * Outcome of the last parse of the parameters file, returned by loadLengths.
   */
  private boolean                         validFile               = false;
  /**
   * Number of reads in progress; an unforced syncData postpones itself while this is above zero.
   */
  private final AtomicInteger             pendingRequests         = new AtomicInteger();
  private String                          deviceName;

  /**
   * Checks the shared records directory first, creating it if needed, then the device directory,
   * which is created only when create is true. It then loads the parameters file and schedules
   * syncData at a fixed rate of MessageStore.getSyncInterval() seconds after a one-second delay. A
   * missing directory throws FileNotFoundException and an unreadable or inconsistent parameters
   * file throws SyncFailedException, both before anything is scheduled.
   */
  public FileDeviceMessageStore(FileMessageStore fileMessageStore, String deviceName, boolean create)
          throws FileNotFoundException, SyncFailedException {
    this.fileMessageStore = fileMessageStore;
    this.deviceName = deviceName;
    logger.debug("Creating FileDeviceMessageStore for device: [{}]", this.deviceName);
    lastAccess = System.currentTimeMillis();
    if (!checkDir(filePrefix + RECORD_DIR, true) || !checkDir(filePrefix + RECORD_DIR + File.separator + deviceName, create)) {
      throw new FileNotFoundException("Unable to access " + deviceName + " record directory");
    }

    boolean ret = loadLengths();
    logger.debug("Ending FileDeviceMessageStore init: [{}]", ret);
    if (!ret) {
      throw new SyncFailedException("Inconsistency detected in " + deviceName);
    }

    var that = this;
    syncDataFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> that.syncData(true, false), 1, MessageStore.getSyncInterval(), TimeUnit.SECONDS);
  }

  /**
   * With flush, buffered records are written even while reads are pending, because force bypasses
   * the deferral in syncData. The periodic task is cancelled after that write. An exception from
   * either step is only logged, so the device pool is still shut down.
   */
  public void shutdown(boolean flush) {
    logger.trace("shutting down FileDeviceMessageStore for device: [{}]", this.deviceName);
    try {
      if (flush) {
        syncData(true, true);
      }
      syncDataFuture.cancel(true);
    } catch (Exception e) {
      logger.warn("Exception while cleaning up references", e);
    }
    devicePool.shutdown();
  }

  /**
   * True once more than 60000 ms have passed since lastAccess was last set.
   */
  public boolean isAccessTimeout() {
    return System.currentTimeMillis() - lastAccess > ACCESS_TIMEOUT;
  }

  /**
   * Records only messages whose flags mark an update, and only for ids already in lengths; other
   * update ids are logged and dropped. The arguments are first normalised to the stored length,
   * and a null result from that step means nothing is buffered.
   */
  public void putMessage(Message message) {
    logger.trace("putting message: " + message);
    lastAccess = System.currentTimeMillis();
    byte[] args = message.getArgs();
    int mid = message.getNumber();
    if (MessageFlags.isUpdate(message.getFlags())) {
      if (lengths.containsKey(mid)) {
        List<MessageRecord> list = getMessageList(mid);
        args = putMessageProcessArgs(mid, args, list);
        if (args != null) {
          boolean matchFound = false;
          Device spareDevice = getSpareDevice();
          // The dependency list comes from a borrowed spare device, which is returned right away.
          int[] dependencyList = spareDevice.getMessageDependencyList(mid);
          freeSpareDevice(spareDevice);
          // Taken before this message is buffered, so it is the time this id last changed value
          // (see getLastUpdated).
          long lastUpdated = getLastUpdated(mid);
          if (list.size() > 1) {
            try {
              long messageLastUpdated = message.getLastUpdated();
              MessageRecord last = list.get(list.size() - 1);
              MessageRecord prev = list.get(list.size() - 2);
              // Folds the message into the last record only when the two newest buffered records
              // and this message share arguments and no dependency changed after this id did.
              // Example: buffered A at 100 and A at 200, incoming A at 300, and no dependency
              // newer than 100, so the last record's count is increased instead of a third record
              // being added.
              if (last.equalsArgs(args) && prev.equalsArgs(args) && // three cases equal
                  // check if no dependencies are updated in the loop
                  Arrays.stream(dependencyList).noneMatch(i -> getLastUpdated(i) > lastUpdated)) {
                last.increaseCount(messageLastUpdated);
                matchFound = true;
              }
              // Keeps buffered timestamps strictly increasing: if the newest record is at 500 and
              // the message says 500 or earlier, the message moves to 501 before a new record is
              // built from it.
              if (last.getTimestamp() >= messageLastUpdated) {
                message.setLastUpdated(last.getTimestamp() + 1);
              }
            } catch (IndexOutOfBoundsException e) {
              logger.error(e);
            }
          }
          if (!matchFound) {
            // The argument length is stored as a byte beside the arguments; syncData writes that
            // byte ahead of them.
            list.add(new MessageRecord(mid, args, (byte) args.length, message.getLastUpdated()));
          }
        }
      } else {
        logger.warn("message " + mid + " not found in records, unable to  process");
        return;
      }
    }

    // The first message with a nonzero number triggers an immediate sync. Because directorySync is
    // set beforehand, that sync rewrites parameters only if descriptions or lengths changed.
    if (!directorySync && message.getNumber() != 0) {
      directorySync = true;
      syncData(true, false);
    }

  }

  /**
   * Read from a borrowed spare device, which was filled on first load from the live device or from
   * stored descriptions.
   */
  public Map<Integer, byte[]> getDescriptions() {
    lastAccess = System.currentTimeMillis();
    Device spareDevice = getSpareDevice();
    Map<Integer, byte[]> dsc = spareDevice.getDescriptions();
    freeSpareDevice(spareDevice);
    return dsc;
  }

  /**
   * Builds a fresh device from descriptions, then puts the most recent recorded arguments of each
   * id in lengths as an update, giving a device that shows the last recorded state. Ids with no
   * record are left out.
   */
  public Device getRecordDevice() {
    Device recordDevice = loadRecordDevice(new DefaultDevice(false));
    for (int mid : lengths.keySet()) {
      MessageRecord[] ret = getLatestRecords(mid, 1, false);
      if (ret.length > 0) {
        byte[] b = ret[0].getArgs();
        recordDevice.put(new Message(mid, null, b, MessageFlags.MID_UPDATE), null);
      }
    }
    return recordDevice;
  }

  /**
   * Clamps the caller's limit in place to MessageStore.getMaxRecordCount(), then loads matching
   * records from the file and buffer. Scaled loads are returned whole. Otherwise at most limit
   * records are kept: from the end when from is below -1, and from the start in any other case.
   * Example: ten loaded records, limit 3 and from -2 give records 7, 8 and 9.
   */
  public MessageRecord[] getRecords(final int mid, final RecordParameters parameters) {
    lastAccess = System.currentTimeMillis();
    pendingRequests.incrementAndGet();
    parameters.limit = Math.min(parameters.limit, MessageStore.getMaxRecordCount());
    List<MessageRecord> list = getMessageList(mid);
    List<MessageRecord> records = loadSamplesFromFile(mid, parameters, list);
    MessageRecord[] ret;
    if( parameters.scale){
      ret = new MessageRecord[records.size()];
      ret = records.toArray(ret);
      pendingRequests.decrementAndGet();
      return ret;
    }
    int len = Math.min(parameters.limit, records.size());
    ret = new MessageRecord[len];
    // Together the two tests mean from < -1.
    if (parameters.from != -1 && parameters.from < 0) {
      for (int i = 0, sidx = records.size() - len; i < len; i++) {
        ret[i] = records.get(sidx + i);
      }
    } else {
      for (int i = 0; i < len; i++) {
        ret[i] = records.get(i);
      }
    }
    pendingRequests.decrementAndGet();
    return ret;

  }

  /**
   * Samples id mid at the timestamps of a reference series, so that its array lines up with the
   * master records in scaled variable queries. Invalid reference records are skipped, and lookups
   * with a negative index or a null record add nothing, so the result can be shorter than records.
   * Each returned record takes the reference timestamp. If the file cannot be opened or read, the
   * exception is logged and whatever was gathered before it is returned.
   */
  public MessageRecord[] getDependencyRecords(int mid, MessageRecord[] records, boolean scale) {
    List<MessageRecord> messageList = getMessageList(mid);
    pendingRequests.incrementAndGet();
    List<MessageRecord> ret = new ArrayList<>();
    try (RandomAccessFile rafEntry =
            new RandomAccessFile(new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + RECORD_FILE
                    + mid + ".r"), "r")){
      int totalLength = getTotalLength(mid);
      for (MessageRecord record : records) {
        if (record.isValid()) {
          RecordBuffer recordBuffer = new RecordBuffer(rafEntry, messageList, mid, totalLength);
          long index = RecordBuffer.binarySearch(recordBuffer, totalLength, record.getTimestamp(), -1);
          if (index >= 0) {
            MessageRecord recorded = recordBuffer.getRecord(index, scale);
            if (recorded != null) {
              recorded.setTimestamp(record.getTimestamp());
              ret.add(recorded);
            }
          }
        }
      }
    } catch (Exception e) {
      logger.error("exception while retrieving sample data: ", e);
    }

    MessageRecord[] msgRecords = new MessageRecord[ret.size()];
    for (int i = 0; i < ret.size(); i++) {
      msgRecords[i] = ret.get(i);
    }
    pendingRequests.decrementAndGet();
    return msgRecords;
  }

  /**
   * Asks getRecords for up to limit records with to set to -1; getRecordDevice and getLastUpdated
   * call it with a limit of one.
   */
  public MessageRecord[] getLatestRecords(final int mid, final int limit, final boolean scale) {
    RecordParameters params = new RecordParameters();
    params.limit = limit;
    params.scale = scale;
    params.to = -1;
    return getRecords(mid, params);
  }

  /**
   * Single-variable, non-combined form; the result is that variable's array taken from the map.
   */
  public VariableRecord[] getVariableRecords(final String variableName, final RecordParameters parameters, final Properties properties) {
    return getVariableRecords(new ArrayList<String>(Arrays.asList(variableName)), parameters, properties, false).get(variableName);
  }

  /**
   * Combined form: every variable's tree is nested under one root node per timestamp, and the
   * result is returned under the ROOT key.
   */
  public VariableRecord[] getCombinedVariableRecords(final List<String> variableNames, final RecordParameters parameters, final Properties properties) {
    return getVariableRecords(variableNames, parameters, properties, true).get(ROOT);
  }

  /**
   * First gathers records for every message the variables depend on, then picks a master timeline
   * of timestamps. At each valid master timestamp, the record in effect for each dependency is put
   * into a spare device and the variable trees are read back. The results are then post-processed
   * for averaging or scaling. The spare device is returned to the pool in the finally block even
   * when an exception is thrown.
   */
  public Map<String, VariableRecord[]> getVariableRecords(final List<String> variableNames, final RecordParameters parameters, final Properties properties,
          boolean combined) {
    lastAccess = System.currentTimeMillis();
    long t1 = System.currentTimeMillis();
    if (parameters.limit > MessageStore.getMaxRecordCount()) {
      parameters.limit = MessageStore.getMaxRecordCount();
    }
    Device spareDevice = getSpareDevice();
    try {
    spareDevice.clearArguments();
    // Device caching is on only when timestamps are not calculated from the replayed messages.
    spareDevice.setCacheEnabled(!parameters.calculateTimestamps);
    Map<Integer, MessageRecord[]> records = new HashMap<>();
    Map<Integer, MessageRecord> fuseRecords = new HashMap<>();
    List<Integer> deps = new ArrayList<>();
    // Union of dependency ids in first-seen order; the first id is the master series for
    // single-dependency and scaled queries.
    for (String nm : variableNames) {
      int[] depList = getDependencyList(nm, spareDevice);
      for (int d : depList) {
        if (!deps.contains(d)) {
          deps.add(d);
        }
      }
    }
    for (int i = 0; i < deps.size(); i++) {
      int d = deps.get(i);
      MessageRecord[] depRecs;
      // In scaled mode each later dependency is sampled at the first dependency's timestamps, so
      // every array shares one time axis; otherwise all dependencies are read with the same
      // parameters.
      if( i != 0 && parameters.scale) {
        depRecs = getDependencyRecords(d, records.get(deps.get(0)), parameters.scale);
      } else {
        depRecs = getRecords(d, parameters);
      }
      if (depRecs != null) {
        records.put(d, depRecs);
      }
      // With a positive from, the last record before the window (to = from - 1, limit 1) is kept
      // as a fallback value for dependencies that have no record at or before a master timestamp.
      if (parameters.from > 0) {
        RecordParameters pr = new RecordParameters();
        pr.limit = 1;
        pr.to = parameters.from - 1;
        MessageRecord[] prevRecords = getRecords(d, pr);
        if (prevRecords.length > 0) {
          fuseRecords.put(d, prevRecords[0]);
        }
      }
    }
    MessageRecord[] messageRecords;
    // Several unscaled dependencies merge into one timeline. For each timestamp it keeps the first
    // record found, in dependency order, that FileMessageStore.isValidTimestamp accepts, then
    // sorts by MessageRecord's natural order, which the binary search below also relies on.
    if (deps.size() == 1 || parameters.scale) {
      messageRecords = records.get(deps.get(0)); // master messages
    } else {
      Map<Long, MessageRecord> tm = new HashMap<>();
      for (Integer mid : deps) {
        MessageRecord[] ds = records.get(mid);
        if (ds != null) {
          for (MessageRecord d : ds) {
            if (!tm.containsKey(d.getTimestamp()) && fileMessageStore.isValidTimestamp(d.getTimestamp(), parameters)) {
              tm.put(d.getTimestamp(), d);
            }
          }
        }
      }
      messageRecords = new MessageRecord[tm.size()];
      int i = 0;
      for (MessageRecord r : tm.values()) {
        messageRecords[i++] = r;
      }
      Arrays.sort(messageRecords);
    }

    Map<String, Variable> variables = getQueryVariables(variableNames);
    Map<String, List<VariableRecord>> rb = getRecordsBuffer(variableNames, combined);

    if (messageRecords != null) {
      // Averaging processes every master record, so the limit is raised to the record count.
      if (parameters.average) {
        if (messageRecords.length > parameters.limit) {
          parameters.limit = messageRecords.length;
        }
      }

      int from = 0;
      // Tail queries (from below -1) process only the last limit master records. Example: 50
      // records and limit 20 start processing at index 30.
      if (messageRecords.length > parameters.limit && parameters.from < -1) {
        from = messageRecords.length - parameters.limit;
      }

      int limit = parameters.limit;
      // Interpolation doubles the number of master records the loop may process.
      if (parameters.interpolate > 0) {
        limit = parameters.limit * 2;
      }

      VariableScaleRecord refRecord = null;
      for (int r = 0; (r + from < messageRecords.length && r < limit); r++) {
        MessageRecord masterRecord = messageRecords[r + from];
        long ts = masterRecord.getTimestamp();
        if (masterRecord.isValid()) {
          for (Map.Entry<Integer, MessageRecord[]> record : records.entrySet()) {
            int mid = record.getKey();
            MessageRecord[] mr = record.getValue();
            int idx = -1;
            MessageRecord fuseRecord = null;
            if (mr.length > 0) {
              // A miss returns -(insertionPoint) - 1, so Math.abs(idx) - 2 is the last record
              // before the master. Example: idx -4 means insertion point 3, which gives index 2.
              idx = Arrays.binarySearch(mr, masterRecord);

              if (idx < 0) {
                idx = Math.abs(idx) - 2;
              }

              // The master precedes every record of this dependency. Unless from is below -1, the
              // first record is used, or the pre-window record when from is positive; with from
              // below -1 nothing is replayed.
              if (idx < 0) {
                if (parameters.from >= -1) {
                  idx = 0;
                  if (parameters.from > 0) {
                    fuseRecord = fuseRecords.get(mid);
                  }
                }
              }
            } else if (parameters.from > 0) {
              fuseRecord = fuseRecords.get(mid);
            }

            if (fuseRecord == null && idx > -1) {
              fuseRecord = mr[idx];
            }

            // The spare device is cleared only once, before the loop, so a dependency that puts
            // nothing here keeps its value from the previous master timestamp.
            if (fuseRecord != null && fuseRecord.isValid()) {
              Message fuse = new Message(mid, null, fuseRecord.getArgs(), MessageFlags.MID_UPDATE);
              if (parameters.calculateTimestamps) {
                fuse.setLastUpdated(fuseRecord.getTimestamp());
              }
              spareDevice.put(fuse, null);
            }
          }

          SNTreeNode root = new SNTreeNode(new Variable(ROOT, null, null, Variable.Type.STRUCTURE));
          for (String name : variableNames) {
            Variable variable = variables.get(name);
            SNTreeNode variableTree = spareDevice.getVariableTree(variable, properties);
            if (variableTree != null) {
              variableTree.getUserObject().setTimestamp(ts);
              if (combined) {
                root.add(variableTree);
              }
              VariableScaleRecord avgRecord = new VariableScaleRecord(name, variableTree, ts, masterRecord.getCount());
              // Average queries expect ReferenceRecord masters. One with no reference starts a new
              // reference record, and later ones link to the most recent such record.
              if (parameters.average) {
                if (((ReferenceRecord) masterRecord).getReference() == null) {
                  avgRecord.setReferenceRecord(null);
                  refRecord = avgRecord;
                } else if (refRecord != null) {
                  avgRecord.setReferenceRecord(refRecord);
                }
              } else if (parameters.scale) {
                MessageScaleRecord scaleRecord = (MessageScaleRecord)masterRecord;
                if (scaleRecord.getCount() == 0 && scaleRecord.getNextRecord() != null) {
                  avgRecord.setNextRecCount(scaleRecord.getNextRecord().getCount());
                }
                avgRecord.setScaleTimestamp(scaleRecord.getScaleTimestamp());
              }
              if (!combined) {
                rb.get(name).add(avgRecord);
              }
            }
          }

          if (combined) {
            rb.get(ROOT).add(new VariableScaleRecord(ROOT, root, ts, masterRecord.getCount()));
          }
        } else { // master record invalid
          for (String name : variableNames) {
            VariableScaleRecord avgRecord = new VariableScaleRecord(name, null, ts, masterRecord.getCount());
            avgRecord.setValid(false);
            if (parameters.scale) {
              avgRecord.setScaleTimestamp(((MessageScaleRecord)masterRecord).getScaleTimestamp());
            }
            if (!combined) {
              rb.get(name).add(avgRecord);
            }
          }
          if (combined) {
            VariableScaleRecord avgRecord = new VariableScaleRecord(ROOT, null, ts, masterRecord.getCount());
            avgRecord.setValid(false);
            rb.get(ROOT).add(avgRecord);
          }
        }
      }
    }

    Map<String, VariableRecord[]> returnRecords = new HashMap<String, VariableRecord[]>();

    for (Map.Entry<String, List<VariableRecord>> e : rb.entrySet()) {
      List<VariableRecord> lr = rb.get(e.getKey());
      VariableRecord[] vr;
      // Averaging condenses each list using average_limit; scaled results may be linearly
      // interpolated and are then passed through processEquidistantSamples.
      if (parameters.average) {
        vr = RecordCalculationUtils.processAverageRecords(lr, parameters.average_limit);
      } else {
        vr = new VariableRecord[lr.size()];
        vr = lr.toArray(vr);
      }
      if( parameters.scale) {
        if( parameters.interpolate  > 0 ) {
          vr = fileMessageStore.processLinearInterpolation(vr, parameters.interpolate);
        }
        vr = processEquidistantSamples(vr);
      }
      returnRecords.put(e.getKey(), vr);
    }

    long t2 = System.currentTimeMillis();
    String nameList = variableNames.stream().map(Object::toString).collect(Collectors.joining(","));
    logger.debug(
            String.format("%d REQUEST duration: %d ms params: %s from: %d to: %d limit %d", t2, t2 - t1, nameList, parameters.from, parameters.to, parameters.limit));
    return returnRecords;
    } finally {
      freeSpareDevice(spareDevice);
    }
  }

  /**
   * Time this id last changed value. With two or more buffered records, an equal pair at the end
   * means the newest repeats the earlier one, so the earlier timestamp is returned. With an empty
   * buffer, the newest record in the file is used, or 0 when there is none. The list lock keeps
   * syncData from clearing the buffer mid-read.
   */
  public long getLastUpdated(int mid) {
    long ret = -1;
    List<MessageRecord> list = getMessageList(mid);
    synchronized (list) {
      if (list.size() > 1) {
        MessageRecord last = list.get(list.size() - 1);
        MessageRecord prev = list.get(list.size() - 2);
        if (last.equalsArgs(prev.getArgs())) {
          ret = prev.getTimestamp();
        } else {
          ret = last.getTimestamp();
        }
      } else if (list.size() == 1) {
        ret = list.get(0).getTimestamp();
      } else {
        MessageRecord[] lastRecords = getLatestRecords(mid, 1, false);
        if (lastRecords.length > 0) {
          ret = lastRecords[0].getTimestamp();
        } else {
          ret = 0;
        }
      }
    }

    return ret;
  }

  /**
   * Latest change time over all ids the variable depends on, or 0 when it depends on none; a null
   * or empty name covers every id in lengths.
   */
  public long getLastUpdated(String variable) {
    return Arrays.stream(getDependencyList(variable, null)).mapToLong(this::getLastUpdated).max().orElse(0);

  }

  /**
   * Deletes the record files for every id that has a buffer list, without recreating them, then
   * has FileMessageStore remove the device's data from the file system. Returns the total number
   * of records removed from files.
   */
  public long deleteAllRecords() {
    lastAccess = System.currentTimeMillis();
    long delCount = 0;
    for (Integer mid : entries.keySet()) {
      delCount += deleteRecords(mid, true, false);
    }

    FileMessageStore.deleteOnFileSystem(deviceName);

    return delCount;
  }

  /**
   * With deleteAll the buffer is dropped as well. Otherwise buffered records are marked unsynced
   * so the next syncData writes them into the new file. The deleted count is file size divided by
   * record size: a four-byte message has 17-byte records, so a 170-byte file gives 10. With init,
   * an empty file is created again. Any exception is reported and yields 0.
   */
  public long deleteRecords(final int mid, final boolean deleteAll, final boolean init) {
    lastAccess = System.currentTimeMillis();
    try {
      File rf = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + RECORD_FILE + mid + ".r");
      long delCount = 0;
      List<MessageRecord> list = getMessageList(mid);
      if (deleteAll) {
        list.clear();
      } else {
        for (MessageRecord r : list) {
          r.setSync(false);
        }
      }
      if (rf.exists()) {
        long len = rf.length();
        if (rf.delete()) {
          delCount = len / getTotalLength(mid);
        }
      }
      if (init) {
        initRecordFile(mid);
      }

      return delCount;
    } catch (Exception e) {
      logger.error(e);
      Notification.report("FileMessageStore" , Severity.WARNING, "Exception while deleting message data: " + e.getMessage());
      return 0;
    }
  }

  /**
   * Synchronized, so periodic, forced and triggered syncs do not overlap. Unless forced, it steps
   * aside while reads are pending and reschedules itself one second later as a directory sync. It
   * then recreates a vanished device directory, saves parameters when asked and needed, and
   * appends every unsynced buffered record to its id's file.
   */
  public synchronized void syncData(boolean directory, boolean force) {
    logger.debug("Sync data for " + deviceName + " force: " + force);
    if (pendingRequests.get() > 0 && !force) {
      logger.debug("Sync data SCHEDULE for " + deviceName + " force: " + force);
      var that = this;
      DefaultScheduledExecutor.getExecutor().schedule(() -> {that.syncData(true, false);}, 1, TimeUnit.SECONDS);
      return;
    }
    checkRecordDirectory(true);

    // Parameters are saved when they were never saved from a loaded device, when the live device's
    // descriptions differ from the stored ones, or when a length was learned.
    if (directory && (!directorySync || getUpdatedDescriptionCount() > 0 || !lengthSync)) {
      saveParameters(directorySync);
    }

    for (Integer mid : entries.keySet()) {
      List<MessageRecord> list = getMessageList(mid);
      // Append mode keeps earlier records, and the file is created if it is absent.
      try (FileOutputStream os = new FileOutputStream(
          new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + RECORD_FILE + mid + ".r"), true)) {
        // Holding the list's lock makes a concurrent list.add from putMessage wait until the write
        // and the clear finish.
        synchronized (list) {
          for (MessageRecord record : list) {
            if (!record.isSync()) {
              os.write(ByteUtil.toByta(record.getTimestamp()));
              os.write(ByteUtil.toByta(record.getCount()));
              // OutputStream.write(int) writes only the low eight bits, the single length byte
              // counted in STATIC_LENGTH.
              os.write(record.getLength());
              os.write(record.getArgs());
              record.setSync(true);
            }
          }
          // After a successful write the buffer is emptied, so later reads of these records come
          // from the file.
          list.clear();
        }
        os.flush();
      } catch (Exception e) {
        logger.error(e);
        Notification.report("FileMessageStore" , Severity.WARNING, "Exception while storing message data: " + e.getMessage());
      }
    }
  }

  /**
   * Marks extremes records as kept by setting their count to 1, spread from the first to the last
   * index, with the remainder of the division widening the first gaps by one. Example: 11 records
   * and extremes 4 give step 3 with remainder 1, marking indexes 0, 4, 7 and 10. An extremes of 1
   * would divide by zero.
   */
  static void fillIndexes(List<VariableRecord> recs, int extremes) {
    int size = recs.size();
    int k = (size - 1) / (extremes - 1);
    int l = (size - 1) % (extremes - 1);
    for (int idx = 0; idx < size; idx += k + (l-- > 0 ? 1 : 0)) {
      recs.get(idx).setCount(1);
    }
  }

  /**
   * Creates the device pool, then borrows and returns one device once so that it is loaded before
   * the first query.
   */
  void init() {
    devicePool = new DevicePool(1);
    freeSpareDevice(getSpareDevice());
  }

  /**
   * Walks the scaled records from newest to oldest, collecting each run of consecutive empty slots
   * (count 0). The run's newest slot supplies keepN, its next record's count minus one, and
   * processZeroVariables marks that many slots in the run as kept. A nonempty record whose scale
   * timestamp lies in the future is made invalid, with a null value and count 0. The array is
   * changed in place and returned.
   */
  private VariableRecord[] processEquidistantSamples(VariableRecord[] records) {
    long now = System.currentTimeMillis();
    List<VariableRecord> toProcess = new ArrayList<>();
    int keepN = 0;
    boolean inLoop = false;
    for (int i = (records.length - 1); i >= 0; i--) {
      VariableScaleRecord awgRecord = (VariableScaleRecord) records[i];
      if (0 == awgRecord.getCount()) {
        if (!inLoop) {
          keepN = awgRecord.getNextRecCount() - 1;
          inLoop = true;
        }
        toProcess.add(awgRecord);

      } else {
        if (inLoop) {
          processZeroVariables(toProcess, keepN);
          toProcess.clear();
          inLoop = false;
          keepN = 0;
        }
        if( awgRecord. getScaleTimestamp() > now ) {
          awgRecord.setValue(null);
          awgRecord.setCount(0);
          awgRecord.setValid(false);
        }
      }
    }
    // A run that reaches the oldest record is never closed inside the loop, so it is handled here.
    if (inLoop) {
      processZeroVariables(toProcess, keepN);
    }

    return records;
  }

  /**
   * Picks which empty slots to keep: none when keepN is 0, and the middle one when keepN is 1
   * (index 2 of 5). It keeps the first keepN when they cover the whole run or the run is shorter
   * than two, and spreads them via fillIndexes otherwise. A keepN above the run size is capped
   * first.
   */
  private static void processZeroVariables(List<VariableRecord> toProcess, int keepN) {
    int size = toProcess.size();
    if (keepN == 0) {
      return;
    }
    if (keepN > size) {
      keepN = size;
    }
    if (keepN == 1) {
      toProcess.get(size / 2).setCount(1);
    } else if (keepN == size || size < 2) {
      for (int i = 0; i < keepN; i++) {
        toProcess.get(i).setCount(1);
      }
    } else {
      fillIndexes(toProcess, keepN);
    }
  }

  /**
   * One structure Variable per name, used as the lookup key for getVariableTree on the spare
   * device.
   */
  private Map<String, Variable> getQueryVariables(List<String> variableNames) {
    Map<String, Variable> variables = new HashMap<>();
    for (String varName : variableNames) {
      variables.put(varName, new Variable(varName, 0, null, Variable.Type.STRUCTURE));
    }
    return variables;
  }

  /**
   * Combined queries collect into one ROOT list; otherwise each name gets its own list, and a
   * repeated name shares one list.
   */
  private Map<String, List<VariableRecord>> getRecordsBuffer(List<String> variableNames, boolean combined) {
    Map<String, List<VariableRecord>> rb = new HashMap<>();
    if (combined) {
      rb.put(ROOT, new ArrayList<>());
    } else {
      for (String varName : variableNames) {
        rb.put(varName, new ArrayList<>());
      }
    }
    return rb;
  }

  /**
   * Each borrowed device must go back through freeSpareDevice. A device that has not finished
   * loading is first filled from the live device or from stored descriptions.
   */
  private Device getSpareDevice() {
    Device spareDevice = devicePool.borrowObject();
    if (!spareDevice.isFinishedLoading()) {
      loadRecordDevice(spareDevice);
    }
    return spareDevice;
  }

  /**
   * Makes incoming arguments match the stored length. Shorter arguments are padded from the newest
   * buffered record, or stay zero when the buffer is empty: stored 6 and incoming 4 keep incoming
   * bytes 0 to 3 and take bytes 4 and 5 from the previous record. Longer arguments are rejected
   * with null when a positive length is stored, and otherwise become the new stored length.
   * Callers must ensure mid is in lengths, because a missing entry fails unboxing.
   */
  private byte[] putMessageProcessArgs(final int mid, final byte[] args, List<MessageRecord> list) {
    byte[] nArgs;
    if (args == null) {
      return null;
    }

    int len = lengths.get(mid);
    if (len > args.length) {
      logger.warn( "message lengths do not match, using smaller one, {} : original: {}, incoming {}", mid, len, args.length);
      nArgs = new byte[len];
      System.arraycopy(args, 0, nArgs, 0, args.length);
      if (!list.isEmpty()) {
        byte[] prev = list.get(list.size() - 1).getArgs();
        System.arraycopy(prev, args.length, nArgs, args.length, prev.length - args.length);
      }

    } else if (len < args.length) {
      nArgs = args;
      if (len > 0) {
        logger.warn("message lengths do not match: {} : {} -> {}", mid, len, nArgs.length);
        return null;
      } else {
        logger.debug("Updating length for: " + mid + " len: " + nArgs.length + " existing: " + len);
        lengths.put(mid, nArgs.length);
        lengthSync = false;
      }
    } else {
      nArgs = args;
    }
    return nArgs;
  }

  private void freeSpareDevice(Device spareDevice) {
    devicePool.returnObject(spareDevice);
  }

  /**
   * Borrows and returns a spare device only when none is passed in. A null or empty name yields
   * every id in lengths.
   */
  private int[] getDependencyList(String variable, Device device) {
    boolean freeDevice = false;
    if (device == null) {
      device = getSpareDevice();
      freeDevice = true;
    }

    int[] dependencyList = null;
    if (variable == null || variable.length() == 0) {
      dependencyList = lengths.keySet().stream().mapToInt(i -> i).toArray();
    } else {
      dependencyList = device.getMessageDependencyList(variable, true, false);
    }
    if (freeDevice) {
      freeSpareDevice(device);
    }
    return dependencyList;
  }

  /**
   * Creates each id's buffer at most once, as a synchronized list; iterating over it still needs
   * the list lock, which syncData and getLastUpdated take.
   */
  private List<MessageRecord> getMessageList(int mid) {
    return entries.computeIfAbsent(mid, k -> Collections.synchronizedList(new ArrayList<>()));
  }

  /**
   * RecordBuffer is given the open record file, the id's buffer and the record size, and
   * RecordCalculationUtils picks scaled or plain samples from it. A missing or unreadable file is
   * logged, and whatever was collected is returned.
   */
  private List<MessageRecord> loadSamplesFromFile(final int mid, final RecordParameters parameters, List<MessageRecord> list) {
    ArrayList<MessageRecord> records = new ArrayList<>();
        try (RandomAccessFile rafEntry =
            new RandomAccessFile(new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + RECORD_FILE
                    + mid + ".r"), "r")){
      RecordBuffer recordBuffer = new RecordBuffer(rafEntry, list, mid, getTotalLength(mid));
      if( parameters.scale ) {
        RecordCalculationUtils.loadScaleSamples(recordBuffer, parameters, records);
      } else {
        RecordCalculationUtils.loadSamples(recordBuffer, parameters, records);
      }
    } catch (Exception e) {
      logger.warn("Exception while retrieving sample data: " + e.getMessage());
    }
    return records;
  }

  /**
   * Paths are resolved against the user.dir working directory. An existing directory passes; a
   * missing one is created only when create is true, and failures are reported as warnings and
   * return false.
   */
  private boolean checkDir(String dir, boolean create) {
    File recordDir = new File(System.getProperty("user.dir"), dir);
    if (!recordDir.exists()) {
      if (create) {
        if (recordDir.mkdirs()) {
          return true;
        }
        Notification.report(deviceName, Severity.WARNING, "Unable to create access storage for device " + dir);
        return false;
      } else {
        logger.warn("Unable to access storage for device  " + dir);
        Notification.report(deviceName, Severity.WARNING, "Unable to access storage for device  " + dir);
        return false;
      }

    }
    return true;
  }

  /**
   * Acts only when the device directory has disappeared: it is recreated and the parameters are
   * reloaded.
   */
  private void checkRecordDirectory(boolean create) {
    String dirName = filePrefix + RECORD_DIR + File.separator + deviceName;
    File recordDir = new File(System.getProperty("user.dir"), dirName);
    boolean notCreated = !recordDir.exists();
    if (notCreated) {
      checkDir(dirName, create);
      loadLengths();
    }
  }

  /**
   * Ensures the parameters file exists, saves parameters into it while it is empty or not yet
   * synced, then parses it into lengths and descriptions. If the file stays empty, for instance
   * because no device of this name is registered, or cannot be parsed, validFile becomes false.
   * Ids must run from 0 without gaps: keys 0, 1 and 3 give size 3, id 2 is missing, and the method
   * returns false.
   */
  private synchronized boolean loadLengths() {
    try {
      File parameterFile = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + PARAMETERS_FILE);
      boolean existed = true;
      boolean res = false;
      if (!parameterFile.exists()) {
        res = parameterFile.createNewFile();
        existed = false;
      }
      boolean empty = (parameterFile.length() == 0);
      if (empty || !directorySync) {
        // directorySync takes the result, so it stays false until a loaded device has been saved.
        directorySync = saveParameters(directorySync);
      }
      empty = (parameterFile.length() == 0);
      ObjectNode root = null;
      ObjectMapper mapper = new ObjectMapper();
      mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
      if (empty == false) {
        try {
          JsonNode rootNode = mapper.readValue(parameterFile, JsonNode.class);
          if (rootNode.isObject()) {
            root = (ObjectNode) rootNode;
          }
        } catch (JsonMappingException e) {
          logger.warn(" mapping error " + existed + " res  " + res + " " + this.hashCode() + " empty: " + empty);
          logger.warn(e.getStackTrace());
          Notification.report(deviceName, Severity.ERROR, "JsonMappingException while parsing device parameter file: " + e.getMessage());
        } catch (JsonParseException e) {
          Notification.report(deviceName, Severity.ERROR, "JsonParseException while parsing device parameter file: " + e.getMessage());
        } catch (IOException e) {
          Notification.report(deviceName, Severity.ERROR, "IOException while parsing device parameter file: " + e.getMessage());
        }
      }

      if (root != null) {
        validFile = true;
        JsonNode messageNode = root.get(MESSAGE_NODE);
        Iterator<Map.Entry<String, JsonNode>> iterator = messageNode.fields();
        while (iterator.hasNext()) {
          Map.Entry<String, JsonNode> field = iterator.next();
          // Keys of the messages object are decimal message ids; a non-numeric key throws, and the
          // outer handler reports it.
          int messageId = Integer.parseInt(field.getKey());
          JsonNode msgNode = field.getValue();
          JsonNode lengthNode = msgNode.get(LENGTH_NODE);
          if (lengthNode != null && lengthNode.isInt()) {
            int len = lengthNode.asInt();
            lengths.put(messageId, len);
          }
          JsonNode descriptionNode = msgNode.get(DESCRIPTION_NODE);
          if (descriptionNode != null && descriptionNode.isTextual()) {
            descriptions.put(messageId, descriptionNode.textValue());
          }
        }
        for (int i = 0; i < lengths.size(); i++) {
          if (!lengths.containsKey(i)) {
            Notification.report(deviceName, Severity.ERROR, "Inconsistent device " + deviceName + " detected, missing msg " + i);
            return false;
          }
        }
      } else {
        validFile = false;
      }
    } catch (Exception e) {
      logger.warn(e);
      Notification.report(deviceName, Severity.ERROR, e.getClass() + " while parsing configuration file: " + e.getMessage());
    }
    return validFile;
  }

  /**
   * Text of the description under key, or null if the root, the key or its description node is
   * missing.
   */
  private String getDescription(JsonNode root, String key) {
    String d = null;
    if (root != null) {
      if (root.has(key)) {
        JsonNode dN = root.get(key).get(DESCRIPTION_NODE);
        if (dN != null) {
          d = dN.textValue();
        }
      }
    }
    return d;
  }

  /**
   * Writes lengths and descriptions, together with the device's virtual flag and owner, to the
   * parameters file. The deviceReady argument is replaced by the live device's loading state. A
   * loaded device first refreshes lengths and descriptions and gets an empty record file for each
   * id, while an unloaded one only seeds an empty parameters file. Returns false when there is no
   * device manager or no registered device, and otherwise whether the device was loaded.
   */
  private synchronized boolean saveParameters(boolean deviceReady) {
    if (FileMessageStore.deviceManager == null) {
      return false;
    }
    Device device = FileMessageStore.deviceManager.getDevice(deviceName);
    boolean sync = false;
    if (device != null) {
      deviceReady = device.isFinishedLoading();
      if (deviceReady) {
        loadRecordsFromRunningDevice(null, device);
        lengths.forEach((k, v) -> {
          initRecordFile(k);
        });
      }

      DeviceParameterStore deviceParameterStore =
              new DeviceParameterStore(deviceName, FileMessageStore.deviceManager.isVirtual(device), FileMessageStore.deviceManager.getOwner(device),
          lengths, descriptions);

      try {
        File parameterFile =
                new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + PARAMETERS_FILE);
        boolean empty = (parameterFile.length() == 0);
        if (empty || deviceReady) {
          deviceParameterStoreWriter.writeValue(parameterFile, deviceParameterStore);
        }
      } catch (IOException e) {
        logger.error(e);
      }
      // Set once a store object has been built, whether or not the file was written.
      lengthSync = true;
      sync = deviceReady;
    }
    return sync;
  }

  /**
   * Counts ids whose description on the loaded live device differs from the stored one; ids with
   * no stored description are not counted. Descriptions are decoded with the platform default
   * charset.
   */
  private int getUpdatedDescriptionCount() {
    int count = 0;
    if (FileMessageStore.deviceManager == null) {
      return count;
    }
    Device device = FileMessageStore.deviceManager.getDevice(deviceName);
    if (device != null && device.isFinishedLoading()) {
      Map<Integer, byte[]> desc = device.getDescriptions();
      for (Map.Entry<Integer, byte[]> entry : desc.entrySet()) {
        int mid = entry.getKey();
        String d = new String(entry.getValue());
        String od = descriptions.get(mid);
        if (od != null && !od.equals(d)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * An unknown id counts as zero argument bytes.
   */
  private int getTotalLength(int mid) {
    return lengths.getOrDefault(mid, 0) + STATIC_LENGTH;
  }

  /**
   * Fills rDevice with message descriptions without auto-loading, preferring the live device when
   * it has finished loading. If that put nothing in, the stored descriptions are used, so a device
   * can be rebuilt while the live one is absent. Description parsing is paused during the puts,
   * and afterwards the device is marked loaded.
   */
  private Device loadRecordDevice(Device rDevice) {
    rDevice.setAutoLoad(false);
    rDevice.disableDescriptionParsing(1000);
    if (FileMessageStore.deviceManager != null) {
      Device device = FileMessageStore.deviceManager.getDevice(deviceName);
      if (device != null && device.isFinishedLoading()) {
        loadRecordsFromRunningDevice(rDevice, device);
      }
    }

    if (rDevice.getLoadedMessageCount() == 0) {
      descriptions.forEach((mid, desc) -> {
        rDevice.put(new Message(mid, desc.getBytes(), null, MessageFlags.MID_UPDATE), null);
      });
    }

    rDevice.enableDescriptionParsing();
    rDevice.setLoaded(true);
    return rDevice;
  }

  /**
   * Copies each description of the live device into descriptions, and into rDevice when one is
   * given, and returns how many differ from a stored value. Ids not yet in lengths take the length
   * of the live message's arguments, or -1 when it has none, which putMessageProcessArgs later
   * replaces with the first incoming length.
   */
  private int loadRecordsFromRunningDevice(Device rDevice, Device device) {
    Count descCount = new Count(0);
    Map<Integer, byte[]> desc = device.getDescriptions();
    desc.forEach((i, d) -> {
      if (rDevice != null) {
        rDevice.put(new Message(i, d, null, MessageFlags.MID_UPDATE), null);
      }
      String od = descriptions.get(i);
      String nd = new String(d);
      descriptions.put(i, nd);
      if (od != null && !od.equals(nd)) {
        descCount.count++;
      }
      if (!lengths.containsKey(i)) {
        Message msg = device.get(i, null);
        if (msg != null) {
          byte[] d1 = msg.getArgs();
          lengths.put(i, d1 != null ? d1.length : -1);
        }
      }
    });

    return descCount.count;
  }

  /**
   * Creates an empty record file for the id if none exists; returns true only when a file was
   * newly created.
   */
  private boolean initRecordFile(int mid) {
    File rf = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName + File.separator + RECORD_FILE + mid + ".r");
    if (!rf.exists()) {
      try {
        return rf.createNewFile();
      } catch (IOException e) {
        Notification.report(deviceName, Severity.WARNING, "Exception while initializing record file: " + e.getMessage());
        return false;
      }
    }
    return false;
  }

  /**
   * Mutable counter for loadRecordsFromRunningDevice, whose lambda cannot reassign a local
   * variable.
   */
  private class Count {
    public Count(int i) {
      this.count = i;
    }

    public int count;
  }

}
