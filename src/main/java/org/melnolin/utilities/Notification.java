/*
 * An unchecked exception that also serves as a static reporting channel. report filters messages
 * by severity against the flow and debug switches, passes them to a registered handler instance or
 * prints them, and throws a new Notification for FATAL. An instance becomes the shared handler
 * through setAsDefaultHandler, and a subclass overrides handle to receive the messages.
 */
package org.melnolin.utilities;

import java.util.Date;

@SuppressWarnings("serial")
public class Notification extends RuntimeException {
  private static boolean debugSwitch;
  private static boolean flowSwitch;
  private int complete, total;
  private String reporter;
  private Severity severity;
  private String message;
  private int count;
  private long timestamp;
  private static Notification notifSystem;
  
  public 
  static 
  void 
  report(
    String reporter, 
    Severity severity, 
    String message) 
  throws Notification {
    report(reporter, severity, message, null, null);
  }
  
  public
  static
  void
  report(
    String reporter,
    Severity severity,
    String st1, String st2, String st3) 
  throws Notification {
    // FLOW passes only with flowSwitch set, and TRACE and DEBUG only with debugSwitch set; other
    // severities always pass.
    boolean fireOff = true && (flowSwitch || !severity.equals(Severity.FLOW));
    fireOff = fireOff && (debugSwitch || !(severity.equals(Severity.TRACE) || severity.equals(Severity.DEBUG)));
    if (notifSystem != null) {
      if (fireOff) 
        fireOff = notifSystem.handle(reporter, severity, st1, st2, st3);
    }
    // With a handler registered, nothing is printed; otherwise only the reporter, the severity and
    // the first string are printed.
    if (fireOff && notifSystem == null) {
      System.out.println(reporter + " " + severity.toString() + ": " + st1);
    }
    // FATAL throws regardless of the switches or the handler.
    if (severity.equals(Severity.FATAL))
      throw new Notification(reporter, severity, st1);
  }

  public
  Notification() {}

  public
  Notification(
    String reporter,
    Severity severity,
    String message) {
    this.reporter = reporter;
    this.severity = severity;
    this.message = message;
    // A new notification starts with a count of 1 and the current time in milliseconds.
    count = 1;
    Date d = new Date();
    this.timestamp = d.getTime();
  }

  public 
  void 
  setCompleteness(
    int complete, 
    int total) {
    this.complete = complete;
    this.total = total;
  }

  public
  String
  toString() {
    return reporter + " " + severity.toString() + ": " + message;
  }
  
  /**
   * The handler is static and shared by all callers, so the last instance to call this replaces
   * any earlier one.
   */
  protected void setAsDefaultHandler() { notifSystem = this; }
  
  public
  static
  synchronized
  void
  setDebug(
    boolean newDebug) {
    debugSwitch = newDebug;
  }
  
  public 
  static
  boolean
  getDebug() {
    return debugSwitch;
  }
  
  public 
  static
  synchronized
  void
  setFlow(
    boolean newFlow) {
    flowSwitch = newFlow;
  }
  
  public
  static
  boolean
  getFlow() {
    return flowSwitch;
  }
  
  public
  synchronized
  String
  getReporter() {
    return reporter;
  }

  public
  synchronized
  Severity
  getSeverity() {
    return severity;
  }
  
  public
  synchronized
  int
  getCount() {
    return count;
  }
  
  public
  synchronized
  String
  getMessage() {
    return message;
  }

  // Override discard() and handle() if a different notification system other than System.out is used.
  public static void log(String string, Severity severity, String st) {}

  public void discard() {}

  protected boolean handle(String reporter, Severity severity, String st1, String st2, String st3) { return true; }

}
