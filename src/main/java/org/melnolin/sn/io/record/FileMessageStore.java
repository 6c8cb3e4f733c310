/*
 * Keeps one FileDeviceMessageStore handler per device name in a shared map and sends each put,
 * query, delete and sync call to that device's handler. Handlers are created lazily by
 * getDeviceHandler: every lookup except deleteRecords(String) creates one for an unseen name, and
 * only putMessage asks for its files to be opened. A task scheduled by the constructor runs every
 * minute. It shuts down and removes handlers whose access has timed out, then rechecks free disk
 * space. While space is at or below 100,000,000 bytes, incoming messages are dropped. On-disk data
 * lives under user.dir/filePrefix + "records"/deviceName, which deleteOnFileSystem,
 * renameOnFileSystem and getDeviceList all build the same way.
 */
package org.melnolin.sn.io.record;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.SyncFailedException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class FileMessageStore extends MessageStore {

    private static final int ACCESS_TIMEOUT = 1 * 60 * 1000;
    private static final int DISK_100MB_WARN = 100000000;
    private static final int DISK_1GB_WARN = 1000000000;
    /**
     * Shortest gap, 24 hours in milliseconds, between two disk-space notifications of the same
     * kind in checkDiskSpace.
     */
    private static final int DISK_NOTIFICATION_INTERVAL = 24 * 60 * 60 * 1000;
    /**
     * Joined to filePrefix with no separator; for example, prefix "test_" gives
     * user.dir/test_records/<device>.
     */
    private static final String RECORD_DIR = "records";
    private static final String TAG = "Record Store";
    private static final Logger logger = LogManager.getLogger(FileMessageStore.class);
    static DeviceManager deviceManager = null;
    static String filePrefix = "";
    private static FileMessageStore instance = null;
    
    /**
     * While true, putMessage(String, Message) discards messages; only checkDiskSpace sets and
     * clears it.
     */
    private boolean lowDiskDetected = false;
    /**
     * Starts at 0, so the first under-1GB check always notifies, because currentTimeMillis() - 0
     * is far above 24 hours.
     */
    private long lastDiskSpaceNotification = 0;
    /**
     * ConcurrentHashMap iterators do not throw ConcurrentModificationException, so the stream
     * walks in deleteAllRecords and syncData can run while handlers are added or removed.
     */
    private final Map<String, FileDeviceMessageStore> devices;

    private FileMessageStore() {
        this.devices = new ConcurrentHashMap();
        //Initialize template manager
        TemplateManager.getInstance();
        // The lambda locks store, the same monitor as the synchronized instance methods, so expiry
        // cannot interleave with getDeviceHandler, deleteRecords or shutdownDeviceHandler.
        FileMessageStore store = this;
        // First run is one minute after construction, then once every minute.
        DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
            synchronized (store) {
                // Expired names are gathered during the scan and removed from the map after it.
                ArrayList<String> expiredDeviceNames = new ArrayList<>();
                for (Map.Entry<String, FileDeviceMessageStore> entry : store.devices.entrySet()) {
                    String deviceName = entry.getKey();
                    if (entry.getValue().isAccessTimeout()) {
                        // Passes true, the flag that shutdownDeviceHandler forwards as syncFiles.
                        entry.getValue().shutdown(true);
                        expiredDeviceNames.add(deviceName);
                    }
                }
                for (String deviceName : expiredDeviceNames) {
                    store.devices.remove(deviceName);
                }
            }
            // The disk check runs outside the lock, so it does not block handler lookups.
            store.checkDiskSpace();
        }, 1 * 60 * 1000, 1 * 60 * 1000, TimeUnit.MILLISECONDS);
        // An immediate check sets lowDiskDetected before any message can be written, rather than
        // waiting for the first scheduled run.
        store.checkDiskSpace();
    }

    /**
     * The first call constructs the store, which also starts the periodic expiry and disk task;
     * later calls return the same instance.
     */
    public static synchronized FileMessageStore getInstance() {
        if (instance == null) {
            instance = new FileMessageStore();
        }
        return instance;
    }
    
    /**
     * A null argument is ignored and the previous prefix is kept. The prefix is read each time a
     * path is built, so a change moves later lookups to a new directory.
     */
    public static void setFilePrefix(String fp) {
        if (fp != null){
            filePrefix = fp;
        }
    }
    
    public static DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public static void setDeviceManager(DeviceManager devMgr) {
        FileMessageStore.deviceManager = devMgr;
    }
    
    /**
     * Returns true once deleteDir has run, even if some individual deletions failed, because
     * deleteDir only logs its results. Any exception, for example an IOException during
     * canonicalisation, is reported as a warning and gives false.
     */
    static boolean deleteOnFileSystem(String deviceName) {
        File dir = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName);
        boolean deletionResult = false;
        try {
            // isInsideRecordDir skips names that resolve outside the records base or to the base
            // itself; for example "../x" resolves to user.dir/x and is left untouched.
            if (dir.exists() && isInsideRecordDir(dir)) {
                deleteDir(dir);
                deletionResult = true;
 
            }
        } catch (Exception e) {
            Notification.report(deviceName,
                    Severity.WARNING,
                    "Exception while deleting message data: " + e.getMessage());
        }
        return deletionResult;
    }

    /**Backup record data files by renaming parent directory
     * @param deviceName Device symbol to rename
     * @return True if backup was successful
     */
    static boolean renameOnFileSystem(String deviceName) {
        File dir = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR + File.separator + deviceName);
        boolean renamingResult = false;
        try {
            if (dir.exists() && dir.isDirectory() && isInsideRecordDir(dir)) {
                // The backup name is the device name, then "_corrupted_", then the local time
                // formatted as yyyyMMdd_HHmmss.
                String corruptedDirName = deviceName + "_corrupted_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
                // renameTo signals failure by returning false rather than throwing, and that value
                // is what the method returns.
                renamingResult = dir.renameTo(new File(dir.getParent() + File.separator + corruptedDirName));
            }
        } catch (Exception e) {
            Notification.report(deviceName,
                    Severity.WARNING,
                    "Exception while backuping message data: " + e.getMessage());
        }
        return renamingResult;
    }

    @Override
    public void putMessage(String deviceName, Message message) {
        // The handler, with files opened, is created before the recording and disk checks, so a
        // message that arrives while recording is off still registers the device.
        FileDeviceMessageStore store = getDeviceHandler(deviceName, true);
        if (isRecording() && store != null && !lowDiskDetected) {
            store.putMessage(message);
        }
    }

    @Override
    public void putMessage(Device device, Message message) {
        // A message is forwarded only when the label is non-null, does not start with "unknown",
        // and differs from the device name. For example, label "pump" with name "dev7" is stored
        // under "pump", while a label equal to the name is dropped.
        if (isRecording() && deviceManager != null) {
            String tag = FileMessageStore.deviceManager.getDeviceLabel(device);
            String deviceName = deviceManager.getDeviceName(device);
            if (tag != null && !tag.startsWith("unknown") && !tag.equals(deviceName)) {
                putMessage(tag, message);
            }
        }
    }

    @Override
    public MessageRecord[] getRecords(String deviceName, int tag, RecordParameters params) {
        // This lookup still creates an unopened handler for an unseen name. An empty array comes
        // back only for a null name or a failed creation, and the same holds for the other query
        // methods.
        FileDeviceMessageStore store = getDeviceHandler(deviceName, false);
        if (store != null) {
            return store.getRecords(tag, params);
        }
        return new MessageRecord[0];
    }

    @Override
    public MessageRecord[] getLatestRecords(String deviceName, int tag, int nRecords, boolean reverse) {
        FileDeviceMessageStore store = getDeviceHandler(deviceName, false);
        if (store != null) {
            return store.getLatestRecords(tag, nRecords, reverse);
        }
        return new MessageRecord[0];
    }

    @Override
    public VariableRecord[] getVariableRecords(String deviceName, String path, RecordParameters params, Properties properties) {
        FileDeviceMessageStore store = getDeviceHandler(deviceName, false);
        if (store != null) {
            return store.getVariableRecords(path, params, properties);
        }
        return new VariableRecord[0];
    }

    @Override
    public Map<String, VariableRecord[]> getVariableRecords(String deviceName, List<String> paths, RecordParameters params, Properties properties) {
        FileDeviceMessageStore store = getDeviceHandler(deviceName, false);
        if (store != null) {
            return store.getVariableRecords(paths, params, properties, false);
        }
        return new HashMap();
    }

    @Override
    public VariableRecord[] getCombinedVariableRecords(String deviceName, List<String> paths, RecordParameters params, Properties properties) {
        FileDeviceMessageStore store = getDeviceHandler(deviceName, false);
        if (store != null) {
            return store.getCombinedVariableRecords(paths, params, properties);
        }
        return new VariableRecord[0];
    }
    
    @Override
    public Device getRecordDevice(String deviceName, Properties properties) {
        FileDeviceMessageStore store = getDeviceHandler(deviceName, false);
        if (store != null) {
            return store.getRecordDevice();
        }
        return null;
    }

    /**
     * Reads the disk rather than the handler map, so devices that have no live handler are also
     * listed.
     */
    @Override
    public String[] getDeviceList() {
        List<String> deviceList = new ArrayList<>();
        File directory = null;
        try {
            directory = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR);
            File[] devices = directory.listFiles();
            if (devices != null) {
                for (File directory1 : devices) {
                    if (directory1.isDirectory()) {
                        File[] files = directory1.listFiles();
                        // A directory counts only when it holds more than one entry; one
                        // containing a single file is not listed. Renamed _corrupted_ directories
                        // are listed like any other.
                        if (files != null && files.length > 1) {
                            deviceList.add(directory1.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return deviceList.toArray(new String[deviceList.size()]);
    }

    @Override
    public boolean recordsExist(String deviceName) {
        boolean deviceExists = false;
        String[] deviceList = getDeviceList();
        for (String device : deviceList) {
            if (device.equals(deviceName)) {
                deviceExists = true;
            }
        }
        return deviceExists;
    }

    @Override
    public boolean descriptionsExist(String deviceName, String clientId) {
        return recordsExist(deviceName) || TemplateManager.getInstance().hasDescriptionTemplate(deviceName, clientId);
    }

    @Override
    public Map<Integer, byte[]> getDescriptions(String deviceName, String clientId) {
        // The template is used only when no handler comes back, which means a null name or a
        // failed creation.
        FileDeviceMessageStore store = getDeviceHandler(deviceName, false);
        if (store != null) {
            return store.getDescriptions();
        }
        return TemplateManager.getInstance().getParsedDescriptionTemplate(deviceName, clientId);
    }

    @Override
    public long getLastUpdated(String deviceName, int messageID) {
        FileDeviceMessageStore store = getDeviceHandler(deviceName, false);
        if (store != null) {
            return store.getLastUpdated(messageID);
        }
        return 0L;
    }

    @Override
    public long getLastUpdated(String deviceName, String path) {
        FileDeviceMessageStore store = getDeviceHandler(deviceName, false);
        if (store != null) {
            return store.getLastUpdated(path);
        }
        return 0L;

    }

    @Override
    public synchronized long deleteRecords(String deviceName) {
        FileDeviceMessageStore store = getDeviceHandler(deviceName, false, false);
        logger.debug("Deleting records for device: [{}] {}", deviceName, store);
        if (store != null) {
            store.deleteAllRecords();
            shutdownDeviceHandler(deviceName, true, false);
        } else {
            deleteOnFileSystem(deviceName);
        }
        logger.debug("Finished Deleting records for device: [{}]", deviceName);
        return 0;
    }

    @Override
    public long deleteRecords(String deviceName, int tag) {
        FileDeviceMessageStore store = getDeviceHandler(deviceName, false);
        if (store != null) {
            return store.deleteRecords(tag, true, true);
        }
        return 0;
    }

    @Override
    public long deleteAllRecords() {
        // Sums the counts from live handlers only; devices with records on disk but no loaded
        // handler are not touched.
        return devices.keySet().stream().
                map(devices::get).
                mapToLong(FileDeviceMessageStore::deleteAllRecords).
                sum();
    }

    @Override
    public void syncData() {
        // The handlers are copied into a list first, and each is then synced with both flags true.
        devices.keySet().stream().
                map(devices::get).
                collect(Collectors.toList()).
                forEach(store -> store.syncData(true, true));
    }

    @Override
    public void syncData(String deviceName) {
        // A null name does nothing; an unseen name gets an unopened handler created and synced.
        if (deviceName != null) {
            FileDeviceMessageStore store = getDeviceHandler(deviceName, false);
            if (store != null) {
                store.syncData(true, true);
            }
        }
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved first.
     * Path.startsWith compares whole name elements, so a sibling "records2" is not treated as
     * inside "records". The base itself is rejected.
     */
    private static boolean isInsideRecordDir(File dir) throws IOException {
        File base = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR).getCanonicalFile();
        File target = dir.getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory. Each result is only logged and never propagated.
     */
    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        boolean result = dir.delete();
        logger.debug("Deleting record file/dir " + dir.getName() + " result: " + result);
    }

    @Override
    public synchronized void shutdownDeviceHandler(String deviceName, boolean closeFiles, boolean syncFiles) {
        // With closeFiles false, a handler is shut down only if records exist on disk. With
        // closeFiles true and no live handler, the create-enabled lookup builds a new unopened
        // handler, which is then shut down and removed.
        if (closeFiles || recordsExist(deviceName)) {
            FileDeviceMessageStore store = getDeviceHandler(deviceName, false);
            if (store != null) {
                logger.debug("shutting down FileDeviceMessageStore for device [{}]", deviceName);
                store.shutdown(syncFiles);
                devices.remove(deviceName);
            }
        }
    }

    /**
     * Always passes create=true; the boolean given here is openFiles, not create.
     */
    private synchronized FileDeviceMessageStore getDeviceHandler(String deviceName, boolean openFiles) {
        return getDeviceHandler(deviceName, true, openFiles);
    }

    private synchronized FileDeviceMessageStore getDeviceHandler(String deviceName,
            boolean create, boolean openFiles) {
        if (deviceName == null) {
            return null;
        }
        // An existing handler is returned as is; with create false, an unseen name returns null.
        if (devices.containsKey(deviceName) || !create) {
            return devices.get(deviceName);
        }
        FileDeviceMessageStore handler;
        try {
            logger.debug("creating new FileDeviceMessageStore for device: [{}]", deviceName);
            handler = new FileDeviceMessageStore(this, deviceName,
                    openFiles);
            // The handler is put in the map before init(). If init() throws, the partly
            // initialised handler stays in devices.
            devices.put(deviceName, handler);
            handler.init();
            logger.debug("finished creating new FileDeviceMessageStore for device: [{}]", deviceName);
        } catch (FileNotFoundException e) {
            logger.warn("unable to create file message store", e);
            // Returns the handler registered at the put above if the constructor succeeded,
            // otherwise null.
            return devices.get(deviceName);
        } catch (SyncFailedException e) {
            logger.warn("synchronization of message store failed", e);
            // back up the corrupted files
            Notification.report(deviceName, Severity.WARNING, "Backuping corrupted files for device " + deviceName);

            String corruptedDirName = "_corrupted_"
                    + System.currentTimeMillis();

            // The device directory is moved aside with a timestamped name and null is returned. A
            // later lookup finds no map entry and tries creation again.
            renameOnFileSystem(deviceName);
            return null;
        }
        return handler;
    }

    /**
     * Example trace: 80 MB usable sets lowDiskDetected and sends an ERROR, repeated only after 24
     * hours. A later 500 MB reading clears the flag and sends an INFO. With the flag clear, 500 MB
     * sends a WARNING at most once per 24 hours, and 2 GB sends nothing.
     */
    private void checkDiskSpace() {
        boolean isBelow100MB;
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        try {
            // Queries the file store that holds the root of the working directory's path.
            FileStore store = Files.getFileStore(FileSystems.getDefault().getPath(System.getProperty("user.dir")).getRoot());
            logger.trace("disk available="
                    + numberFormat.format(store.getUsableSpace())
                    + ", total="
                    + numberFormat.format(store.getTotalSpace()));
            long usableSpace = store.getUsableSpace();
            // The threshold is decimal: 100,000,000 bytes.
            isBelow100MB = usableSpace <= 100000000L;
            if (isBelow100MB) {
                boolean firstTimeWarn =!this.lowDiskDetected;
                if (firstTimeWarn) {
                    this.lowDiskDetected = true;
                } else {
                    long timeSinceLastWarn = System.currentTimeMillis() - this.lastDiskSpaceNotification;
                    // From here on, firstTimeWarn means "notify now": either the first detection,
                    // or more than 24 hours since the last notification.
                    firstTimeWarn = timeSinceLastWarn > DISK_NOTIFICATION_INTERVAL;
                }
                if (firstTimeWarn) {
                    Notification.report(TAG, Severity.ERROR, "Less than 100 MB disk space detected, disabling message recording");
                    this.lastDiskSpaceNotification = System.currentTimeMillis();
                }
            } else {
                // The variable is reused and now holds usable space at or below 1,000,000,000
                // bytes.
                isBelow100MB = usableSpace <= 1000000000L;
                if (this.lowDiskDetected) {
                    // Clearing the flag does not update lastDiskSpaceNotification, so an under-1GB
                    // warning can follow at a later check once 24 hours have passed since the last
                    // notification.
                    this.lowDiskDetected = false;
                    Notification.report(TAG, Severity.INFO, "Disk space cleared, enabling message recording");
                } else {
                    if (isBelow100MB) {
                        long timeSinceLastWarn = System.currentTimeMillis() - this.lastDiskSpaceNotification;
                        if (timeSinceLastWarn > DISK_NOTIFICATION_INTERVAL) {
                            Notification.report(TAG, Severity.WARNING, "Less than 1GB disk space detected");
                            this.lastDiskSpaceNotification = System.currentTimeMillis();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // On failure the flags stay as they were, so recording stays blocked or allowed
            // according to the previous check.
            logger.warn("error querying space: " + e.toString());
        }
    }
}
