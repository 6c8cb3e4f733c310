/*
 * Keeps a registry of devices keyed by name, each held in a DeviceEntry that carries a label, a
 * description taken from message zero, an owner and bound/virtual flags; names this class
 * generates have the form "device<n>". The manager registers itself as each added device's state
 * listener, so loading events recompute the entry's label and description, run a session check
 * and, on a loading error, remove the device. Registered DeviceListeners hear about additions,
 * removals and label changes, always outside the map update for add and remove. Name lookups fall
 * back to matching an entry's label or description, and the name counter restarts at zero once the
 * map is empty.
 */
package org.melnolin.sn.protocol.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.CommandInterpreter;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public final class DeviceManager implements DeviceStateListener {

  private static final Logger logger = LogManager.getLogger(DeviceManager.class);

  /**
   * Concurrent map for single reads and writes; compound steps such as search-then-remove are
   * additionally guarded by synchronized (this).
   */
  private final Map<String, DeviceEntry> devices = new ConcurrentHashMap<>();
  /**
   * Appended to "device" by getNextDeviceName and reset to 0 in removeDevice when the last device
   * is removed.
   */
  private int deviceNameSequence;
  /**
   * Copy-on-write, so notification loops never see a ConcurrentModificationException when
   * listeners are added or removed meanwhile.
   */
  private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
  private final DeviceSessionManager sessionManager;
  private final SNProtocolManager protocolManager;
  private final DeviceInfo deviceInfo;

  public DeviceManager(SNProtocolManager manager) {
    this.protocolManager = manager;
    this.sessionManager = new DeviceSessionManager(this, manager);
    this.deviceInfo = new DeviceInfo(this);
  }

  /**
   * Builds a display string from message zero's output, or returns null when no messages are
   * loaded, the output is null or empty, or reading it throws. Line breaks become spaces, the
   * protocol name is appended in parentheses, the characters / ? | * \ # each become '-', then the
   * text is trimmed and runs of spaces are collapsed. Example: output "Pump\r\nA/1" with protocol
   * "X" gives "Pump  A/1 (X)", then "Pump  A-1 (X)", and finally "Pump A-1 (X)".
   */
  public static String calculateLabel(@Nonnull Device device, String protocolName) {
    try {
      if (device.getLoadedMessageCount() > 0) {
        String protocol = (protocolName != null) ? " (" + protocolName + ")" : "";
        String msg = device.getMsgZeroOutput();
        if (msg != null && msg.length() > 0) {
          msg = msg.replaceAll("\n", " ");
          msg = msg.replaceAll("\r", " ");
          msg = msg + protocol;
          msg = msg.replace('/', '-');
          msg = msg.replace('?', '-');
          msg = msg.replace('|', '-');
          msg = msg.replace('*', '-');
          msg = msg.replace('\\', '-');
          msg = msg.replace('#', '-');
          return msg.trim()
                  .replaceAll(" +", " ");
        }
      }
    } catch (IllegalStateException e) {
      // Device is not fully loaded yet.
      logger.warn(e);
    } catch (Exception e) {
      // Message[0] is invalid and cannot be parsed
      logger.error(e);
    }
    return null;
  }

  public SNProtocolManager getProtocolManager() {
    return protocolManager;
  }

  /**
   * Resolves through getDeviceEntry(String), so a label or description works as well as the map
   * key.
   */
  public Device getDevice(@Nonnull String name) {
    return Optional.ofNullable(getDeviceEntry(name)).map(DeviceEntry::getDevice).orElse(null);
  }

  public TextAccess getTextAccess(@Nonnull String name) {
    return Optional.ofNullable(getDevice(name)).map(Device::getTextAccess).orElse(null);
  }

  /**
   * Linear reverse lookup by equals; if the same device sits under several keys, any one of them
   * may be returned.
   */
  public String getDeviceName(@Nonnull Device device) {
    return devices.entrySet().stream()
        .filter(e -> e.getValue().getDevice().equals(device))
        .findAny()
        .map(Map.Entry::getKey)
        .orElse(null);
  }

  /**
   * Looks up the exact key only, without the label/description fallback, and prefers the
   * description over the label.
   */
  public String getDeviceLabel(@Nonnull String name) {
    return Optional.ofNullable(devices.get(name))
        .map(
            d -> {
              if (d.getDescription() != null) return d.getDescription();
              else return d.getLabel();
            })
        .orElse(null);
  }

  public String getDeviceLabel(@Nonnull Device device) {
    return Optional.ofNullable(getDeviceName(device)).map(this::getDeviceLabel).orElse(null);
  }

  /**
   * Unregistered devices report false.
   */
  public boolean isVirtual(@Nonnull Device device) {
    return Optional.ofNullable(getDeviceEntry(device)).map(DeviceEntry::isVirtual).orElse(false);
  }

  public void setVirtual(Device device, boolean virtual) {
    Optional.ofNullable(getDeviceEntry(device)).ifPresent(d -> d.setVirtual(virtual));
  }

  public String getOwner(Device device) {
    return Optional.ofNullable(getDeviceEntry(device)).map(DeviceEntry::getOwner).orElse(null);
  }

  public void setOwner(Device device, String owner) {
    Optional.ofNullable(getDeviceEntry(device)).ifPresent(d -> d.setOwner(owner));
  }

  /**
   * Returns a copy, so callers can iterate while devices are added or removed.
   */
  public List<String> getDeviceList() {
    synchronized (this) {
      return new ArrayList<>(devices.keySet());
    }
  }

  /**
   * Entries with a null owner never match.
   */
  public List<String> getDeviceList(@Nonnull String owner) {
    return devices.entrySet().stream()
        .filter(e -> owner.equals(e.getValue().getOwner()))
        .map(Map.Entry::getKey)
        .collect(Collectors.toList());
  }

  public void addDeviceAndReplaceDuplicate(@Nonnull Device device) {
    Objects.requireNonNull(device, "Device Reference is null");

    // Throwaway entry with a null label, never stored; only the label and description computed for
    // it under the name "deviceV" are used to look for a duplicate.
    DeviceEntry entry = new DeviceEntry(device, null, null, true);

    // register device as loadable
    device.addDeviceStateListener(this);

    // calculate label for initially loaded devices
    this.calculateLabel("deviceV", entry, entry.getDevice().isFinishedLoading());

    // check for a device with the same device name or description
    Device duplicateDevice = null;
    // Description is tried before label; getDevice also matches existing keys, labels and
    // descriptions, so a new device whose message zero yields "Pump A" replaces one already
    // described as "Pump A".
    if (entry.getDescription() != null) {
      duplicateDevice = this.getDevice(entry.getDescription());
    }
    if (duplicateDevice == null && entry.getLabel() != null) {
      duplicateDevice = this.getDevice(entry.getLabel());
    }

    // set (deviceX) name if there is a duplicate
    String duplicateDeviceName;
    // The replacement takes over the duplicate's key, so listeners see a removal followed by an
    // addition under the same name.
    if (duplicateDevice != null) {
      duplicateDeviceName = getDeviceName(duplicateDevice);
      this.removeDevice(duplicateDevice);
    } else {
      // Only a device with no duplicate consumes a new sequence number.
      duplicateDeviceName = getNextDeviceName();
    }
    addDevice(duplicateDeviceName, device, null, true);
  }

  /**
   * Creates a DefaultDevice whose initial label is its generated name and announces it as not yet
   * loaded.
   */
  public Device addDevice(boolean isDeviceBound) {
    logger.trace("adding new bound device");
    Device device = new DefaultDevice();
    device.addDeviceStateListener(this);

    String deviceName = getNextDeviceName();
    synchronized (this) {
      DeviceEntry entry = new DeviceEntry(device, null, deviceName, isDeviceBound);
      devices.put(deviceName, entry);
    }
    notifyAddDevice(deviceName, false);
    return device;
  }

  public Device createDevice() {
    return new DefaultDevice();
  }

  /**
   * A name already in the map is overwritten without notice; the label is computed inside the
   * lock, and listeners are told afterwards with the device's current loading state.
   */
  public void addDevice(
      String deviceName,
      Device device,
      CommandInterpreter interpreter,
      boolean isDeviceBound) {
    Objects.requireNonNull(deviceName, "Device name is null");
    Objects.requireNonNull(device, "Device reference is null");

    logger.trace("adding device {}", deviceName);
    synchronized (this) {
      DeviceEntry entry =
          new DeviceEntry(device, interpreter, deviceName, isDeviceBound);
      devices.put(deviceName, entry);

      // register device as loadable
      device.addDeviceStateListener(this);

      // calculate label for initially loaded devices
      this.calculateLabel(deviceName, entry, entry.getDevice().isFinishedLoading());
    }
    notifyAddDevice(deviceName, device.isFinishedLoading());
  }

  /**
   * Returns false for a device that is not registered; otherwise the key found first is removed,
   * the device leaves its loading session, and listeners are notified outside the lock.
   */
  public boolean removeDevice(@Nonnull Device device) {
    String deviceName = null;
    if (this.containsDevice(device)) {
      synchronized (this) {
        for (Map.Entry<String, DeviceEntry> entry : this.devices.entrySet()) {
          final String name = entry.getKey();
          final DeviceEntry deviceEntry = entry.getValue();
          if (deviceEntry.getDevice().equals(device)) {
            deviceName = name;
            break;
          }
        }
      }
      if (deviceName != null) {
        logger.debug("removing device {}" ,deviceName);
        this.devices.remove(deviceName);

        // remove from loading session
        this.sessionManager.clearLoadingDevice(device);

        // reset name sequence
        if (this.devices.size() == 0) {
          // Example: after device0 and device1 are both removed, the next generated name is
          // device0 again.
          deviceNameSequence = 0;
        }
      }
    }
    if (deviceName != null) {
      this.notifyRemoveDevice(deviceName, device.isFinishedLoading());
      return true;
    }
    return false;
  }

  /**
   * Goes through the unbinding path, so the device is detached from its protocol handler as well.
   */
  public boolean removeAndCloseDevice(@Nonnull String name) {
    Device device = getDevice(name);
    if (device != null) {
      return removeAndCloseDevice(device, true);
    }
    return false;
  }

  /**
   * Deletes the name's stored records from the default MessageStore before removing the device;
   * returns the record count, which is 0 when there is no store or no records, even if no device
   * has that name.
   */
  public synchronized long removeAndDestroyDevice(@Nonnull String name) {
    MessageStore messageStore = MessageStore.getDefaultMessageStore();
    long deleted = 0;
    if (messageStore != null) {
      if (messageStore.recordsExist(name)) {
        deleted = messageStore.deleteRecords(name);
      }
    }
    removeAndCloseDevice(name);
    return deleted;
  }

  private boolean containsDevice(@Nonnull Device device) {
    synchronized (this) {
      return devices.values().stream().anyMatch(e -> device.equals(e.getDevice()));
    }
  }

  /**
   * Null and already registered listeners are ignored.
   */
  public void addDeviceListener(DeviceListener deviceListener) {
    if (deviceListener != null && !listeners.contains(deviceListener)) {
      listeners.add(deviceListener);
    }
  }

  public void removeDeviceListener(DeviceListener deviceListener) {
    if (deviceListener != null && listeners.contains(deviceListener)) {
      listeners.remove(deviceListener);
    }
  }

  /**
   * Post-increment: the first call returns "device0", the next "device1".
   */
  public synchronized String getNextDeviceName() {
    return "device" + deviceNameSequence++;
  }

  /**
   * No-op for an unregistered device.
   */
  public void calculateLabel(@Nonnull Device device) {
    String name = getDeviceName(device);
    DeviceEntry entry = name != null ? devices.get(name) : null;
    if (entry != null) {
      calculateLabel(name, entry, entry.getDevice().isFinishedLoading());
    }
  }

  public DeviceInfo getDeviceInfo() {
    return this.deviceInfo;
  }

  public DeviceSessionManager getSessionManager() {
    return this.sessionManager;
  }

  // package visible access only

  boolean isDeviceBound(@Nonnull String name) {
    // Unknown names count as bound.
    return Optional.ofNullable(getDeviceEntry(name)).map(DeviceEntry::isBound).orElse(true);
  }

  void setBound(String name) {
    Optional.ofNullable(getDeviceEntry(name)).ifPresent(e -> e.setBound(true));
  }

  /**
   * Disables auto-load and clears drivers and state listeners before removal, so no further
   * loading events reach this manager. Returns true only if the device was registered and has now
   * been removed.
   */
  boolean removeAndCloseDevice(Device device, boolean unbind) {
    MessageCallable handler = device.getMessageHandler();
    if (unbind && handler != null && handler instanceof SNMessageProtocol) {
      ((SNMessageProtocol) handler).unbindDevice(device);
    }
    device.setAutoLoad(false);
    device.clearMessageDriver();
    device.clearAllDrivers();
    device.clearDeviceStateListeners();
    if (containsDevice(device) && removeDevice(device)) {
      return true;
    }
    return false;
  }

  // Implements DeviceStateListener methods

  @Override
  public void onDescriptionZeroLoaded(Device device) {
    // Recomputes the label with the device's own loading state, then lets the session manager
    // check for redundant devices; unregistered devices are ignored.
    if (device != null && containsDevice(device)) {
      String name = getDeviceName(device);
      DeviceEntry entry = devices.get(name);
      // calculate label after description zero has been loaded
      this.calculateLabel(name, entry, entry.getDevice().isFinishedLoading());

      // check if a synchronization with other redundant devices is necessary
      sessionManager.performSessionCheck(device);
    }
  }

  @Override
  public void onFinishedLoading(Device device) {
    // Passing true means a device that does not actually report finished gets the label "unknown"
    // plus its name suffix. After the session check, an INFO notification uses the
    // description-or-label, then parameters are checked for restore.
    if (device != null && containsDevice(device)) {
      String name = getDeviceName(device);
      DeviceEntry entry = devices.get(name);
      // calculate label after loading has finished
      this.calculateLabel(name, entry, true);

      // check if a synchronization with other redundant devices is necessary
      sessionManager.performSessionCheck(device);
      String label = getDeviceLabel(device);
      if (label != null) {
        Notification.report(
            label, Severity.INFO, String.format("Device finished loading: %s", label));
      }
      ParameterRestoreManager.getInstance()
          .performRestoreCheck(device, protocolManager);
    }
  }

  /**
   * Clears the loading session even for an unregistered device, then removes and closes it by
   * name, which also unbinds it.
   */
  @Override
  public void onLoadingError(Device device) {
    // remove from loading session
    this.sessionManager.clearLoadingDevice(device);
    // remove device from list, if it is still listed
    String name = getDeviceName(device);
    if (name != null) {
      this.removeAndCloseDevice(name);
    }
  }

  /**
   * Mutable per-device record: the label starts as the map key and is later replaced, and the
   * description is set from message zero once that can be parsed.
   */
  private static class DeviceEntry {

    private boolean bound;
    private String description = null;
    private Device device;
    private String label;
    private CommandInterpreter interpreter;
    private String owner = null;
    private boolean virtual = false;

    DeviceEntry(
        Device device,
        CommandInterpreter interpreter,
        String label,
        boolean isDeviceBound) {
      this.setDevice(device);
      this.setInterpreter(interpreter);
      this.setLabel(label);
      this.setBound(isDeviceBound);
    }

    Device getDevice() {
      return device;
    }

    void setDevice(Device device) {
      this.device = device;
    }

    CommandInterpreter getInterpreter() {
      return interpreter;
    }

    void setInterpreter(CommandInterpreter interpreter) {
      this.interpreter = interpreter;
    }

    String getLabel() {
      return label;
    }

    void setLabel(String label) {
      this.label = label;
    }

    String getDescription() {
      return description;
    }

    void setDescription(String description) {
      this.description = description;
    }

    boolean isBound() {
      return bound;
    }

    void setBound(boolean isBound) {
      bound = isBound;
    }

    String getOwner() {
      return owner;
    }

    void setOwner(String owner) {
      this.owner = owner;
    }

    boolean isVirtual() {
      return virtual;
    }

    void setVirtual(boolean virtual) {
      this.virtual = virtual;
    }
  }

  //// private members ////

  private DeviceEntry getDeviceEntry(@Nonnull String name) {
    // An exact key match wins; otherwise any entry whose label or description equals the name is
    // returned, or null.
    final Map<String, DeviceEntry> map = devices;
    return map.getOrDefault(
        name,
        map.values().stream()
            .filter(e -> name.equals(e.getLabel()) || name.equals(e.getDescription()))
            .findAny()
            .orElse(null));
  }

  /**
   * Returns the first entry whose device is equal, or null.
   */
  private DeviceEntry getDeviceEntry(Device device) {
    for (Map.Entry<String, DeviceEntry> entry : devices.entrySet()) {
      final DeviceEntry deviceEntry = entry.getValue();
      if (entry.getValue().getDevice().equals(device)) {
        return deviceEntry;
      }
    }
    return null;
  }

  /**
   * Sends the name and loading flag unchanged to every listener in registration order.
   */
  private void notifyAddDevice(final String name, final boolean finishedLoading) {
    logger.debug("Device added: " + name + " count: " + devices.size());
    listeners.forEach(l -> l.onAddDevice(name, finishedLoading));
  }

  private void notifyRemoveDevice(final String name, final boolean finishedLoading) {
    logger.debug("Device removed: " + name + " count: " + devices.size());
    listeners.forEach(l -> l.onRemoveDevice(name, finishedLoading));
  }

  /**
   * The suffix is everything after the first six characters, so "device12" gives "12"; a name
   * shorter than six characters throws StringIndexOutOfBoundsException, which the try below does
   * not catch.
   */
  private void calculateLabel(
      @Nonnull String deviceName, @Nonnull DeviceEntry entry, boolean finishedLoading) {
    Device device = entry.getDevice();
    String nameSuffix = deviceName.substring(6);
    // The caller says loading finished but the device disagrees, so the label becomes for example
    // "unknown12" and the description is left unchanged.
    if (finishedLoading && !device.isFinishedLoading()) {
      entry.setLabel("unknown" + nameSuffix);
    } else {
      try {
        // These filters let the variable tree include advanced, development and hidden variables.
        Properties params = new Properties();
        params.put("advanced", "true");
        params.put("development", "true");
        params.put("hidden", "true");

        if (device.getLoadedMessageCount() > 0) {
          String protocolName = null;
          if (protocolManager != null) {
            // The physical adapter's preset is used as the protocol name only for a device with a
            // static description zero.
            if (device.isStaticDescriptionZero()) {
              SNPhysicalProtocol protocol = protocolManager.getPhysicalAdapter(device);
              if (protocol != null) {
                protocolName = protocol.getPreset();
              }
            }
          }

          final String label = calculateLabel(device, protocolName);
          if (label != null) {
            entry.setDescription(label);
          }
          // The root node's text plus the suffix becomes the label unless the text is "var"; for
          // example, root "Motor" under "device3" gives "Motor3".
          if (device.isFinishedLoading()) {
            SNTreeNode node = device.getVariableTree(null, params);
            if (node != null) {
              String nodeDescription = node.getUserObject().toString();
              if (!nodeDescription.equals("var")) {
                entry.setLabel(nodeDescription + nameSuffix);
              }
            }
          }
        }
      } catch (IllegalStateException e) {
        // Device is not fully loaded yet.
        logger.warn(e);
      } catch (Exception e) {
        // Message[0] is invalid and cannot be parsed
        logger.error(e);
      }
    }
    // Copies the description to the device only when it differs, so an unchanged description does
    // not trigger another setLabel.
    if (entry.getDescription() != null
        && (device.getLabel() == null || !device.getLabel().equals(entry.getDescription()))) {
      device.setLabel(entry.getDescription());
    }

    // Listeners hear of label changes only when the caller passes true, and they are called while
    // holding the manager's lock.
    if (finishedLoading) {
      synchronized (this) {
        for (DeviceListener listener : this.listeners) {
          listener.onChangeDevice(deviceName, true);
        }
      }
    }
  }
}
