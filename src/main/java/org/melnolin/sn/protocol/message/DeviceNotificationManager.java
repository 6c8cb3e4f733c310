package org.melnolin.sn.protocol.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.InterpreterParameterVars;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.SoundNotification;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/*
 * SmartNode - DeviceNotificationManager
 * 
 * This class checks the device for parameter values with a notification message.
 * These values end with an error or warning sign.
 * All parameters containing one of these signs at the end of a value are 
 * reported as an melnolin notification.
 * 
 */
public class DeviceNotificationManager {

  private static final int INTERVAL = 1;
  private static final Logger logger = LogManager.getLogger(DeviceNotificationManager.class);

  private long lastUpdateTimestamp = 0;
  private List<Integer> updateMessages = new CopyOnWriteArrayList<>();
  private boolean initMessages = false;
  private boolean pendingUpdate = false;
  private int errors = 0, warnings = 0;
  private Device device;
  private Properties params;
  private Map<String, String> notifications = new ConcurrentHashMap<>();
  private List<DeviceNotificationListener> listeners = new CopyOnWriteArrayList<>();

  DeviceNotificationManager(Device device) {
    this.device = device;
    this.params = DeviceAccess.getAdvancedDevelopmentFilters();
  }

  public int getIssueCount(Severity severity) {
    if (severity == Severity.ERROR) {
      return errors + device.getErrorCount();
    } else if (severity == Severity.WARNING) {
      return warnings;
    } else {
      return errors + warnings;
    }
  }

  public List<String> getListParametersWithIssues() {
    List<String> parameters = new ArrayList<>();
    for (Map.Entry<String, String> entry : notifications.entrySet()) {
      Severity severity = getSeverity(entry.getValue());
      if (severity == Severity.WARNING || severity == Severity.ERROR) {
        parameters.add(entry.getKey());
      }
    }
    parameters.addAll(device.getErrorParameters());

    return parameters;
  }

  /*
   * Interface for register as listener
   * to get notified when the device status changes.
   */
  public interface DeviceNotificationListener {

    /**
     * is called after a device parameter notification update
     * 
     * @param key variable name
     * @param message formatted variable value string
     * @param errorCount current count of all error variables for the listener's device
     * @param warningCount current count of all warning variables for the listeners device
     */
    void notifyParameterChange(String key, String message, int errorCount, int warningCount);
  }

  public void addListener(DeviceNotificationListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(DeviceNotificationListener listener) {
    if (listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  public void removeAllListeners() {
    listeners.clear();
  }

  protected void checkNotificationUpdates() {
    // limits the updates
    if (System.currentTimeMillis() - lastUpdateTimestamp > INTERVAL) {
      lastUpdateTimestamp = System.currentTimeMillis();
      processUpdates();
    } else {
      pendingUpdate = true; // check parameter changes in the next interval
    }
  }

  protected void notifyMessageUpdate(Message message) {
    // new value or pending check?
    if (updateMessages.contains(message.getNumber()) || pendingUpdate) {
      checkNotificationUpdates();
    }
  }

  private void initMessages() {
    List<Variable[]> variableList = device.getVariableList(params, false);

    if (!variableList.isEmpty()) {
      for (Variable var : variableList.get(0)) {
        InterpreterParameterVars ipvs =
            device.getMessageParser().getInterpreterVars(var.getName(), null, false);
        if (ipvs.list_values != null) {
          for (String value : ipvs.list_values.keySet()) {
            if (Variable.hasModifiers(value)) {
              Integer msgNum = device.getMessageParser().getMsgNum(var.getName());
              if (!updateMessages.contains(msgNum)) {
                updateMessages.add(msgNum);
              }
              break;
            }
          }
        }
      }
      initMessages = true;
    }
  }

  /*
   * this method searches all parameters for values ending with an error or warning sign
   * and reports changes of these values
   */
  private void processUpdates() {
    try {
      if (device.isFinishedLoading()) {
        if (!initMessages) {
          initMessages();
        }
        List<Variable[]> variableList = device.getVariableList(params, false);
        if (!variableList.isEmpty()) {
          Variable[] array = variableList.get(0);

          String deviceLabel = (device.getLabel() != null ? device.getLabel() : "Unknown");

          for (Variable var : array) {
            int msgNum = device.getMessageNum(var);
            String valueText = var.getFormattedValueStringWithModifier();
            if (Variable.hasModifiers(valueText)) {
              // parameter description changed?
              if (!notifications.containsKey(var.getName())
                  || !notifications.get(var.getName()).equals(valueText)) {
                // don't alert hidden parameters
                if (!var.isHidden()) {
                  String text = device.outputDevice(null, params, msgNum, msgNum);
                  text = text.trim();
                  Severity severity = getSeverity(valueText);                

                  Notification.report(deviceLabel, severity, text);
                }

                // issue a beep notification only on parameter changes
                if (Variable.isBeep(valueText)) {
                  boolean update =
                      (!notifications.containsKey(var.getName())
                          || !notifications.get(var.getName()).equals(valueText));
                  if (update) {
                    notifications.put(var.getName(), valueText);
                    SoundNotification.getInstance().playBeep();
                  }
                } else {
                  notifications.put(var.getName(), valueText);
                  refreshIssueCount(var.getName(), var.getFormattedValueStringWithModifier());
                }
              }
            } else {
              // changed from Issue to Info?
              if (notifications.containsKey(var.getName())) {
                if (!notifications.get(var.getName()).endsWith("_")) {
                  // don't alert hidden parameters
                  if (!var.isHidden()) {
                    String text = device.outputDevice(null, params, msgNum, msgNum);
                    text = text.trim();
                    Severity severity = getSeverity(valueText);
                    

                    Notification.report(deviceLabel, severity, text);
                  }
                }
                notifications.remove(var.getName());
                refreshIssueCount(var.getName(), var.getFormattedValueStringWithModifier());
              }
            }
          }
        }
      }
    } catch (IllegalStateException e) {
      logger.warn("Device not fully initialized");
    }
    pendingUpdate = false;
  }

  private void refreshIssueCount(String key, String message) {
	int errors=0,warnings=0;
	for (final String val : notifications.values()) {
	      Severity severity = getSeverity(val);
	      if (severity == Severity.ERROR) {
	    	  errors++;
	      } else if (severity == Severity.WARNING) {
	    	  warnings++;
	      }
	}
    // calculate error and warning count
    this.errors = errors;
    this.warnings = warnings;
    notifyListeners(key, message);
  }

  public void notifyListeners(final String key, final String message) {
    DeviceNotificationManager manager = this;
    DefaultScheduledExecutor.getExecutor()
        .schedule(
            () -> {
              for (DeviceNotificationListener listener : manager.listeners) {
                listener.notifyParameterChange(
                    key, message, manager.getIssueCount(Severity.ERROR), manager.getIssueCount(Severity.WARNING));
              }
            },
            0,
            TimeUnit.MILLISECONDS);
  }

  private Severity getSeverity(String message) {
    if (message.endsWith("!")) {
      return Severity.ERROR;
    } else if (message.endsWith("~")) {
      return Severity.WARNING;
    } else {
      return Severity.INFO;
    }
  }
}
