package org.melnolin.sn.io;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Message;

/**
 * Formats the answers of a device access, e.g. as plain text or JSON.
 */
public interface AccessFormat {

	String formatVariableOutput(SNTreeNode root, String status, AccessParameters parameters);

	String formatArgs(Message message);

	String formatCommandOutput(String message);

	String formatStatusOutput(String status, String message, long timestamp);

}
