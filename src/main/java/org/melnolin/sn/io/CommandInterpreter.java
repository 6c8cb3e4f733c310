package org.melnolin.sn.io;

/**
 * Interprets the commands sent to a device; the DeviceManager keeps one per device entry.
 */
public interface CommandInterpreter {
}
