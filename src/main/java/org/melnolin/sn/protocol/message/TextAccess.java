/*
 * Provides text-mode access to a Device: it reads variables as trees, renders them as plain "name
 * = value" lines, and sets values, optionally waiting until the device confirms them. Waiting uses
 * WaitRequest objects kept in the shared requests list under requestsLock. notifyUpdate and
 * notifyDiscard strike message numbers off each matching request and signal its condition once
 * none remain. The set-and-force paths register a request, send the value, wait, read the value
 * back and compare it with what was asked, for up to three rounds within one timeout budget. Its
 * own AccessFormat methods return bare status strings and hex-encoded arguments.
 */
package org.melnolin.sn.protocol.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.AccessFormat;
import org.melnolin.sn.io.AccessParameters;
import org.melnolin.sn.io.JSONAccessFormat;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;

/**
 * Every public entry that accepts a null AccessFormat falls back to this instance, so the format
 * methods near the end decide the plain-text shape of results.
 */
public class TextAccess implements AccessFormat {
	private static final Logger logger = LogManager.getLogger(TextAccess.class);
	public static final String STATUS_OK = "OK";
	public static final String STATUS_ERROR = "Error";
	/**
	 * Returned by the wait paths when a condition await runs out; not exposed like the other two
	 * status strings.
	 */
	private static final String STATUS_TIMEOUT = "Timeout";

	/**
	 * One minute in milliseconds. isTimestampValid rejects any timestamp at or beyond now plus
	 * this value.
	 */
	private static final int MAX_TIMESTAMP_FUTURE = 60000;
	/**
	 * Number of set-then-verify rounds in both set-and-force paths. Only the last round passes
	 * notify=true to getRawValue, so only a final mismatch is reported.
	 */
	private static final int MATCHING_RETRY_COUNT = 3;

	private Device device;
	/**
	 * Filled by setDevice and used whenever a caller passes null Properties. getRawValue also uses
	 * it when a preset template is given, ignoring the caller's properties.
	 */
	private final Properties defaultParams = new Properties();
	/**
	 * Shared between threads that wait and the notify methods. It is only touched while
	 * requestsLock is held. Each WaitRequest's condition is created from the same lock, so await
	 * releases it and lets notifyUpdate run.
	 */
	private final ArrayList<WaitRequest> requests = new ArrayList<WaitRequest>();
	private final Lock requestsLock = new ReentrantLock();
	/**
	 * Default in milliseconds for the convenience overloads. checkTimeout may still raise it.
	 */
	private int timeout = 15000;
	/**
	 * Only read by checkTimeout. While it is null, timeouts pass through unchanged. It is separate
	 * from device.getMessageHandler(), which the retry pauses use.
	 */
	private MessageCallable messageHandler = null;

	/**
	 * With a null device the field stays null and defaultParams stays empty. getHTMLContent and
	 * getTextContent check for this and return null.
	 */
	public TextAccess(Device device) {
		setDevice(device);
	}

	public void setMessageHandler(MessageCallable messageHandler) {
		this.messageHandler = messageHandler;
	}

	/**
	 * Used as the source name of every Notification.report call in this class.
	 */
	public String getTag() {
		String deviceTag = device.getLabel();
		if (deviceTag == null) {
			deviceTag = "TextAccess";
		}
		return deviceTag;
	}

	/**
	 * Get argument data and use the provided format to turn in into a string
	 * 
	 * @param msgnum Message number
	 * @param format Output format
	 * @return null if message number does not exist, formatted string otherwise
	 */
	@Nullable
	public String getArguments(int msgnum, @Nullable AccessFormat format) {
		// A null format selects this class's own plain-text formatting.
		if (format == null) {
			format = this;
		}
		// Yields null both for an unknown message number and for a message without arguments. With
		// this class as format, the arguments come back as hex without spaces.
		Message msg = device.get(msgnum, null);
		if (msg != null) {
			if (msg.getArgs() != null) {
				return format.formatArgs(msg);
			}
		}
		return null;
	}

	/**
	 * Build node which represents a list selection
	 * 
	 * @param selectorNode Root node to setup
	 * @param value String used to select value from list
	 * @return Updated selectorNode
	 */
	public static SNTreeNode prepareVectorSet(SNTreeNode selectorNode, String value) {
		// Strips one pair of surrounding quotes, and the two ends may be different quote kinds.
		// For example "\"on\"" becomes on and "'on\"" also becomes on.
		if ((value.startsWith("\"") || value.startsWith("'")) && (value.endsWith("\"") || value.endsWith("'"))) {
			value = value.substring(1, value.length() - 1);
		}
		String value_ = Variable.removeformatFromListValue(value);

		/*
		 * If the string contains a ~ character at start select all values from
		 * list except given item. Otherwise select given values, all other
		 * values are discarded
		 */
		String valueSelector = value_;
		// A leading ~ is removed only for matching, so "~auto" is compared as "auto" while value_
		// keeps the tilde.
		if (value_.startsWith("~")) {
			valueSelector = value_.substring(1);
		}
		// Children whose list values do not contain the selector get their own current value
		// prefixed with ~. Children that match, or that have no list values at all, take value_ as
		// given. Example: with value "~auto", a child listing auto gets "~auto", and a child
		// listing only manual gets "~" plus its present value.
		for (int index = 0; index < selectorNode.getChildCount(); index++) {
			SNTreeNode childNode = selectorNode.getChildAt(index);
			String[] listValues = childNode.getUserObject().getListValues();
			boolean select = false;
			if (listValues != null) {
				for (String listItem : listValues) {
					if (listItem.equals(valueSelector)) {
						select = true;
						break;
					}
				}
				if (!select) {
					// The timestamp is the current time, so each child carries the moment of the
					// selection.
					childNode.getUserObject().setValue(String.format("~%s", childNode.getUserObject().getValue().toString()), System.currentTimeMillis());
					continue;
				}
			}
			childNode.getUserObject().setValue(value_, System.currentTimeMillis());//TODO List selector?
		}
		return selectorNode;
	}

	/**
	 * Set message number to new payload
	 * 
	 * @param msgnum Message number to set
	 * @param data New data for message
	 * @param format Output format
	 * @return Status information in output format
	 */
	public String setArguments(int msgnum, @Nullable byte[] data, @Nullable AccessFormat format) {
		if (format == null) {
			format = this;
		}
		//TODO Check if message is present in device/read only/not listening to serial
		Message msg = new Message(msgnum, null, data, org.melnolin.sn.protocol.message.MessageFlags.MID_QUERY_ARG);
		device.sendMessage(msg);
		return format.formatStatusOutput("OK", "Argument update sent", System.currentTimeMillis());
	}

	/**
	 * Resolves a filter into a value tree, either vector parameters or the variable tree. When a
	 * preset template is given and the status is ACK or NORMAL, it checks that the returned values
	 * equal the template. The result wrapper has a null node on every failure, and match is false
	 * only for a value mismatch.
	 */
	public NodeWrapper getRawValue(String filter, String status, Properties params, SNTreeNode usePresetTemplate,
			boolean notify) {
		try {
			// An excluded filter returns at once without touching the device data.
			if (device.getMessageParser().isExcludedFilter(filter, params != null ? params : defaultParams)) {
				return new NodeWrapper(null, STATUS_ERROR, filter
						+ " is in section not available with given access parameters");
			}

			SNTreeNode rootnode = null;
			String format = STATUS_OK;
			boolean match = true;
			if (device.getMessageParser().isVector(filter, false)) {
				rootnode = device.getMessageParser().getVectorParameters(filter, (params != null && usePresetTemplate == null) ? params
						: defaultParams);
			}
			else {
				rootnode = device.getVariableTree((filter != null ? new Variable(filter, null, null, Variable.Type.PARAMETER) : null),
						(params != null && usePresetTemplate == null) ? params : defaultParams);
			}
			// A missing tree keeps match true, so the set-and-force callers return this error at
			// once instead of retrying.
			if (rootnode == null) { //We didn't get any data; return error state
				status = STATUS_ERROR;
				format = "Unable to get value of " + filter;
				match = true;
			}
			else if (usePresetTemplate != null
					&& (status.equals(MessageStatus.ACK.toString()) || status.equals(MessageStatus.NORMAL.toString()))) {
				//Check if status is ACK or NORMAL and if the updated values of the result matches the required values
				match = matchingValues(rootnode, usePresetTemplate);
				if (!match) {
					// The set-and-force callers pass true only on their last round, so mismatches
					// in earlier rounds stay silent.
					if (notify) {
						Notification.report(getTag(), Severity.ERROR, String.format(
								"Cannot set %s to %s, device responded with %s", filter, formatNode(usePresetTemplate),
								formatNode(rootnode)));
					}
					status = STATUS_ERROR;
					// Marks the filter as ERROR in the parser and drops the node. Together with
					// match=false, this makes the callers retry after a round-trip pause.
					device.getMessageParser().setStatus(filter, MessageStatus.ERROR);
					format = filter + " values not matching";
					rootnode = null;
				}
			}

			// On success the message field holds "OK", while status carries the caller's string
			// unchanged.
			NodeWrapper retval = new NodeWrapper(rootnode, status, format);
			retval.setMatch(match);
			return retval;
		}
		catch (IllegalStateException e) {
			// Only IllegalStateException is turned into an error wrapper; other exceptions reach
			// the caller.
			return new NodeWrapper(null, STATUS_ERROR, String.format("Exception while getting value of %s:%s ", filter, e.getMessage()));
		}
	}

	public String getValue(String filter, String status, long timestamp, AccessParameters params, AccessFormat format,
			Properties props, SNTreeNode usePresetTemplate) {
		// notify is true, but a notification can only happen when a template is given and the
		// values differ.
		SNTreeNode n = getRawValue(filter, status, props, usePresetTemplate, true).getNode();
		if (format == null) {
			format = this;
		}
		// With this class's format, the result is just "Error", because formatStatusOutput drops
		// the message text.
		if (n == null) { //We didn't get any data; return error state
			return format.formatStatusOutput(STATUS_ERROR, "Unable to get value of " + filter, System.currentTimeMillis());
		}
		else {
			return format.formatVariableOutput(n, status, params);
		}
	}

	/**
	 * Shorthand that reads without a preset template, so no value comparison takes place.
	 */
	public NodeWrapper getRawValue(String filter, String status, long p1, AccessParameters p2, Properties props) {
		return getRawValue(filter, status, props, null, true);
	}

	public String getValue(String filter, String status, long timestamp, AccessParameters params, AccessFormat format,
			Properties props) {

		return getValue(filter, status, timestamp, params, format, props, null);
	}

	/**
	 * Reads with status OK and no template. The unit flag decides whether a leaf's unit follows
	 * its value, as in "name = value unit".
	 */
	public String getValue(String filterString, boolean showUnit, Properties props) {
		AccessParameters params = new AccessParameters();
		params.unit = showUnit;
		return getValue(filterString, STATUS_OK, -1, params, null, props);
	}

	/**
	 * Returns the value once every message behind the filter is newer than afterTimestamp. If
	 * updatedSinceTimestamp is set, every message must instead be newer than the moment of the
	 * check. When both are non-positive, it reads immediately without waiting.
	 */
	public NodeWrapper waitRawValue(String filter, AccessParameters params, int timeout, long afterTimestamp,
			long updatedSinceTimestamp, Properties props, boolean autoquery) {
		// Negative values are clamped before the validity check, and 0 later means no after
		// condition.
		if (afterTimestamp < 0) {
			afterTimestamp = 0;
		}
		// Example: at now=1,000,000 a timestamp of 1,060,000 is rejected and 1,059,999 is
		// accepted.
		if (!isTimestampValid(afterTimestamp)) {
			return new NodeWrapper(null, STATUS_ERROR, "Invalid after timestamp: " + afterTimestamp);
		}
		int adjustedTimeout = checkTimeout(timeout);
		try {
			if (afterTimestamp > 0 || updatedSinceTimestamp > 0) {
				// Sleeps until afterTimestamp. A value of 0 or a time already past returns at
				// once.
				waitTimeStamp(afterTimestamp);
			}
			else {
				return getRawValue(filter, STATUS_OK, -1, params, props);
			}

			int[] msg = device.getMessageDependencyList(filter, false, true);
			ArrayList<Integer> waitMsgList = new ArrayList<Integer>();
			long currentTimestamp = System.currentTimeMillis();
			//Check if message is up to date

			for (int messageNumber : msg) {
				Message checkMsg = device.get(messageNumber, null);
				// currentTimestamp is taken after the sleep. So with updatedSinceTimestamp set,
				// any message not updated since this moment is treated as stale, which forces
				// fresh data for all of them.
				if ((afterTimestamp > 0 && checkMsg.getLastUpdated() < afterTimestamp)
						|| (updatedSinceTimestamp > 0 && checkMsg.getLastUpdated() < currentTimestamp)) {
					waitMsgList.add(messageNumber);
				}
			}
			if (!waitMsgList.isEmpty()) {
				//Check if we really need to wait
				WaitRequest request = new WaitRequest(waitMsgList, System.currentTimeMillis());
				try {
					// The lock is taken before registering, so a reply cannot be processed between
					// registration and await. await then releases the lock for notifyUpdate.
					requestsLock.lock();
					requests.add(request);
					// sendNecessaryQueries sends only if updatedSinceTimestamp has already passed.
					// Otherwise performWait sends the queries once that time arrives.
					if (autoquery) {
						sendNecessaryQueries(waitMsgList, updatedSinceTimestamp);
					}
					// The finally block removes the request on every exit path, so stale requests
					// never keep collecting updates.
					if (!performWait(request, waitMsgList, adjustedTimeout, updatedSinceTimestamp)) {
						return new NodeWrapper(null, STATUS_TIMEOUT, "Request timeout");
					}
				}
				finally {
					requests.remove(request);
					requestsLock.unlock();
				}
				// The request's status is the last one reported for one of its messages, and it
				// becomes the status of the read.
				return getRawValue(filter, request.getStatus().toString(), -1, params, props);
			}
			else {
				//Getting here means message is present
				return getRawValue(filter, "OK", -1, params, props);
			}
		}
		catch (IllegalStateException | InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see the interruption.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return new NodeWrapper(null, STATUS_ERROR, "Exception while performing wait request: " + e.getMessage());
		}
	}

	/**
	 * Caller must hold requestsLock
	 * 
	 * @param request Request to wait for
	 * @param waitMsgList List of IDs the request needs
	 * @param timeout Timeout to wait in milliseconds
	 * @param updatedSinceTimestamp Do a query after this timestamp is reached
	 * @return true if the condition has been signaled, false if wait terminated
	 *         due to timeout
	 * @throws InterruptedException
	 */
	private boolean performWait(WaitRequest request, ArrayList<Integer> waitMsgList, int timeout,
			long updatedSinceTimestamp) throws InterruptedException {
		// Splits the timeout around the query time. Example: timeout 5000 and
		// updatedSinceTimestamp = now+2000 give a first await of up to 2000, then queries, then up
		// to 3000 more. With now+8000, or even now+5000, the full 5000 is one plain wait and no
		// query is sent. A past timestamp also gives one plain wait.
		long currentSystemTime = System.currentTimeMillis();
		long waitTimeout = timeout;
		long preQueryTimeout = 0;
		if (updatedSinceTimestamp > currentSystemTime) { //If an updated timestamp is set use timeout value until updated timestamp, wait after query until wait condition times out
			preQueryTimeout = updatedSinceTimestamp - currentSystemTime;
			if (preQueryTimeout < waitTimeout) {
				waitTimeout = preQueryTimeout;
				preQueryTimeout = timeout - waitTimeout;
			}
			else {
				preQueryTimeout = 0; //Don't add query timeout if after-time exceeds timeout time
			}

		}
		// The loop re-checks the status after each wakeup and leaves once the status is no longer
		// WAITING.
		while (request.getStatus() == MessageStatus.WAITING) {
			if (!request.statusChangeCondition.await(waitTimeout, TimeUnit.MILLISECONDS)) {
				if (preQueryTimeout > 0) { //Send and wait for query
					sendNecessaryQueries(waitMsgList, updatedSinceTimestamp);
					// The boolean from this second await is returned as is, without re-checking
					// the request status.
					return request.statusChangeCondition.await(preQueryTimeout, TimeUnit.MILLISECONDS);
				}
				return false;
			}
		}
		return true;
	}

	private void sendNecessaryQueries(ArrayList<Integer> waitMsgList, long updatedSinceTimestamp) {
		// A future action timestamp sends nothing. Otherwise each listed message gets a
		// MID_QUERY_ARG query without payload.
		if (updatedSinceTimestamp <= System.currentTimeMillis()) { //Action timestamp reached
			for (int queryMessage : waitMsgList) {
				Message queryMsg = new Message(queryMessage, null, null,
						org.melnolin.sn.protocol.message.MessageFlags.MID_QUERY_ARG);
				device.put(queryMsg, null);
				logger.debug("Send query for " + queryMessage);
			}
		}
	}

	public String waitValue(String filter, AccessParameters params, AccessFormat format, int timeout,
			long afterTimestamp, long updatedSinceTimestamp, Properties props, boolean autoquery) {

		if (format == null) {
			format = this;
		}

		// A node present means success and is formatted as a variable. Otherwise the wrapper's
		// status and message go to the status output.
		NodeWrapper n = waitRawValue(filter, params, timeout, afterTimestamp, updatedSinceTimestamp, props, autoquery);
		SNTreeNode rootnode = n.getNode();
		if (rootnode != null) {
			return format.formatVariableOutput(rootnode, n.getStatus(), params);
		}
		return format.formatStatusOutput(n.getStatus(), n.getMessage(), System.currentTimeMillis());
	}

	public String waitValue(String filterString, boolean showUnit, Properties props) {
		AccessParameters params = new AccessParameters();
		params.unit = showUnit;

		// Both timestamps are -1, so waitRawValue clamps the first to 0 and reads at once without
		// any wait.
		return waitValue(filterString, params, null, this.timeout, -1, -1, props, true);
	}

	/**
	 * Returns the message numbers from device.setValue. Any caught exception yields an empty
	 * array, which setAndForceRawValue treats as failure.
	 */
	public int[] setValue(SNTreeNode nodes) {
		try {
			Notification.report(getTag(), Severity.FLOW,  System.currentTimeMillis() + " setValue " + nodes);
			return device.setValue(nodes);
		}
		catch (IllegalArgumentException | SNException | NullPointerException e) {
			return new int[0];
		}
	}

	/**
	 * Converts the raw values in place and sends them without waiting. "OK" only means the value
	 * was handed to the device, and SNException reaches the caller.
	 */
	public String sendValue(SNTreeNode nodes, AccessFormat format) throws SNException {
		if (format == null) {
			format = this;
		}
		Notification.report(getTag(), Severity.FLOW,  System.currentTimeMillis() + " setValue " + nodes);
		prepareTraverseValues(nodes);
		device.sendValue(nodes);
		return format.formatStatusOutput(STATUS_OK, "Value sent", System.currentTimeMillis());
	}

	/**
	 * The Variable is built from the original, possibly quoted, text, but its value is then
	 * replaced by the parsed form of the unquoted text. The private setAndForceValue compares the
	 * returned string with STATUS_OK. That only works because formatCommandOutput here returns its
	 * argument unchanged.
	 */
	public String setValue(String filter, String value, AccessFormat format) {
		if (format == null) {
			format = this;
		}
		try {
			Variable var = new Variable(filter, value, null, Variable.Type.PARAMETER);
			if ((value.startsWith("\"") || value.startsWith("'")) && (value.endsWith("\"") || value.endsWith("'"))) {
				value = value.substring(1, value.length() - 1);
			}
			Serializable tval = device.parseValue(filter, value);
			if (device.isSoftValue(value)) {
				var.setSoftValue(true);
			}
			var.setValue(tval, System.currentTimeMillis());
			Notification.report(getTag(), Severity.FLOW,  System.currentTimeMillis() + " setValue " + filter + " value: " + value);
			return format.formatCommandOutput(device.setValue(var) ? STATUS_OK : STATUS_ERROR);
		}
		catch (IllegalArgumentException | SNException | NullPointerException e) {
			return format.formatStatusOutput(STATUS_ERROR, "Exception while setting value: " + e.getMessage(), System.currentTimeMillis());
		}
	}

	public String setValue(String filter, String value) {
		return setValue(filter, value, null);
	}

	/**
	 * Queries every message behind the filter. It stops at the first message that has a pending
	 * query, or when there is no message layer; queries already put earlier in the loop stay sent.
	 * An empty dependency list returns OK.
	 */
	public String sendQueries(String filter, AccessFormat format) {
		if (format == null) {
			format = this;
		}
		int[] list = device.getMessageDependencyList(filter, false, true);
		for (int messageNumber : list) {
			if (device.getMessageHandler() != null
					&& device.getMessageHandler().getPendingMessage(messageNumber, false) == null) {
				device.put(new Message(messageNumber, null, null,
						org.melnolin.sn.protocol.message.MessageFlags.MID_QUERY_ARG), null);
			}
			else { // layer not available or query already present
				return format.formatStatusOutput(STATUS_ERROR, "Unable to send queries, message layer unavailable or query already present", System.currentTimeMillis());
			}
		}
		return format.formatStatusOutput(STATUS_OK, "Queries sent", System.currentTimeMillis());
	}

	/**
	 * Walks the tree depth-first and replaces each parameter's raw value with the parsed form of
	 * its trimmed, unquoted text. Structures recurse, and other types are left alone. It returns
	 * the same node object, not a copy.
	 */
	private SNTreeNode prepareTraverseValues(SNTreeNode node) throws SNException {
		if (node != null) {
			Variable var = node.getUserObject();
			if (var.getType() == Variable.Type.PARAMETER) {
				if (var.getRawValue() != null) {
					String filter = var.getName();
					String value = var.getRawValue().toString().trim();
					if ((value.startsWith("\"") || value.startsWith("'")) && (value.endsWith("\"") || value.endsWith("'"))) {
						value = value.substring(1, value.length() - 1);
					}
					Serializable tval = device.parseValue(filter, value);
					if (device.isSoftValue(value)) {
						var.setSoftValue(true);
					}
					var.setValue(tval, System.currentTimeMillis());
				}
			}
			else if (var.getType() == Variable.Type.STRUCTURE) {
				for (int j = 0; j < node.getChildCount(); j++) {
					SNTreeNode childNode = node.getChildAt(j);
					prepareTraverseValues(childNode);
				}
			}
		}
		return node;
	}

	/**
	 * Sends a tree of values and then confirms them. Each round registers a WaitRequest for all
	 * dependent messages, sends the tree, waits for replies, and reads the tree back for
	 * comparison with the requested values. A mismatch pauses one round trip and tries again, up
	 * to MATCHING_RETRY_COUNT rounds within adjustedTimeout.
	 */
	public NodeWrapper setAndForceRawValue(SNTreeNode node, AccessParameters params, int timeout,
			long afterTimestamp, Properties props) {
		int adjustedTimeout = checkTimeout(timeout);
		NodeWrapper retval = null;
		SNTreeNode usePresetTemplate = null;
		try {
			String filter = node.getUserObject().getName();
			// The template is the caller's node itself, now holding parsed values, and the
			// read-back values are compared with it.
			usePresetTemplate = prepareTraverseValues(node);
			int[] msgDependencyList = device.getMessageDependencyList(filter, false, true);
			// Without dependencies there is nothing to wait on, so it aborts before sending
			// anything.
			if (msgDependencyList.length == 0) {
				Notification.report(getTag(), Severity.FLOW, "setValue abort, unable to calculate dependencies. ");
				return new NodeWrapper(null, "Error", " Unable to calculate message dependencies");
			}
			// A far-future timestamp is ignored here rather than rejected with an error as
			// waitRawValue does.
			if (afterTimestamp > 0 && isTimestampValid(afterTimestamp)) {
				waitTimeStamp(afterTimestamp);
			}
			// The start time is fixed once, so all rounds share one time budget. actionCount++ is
			// post-increment, so the body sees 1, 2 and 3, and the third round is the one that
			// notifies.
			long actionStartTimestamp = System.currentTimeMillis();
			int actionCount = 0;
			//Set and forget - check need to wait for timestamps
			while ((System.currentTimeMillis() - actionStartTimestamp) < adjustedTimeout
					&& (actionCount++ < MATCHING_RETRY_COUNT)) {
				WaitRequest request = new WaitRequest(msgDependencyList, actionStartTimestamp);
				int[] result;
				try {
					// The request is registered before the value is sent, so a reply that comes
					// back at once is matched to it.
					requestsLock.lock();
					requests.add(request);
					result = setValue(usePresetTemplate);
					// Dependencies missing from the result get no reply, so they are forced out of
					// the request. Their updateMsg call keeps the request's current status.
					if (result.length > 0) {
						for (int msg : msgDependencyList) {
							if (!contains(result, msg)) {
								request.updateMsg(msg, request.getStatus(), true);
							}
						}
						//If no message is left to wait for, the request is complete with status NORMAL
						if (request.getRemainingMsgCount() == 0) {
							request.setStatus(MessageStatus.NORMAL);
						}
						while (request.getStatus() == MessageStatus.WAITING) {
							// A timeout marks the filter ERROR and ends all rounds without
							// retrying.
							if (!request.statusChangeCondition.await(adjustedTimeout, TimeUnit.MILLISECONDS)) {
								device.getMessageParser().setStatus(filter, MessageStatus.ERROR);
								return new NodeWrapper(null, STATUS_TIMEOUT, "Request timeout");
							}
						}
					}
				}
				finally {
					requests.remove(request); // FIXME, move outside try-finally?
					requestsLock.unlock();
				}
				if (result.length > 0) {
					// A WRITE_ONLY result cannot be read back, so it returns without a comparison.
					if (request.getStatus() == MessageStatus.WRITE_ONLY) {
						return new NodeWrapper(null, request.getStatus().toString(), "Write request complete");
					}
					retval = getRawValue(filter, request.getStatus().toString(), props, usePresetTemplate, actionCount == MATCHING_RETRY_COUNT); //Get value if possible somehow
					// isMatch is also true when the read failed with a null node, so that error
					// ends the rounds instead of retrying.
					if (retval != null && retval.isMatch()) { // Check if we got values back, if not restart request
						Notification.report(getTag(), Severity.FLOW, "Finished setValue wait request " + retval);
						return retval;
					}
					if (device.getMessageHandler() != null) {
						// Pauses for the device handler's round-trip interval before sending
						// again. Without a handler the next round starts at once.
						waitTime(device.getMessageHandler().getRoundtripInterval());
					}
				}
				else { //TODO make that a recoverable error?
					Notification.report(getTag(), Severity.FLOW, "setValue abort, unable to calculate message updates. ");
					return new NodeWrapper(null, STATUS_ERROR, "Unable to calculate message updates. ");
				}
			}
		}
		catch (IllegalStateException | InterruptedException | SNException e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			Notification.report(getTag(), Severity.WARNING,  System.currentTimeMillis() + " setValue abort, exception: "
					+ e.getMessage());
			return new NodeWrapper(null, STATUS_ERROR, "Value set exception " + e.getMessage());
		}
		// Reached when the time budget or the rounds run out. The last mismatched wrapper, with a
		// null node and an Error status, is returned if there was one.
		return (retval != null ? retval : new NodeWrapper(null, STATUS_ERROR, "Unable to complete value set request"));
	}

	/**
	 * Uses the instance timeout, no after timestamp, default AccessParameters and this class's
	 * text format.
	 */
	public String setAndForceValue(SNTreeNode node, Properties props) {
		AccessParameters parameters = new AccessParameters();
		NodeWrapper node_ = setAndForceRawValue(node, parameters, timeout, -1, props);
		return (node_.getNode() != null) ? formatVariableOutput(node_.getNode(), node_.getStatus(), parameters) : formatStatusOutput(node_.getStatus(), node_.getMessage(), System.currentTimeMillis());

	}

	public String setAndForceValue(SNTreeNode node, AccessParameters params, AccessFormat format, int timeout,
			long afterTimestamp, Properties props) {

		if (format == null) {
			format = this;
		}
		NodeWrapper node_ = setAndForceRawValue(node, params, timeout, afterTimestamp, props);
		return (node_.getNode() != null) ? format.formatVariableOutput(node_.getNode(), node_.getStatus(), params) : format.formatStatusOutput(node_.getStatus(), node_.getMessage(), System.currentTimeMillis());
	}

	public String setAndForceValue(String filterString, String val, boolean showUnit, Properties props) {
		AccessParameters parameters = new AccessParameters();
		parameters.unit = showUnit;
		// Goes to the private single-message overload, which sets the value by filter and value
		// text.
		return setAndForceValue(filterString, val, parameters, null, timeout, -1, props);
	}

	public String getHTMLContent(String filter, Properties props, int timeout, long afterTimestamp,
			long updatedSinceTimestamp) {
		// Limits the output to message numbers 0 through 1024.
		return getHTMLContent(filter, props, 0, 1024, timeout, afterTimestamp, updatedSinceTimestamp);
	}

	public String getHTMLContent(String filter, Properties props, int rangeStart, int rangeEnd, int timeout,
			long afterTimestamp, long updatedSinceTimestamp) {
		if (device != null) {
			// Waits only when a timestamp is given. Any status other than OK, ignoring case, is
			// returned as status output instead of content.
			if (afterTimestamp > 0 || updatedSinceTimestamp > 0) {
				NodeWrapper result = waitAndQuery(filter, rangeStart, rangeEnd, timeout, afterTimestamp, updatedSinceTimestamp);
				if (!result.getStatus().equalsIgnoreCase(STATUS_OK)) {
					return formatStatusOutput(result.getStatus(), result.getMessage(), System.currentTimeMillis());
				}
			}
			return device.outputHTML(filter, (props != null ? props : defaultParams), true, rangeStart, rangeEnd);
		}
		else {
			return null;
		}
	}

	public String getTextContent(String filter, Properties props, int timeout, long afterTimestamp,
			long updatedSinceTimestamp) {
		return getTextContent(filter, props, 0, 1024, timeout, afterTimestamp, updatedSinceTimestamp);
	}

	public String getTextContent(String filter, Properties props, int rangeStart, int rangeEnd, int timeout,
			long afterTimestamp, long updatedSinceTimestamp) {
		if (device != null) {
			if (afterTimestamp > 0 || updatedSinceTimestamp > 0) {
				NodeWrapper result = waitAndQuery(filter, rangeStart, rangeEnd, timeout, afterTimestamp, updatedSinceTimestamp);
				if (!result.getStatus().equalsIgnoreCase(STATUS_OK)) {
					return formatStatusOutput(result.getStatus(), result.getMessage(), System.currentTimeMillis());
				}
			}
			return device.outputDevice(filter, (props != null ? props : defaultParams), rangeStart, rangeEnd);
		}
		else {
			return null;
		}
	}

	/**
	 * Works like the wait in waitRawValue, but only for dependencies whose message number lies in
	 * the inclusive range, and it returns no node. Example: with dependencies 5, 300 and 2000 and
	 * the range 0..1024, only 5 and 300 are checked.
	 */
	public NodeWrapper waitAndQuery(String filter, int rangeStart, int rangeEnd, int timeout, long afterTimestamp,
			long updatedSinceTimestamp) {
		if (afterTimestamp <= 0 && updatedSinceTimestamp <= 0) {
			return new NodeWrapper(null, STATUS_OK, "");
		}
		// A negative afterTimestamp passes this check, and waitTimeStamp then returns at once for
		// it.
		if (!isTimestampValid(afterTimestamp)) {
			return new NodeWrapper(null, STATUS_ERROR, "Invalid after timestamp: " + afterTimestamp);
		}
		int adjustedTimeout = checkTimeout(timeout);
		try {
			waitTimeStamp(afterTimestamp);
			int[] msg = device.getMessageDependencyList(filter, false, true);
			ArrayList<Integer> waitMsgList = new ArrayList<Integer>();
			long currentTimestamp = System.currentTimeMillis();
			//Check if message is up to date

			for (int messageNumber : msg) {
				if (messageNumber >= rangeStart && messageNumber <= rangeEnd) {
					Message checkMsg = device.get(messageNumber, null);
					if ((afterTimestamp > 0 && checkMsg.getLastUpdated() < afterTimestamp)
							|| (updatedSinceTimestamp > 0 && checkMsg.getLastUpdated() < currentTimestamp)) {
						waitMsgList.add(messageNumber);
					}
				}
			}
			if (!waitMsgList.isEmpty()) {
				//Check if we really need to wait
				WaitRequest request = new WaitRequest(waitMsgList, System.currentTimeMillis());
				try {
					requestsLock.lock();
					requests.add(request);
					sendNecessaryQueries(waitMsgList, updatedSinceTimestamp);
					// The boolean from performWait is not checked. If the request is still WAITING
					// afterwards, the loop below waits up to adjustedTimeout more before reporting
					// a timeout.
					performWait(request, waitMsgList, adjustedTimeout, updatedSinceTimestamp);
					while (request.getStatus() == MessageStatus.WAITING) {
						if (!request.statusChangeCondition.await(adjustedTimeout, TimeUnit.MILLISECONDS)) {
							return new NodeWrapper(null, STATUS_TIMEOUT, "Request timeout");
						}
					}
				}
				finally {
					requests.remove(request);
					requestsLock.unlock();
				}
				// Any final request status other than WAITING gives OK. The caller then renders
				// the content itself.
				return new NodeWrapper(null, STATUS_OK, "");
			}
			else {
				//Getting here means message is present
				return new NodeWrapper(null, STATUS_OK, "");
			}
		}
		catch (IllegalStateException | InterruptedException e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return new NodeWrapper(null, STATUS_ERROR, "Exception while performing request: " + e.getMessage());
		}
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Used by the convenience overloads, and still raised to the checkTimeout minimum when one
	 * applies.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * For each registered request that contains the message number, records the message status and
	 * last-sent time. It signals the request's condition once no numbers remain. Example: for a
	 * request on {4,7}, an ACK for 4 leaves {7}, and an ACK for 7 empties it and wakes the waiter.
	 * A non-final status updates the request status but keeps the number, so there is no wakeup.
	 */
	public void notifyUpdate(Message message) {
		try {
			requestsLock.lock();
			Iterator<WaitRequest> iter = requests.iterator();
			while (iter.hasNext()) {
				WaitRequest waiting = iter.next();
				if (waiting.msgs.contains(message.getNumber())) {
					waiting.updateMsg(message.getNumber(), message.getStatus(), false);
					waiting.setLastUpdated(message.getLastSent());
					Notification.report(getTag(), Severity.FLOW,  " Update reply for " + message.getNumber()
							+ " status: " + message.getStatus());
					if (waiting.getRemainingMsgCount() == 0) {
						waiting.statusChangeCondition.signal();
					}
				}
			}
		}
		finally {
			requestsLock.unlock();
		}
	}

	/**
	 * Handles a discarded message exactly like an update; only the notification text differs.
	 */
	public void notifyDiscard(Message message) {
		//TODO add timeout
		try {
			requestsLock.lock();
			Iterator<WaitRequest> iter = requests.iterator();
			while (iter.hasNext()) {
				WaitRequest waiting = iter.next();
				if (waiting.msgs.contains(message.getNumber())) {
					waiting.updateMsg(message.getNumber(), message.getStatus(), false);
					waiting.setLastUpdated(message.getLastSent());
					Notification.report(getTag(), Severity.FLOW,  System.currentTimeMillis()
							+ " Discard reply for " + message.getNumber() + " status: " + message.getStatus());
					if (waiting.getRemainingMsgCount() == 0) {
						waiting.statusChangeCondition.signal();
					}
				}
			}
		}
		finally {
			requestsLock.unlock();
		}
	}

	/**
	 * Check if the integer array contains a given number
	 * 
	 * @param data Data array to search
	 * @param number Number to look for
	 * @return True if data contains number, false otherwise
	 */
	public static boolean contains(int[] data, int number) {
		for (int test : data) {
			if (test == number) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String formatVariableOutput(SNTreeNode rootnode, String status, AccessParameters params) {
		// A leaf becomes one line without a newline: name, " = ", the formatted value, then
		// optionally "+-" with the accuracy and a space with the unit. A NaN accuracy or a null
		// unit leaves that part out. absolutePath chooses the full name over the short one.
		if ((rootnode != null) && (rootnode.getChildCount() == 0)) {
			Variable rootvar = rootnode.getUserObject();
			double acc = rootvar.getAccuracy();
			String unit = rootvar.getUnit();
			String result =
					rootvar.getFormattedValueString() + (params.accuracy && !Double.isNaN(acc) ? "+-"
							+ NumUtil.getFormattedPrecision(acc) : "") + ((unit != null) && params.unit ? " " + unit : "");
			return (params.absolutePath ? rootvar.getName() : rootvar.getShortName()) + " = " + result;
		}
		else if (rootnode != null && rootnode.getChildCount() > 0) {
			StringBuilder sbr = new StringBuilder();
			traverse(rootnode, sbr, params.unit, params.accuracy, 0, params.absolutePath);
			return sbr.toString();
		}
		else if (status != null) {
			return status;
		}
		return null;
	}

	@Override
	public String formatArgs(Message message) {
		if (message.getArgs() != null) {
			// Missing arguments give an empty string rather than null.
			return ByteUtil.bytesToHexNoSpaces(message.getArgs());
		}
		else {
			return "";
		}
	}

	/**
	 * Pre-order depth-first rendering with two spaces per level. Parameters print "name = value",
	 * and structures print only their name. Example: structure a with parameter child b holding 1
	 * gives "a\n  b = 1\n".
	 */
	private static void traverse(SNTreeNode node, StringBuilder sbr, boolean showUnit, boolean showAccuracy, int tab,
			boolean absolutePath) {
		if (node != null) {
			Variable var = node.getUserObject();
			for (int i = 0; i < tab; i++) {
				sbr.append("  ");
			} // tab
			if (var.getType() == Variable.Type.PARAMETER) {
				String unit = var.getUnit();
				double acc = var.getAccuracy();
				String disptext =
						var.getFormattedValueString() + (showAccuracy && (!Double.isNaN(acc)) ? "+-"
								+ NumUtil.getFormattedPrecision(acc) : "")
								+ ((unit != null) && showUnit ? " " + unit : "");
				sbr.append(absolutePath ? var.getName() : var.getShortName());
				sbr.append(" = "); // FIXME hard-coded formatting
				sbr.append(disptext);
				sbr.append("\n");
			}
			else if (var.getType() == Variable.Type.STRUCTURE) {
				sbr.append(absolutePath ? var.getName() : var.getShortName());
				sbr.append("\n");
			}
			if (node.getChildCount() > 0) {
				for (int i = 0; i < node.getChildCount(); i++) {
					SNTreeNode child = node.getChildAt(i);
					traverse(child, sbr, showUnit, showAccuracy, tab + 1, absolutePath);
				}
			}
		}

	}

	/**
	 * Carries a result between the raw and formatted layers. The node is null on any error or
	 * timeout. match stays true unless getRawValue's comparison fails.
	 */
	public static class NodeWrapper {
		private final SNTreeNode node;
		private final String status;
		public final String message;
		private boolean match = true;

		NodeWrapper(SNTreeNode node, String status, String message) {
			this.node = node;
			this.status = status;
			this.message = message;
		}

		public SNTreeNode getNode() {
			return this.node;
		}

		public String getStatus() {
			return this.status;
		}

		public String getMessage() {
			return this.message;
		}

		public boolean isMatch() {
			return match;
		}

		public void setMatch(boolean match) {
			this.match = match;
		}
	}

	/**
	 * A non-static class, because its condition must come from the outer requestsLock. msgs
	 * shrinks as replies arrive. status starts as WAITING and becomes whatever updateMsg or
	 * setStatus last set.
	 */
	private class WaitRequest {

		private final List<Integer> msgs = new ArrayList<Integer>();
		/**
		 * Await and signal are valid only while requestsLock is held, which every caller here
		 * does.
		 */
		private final Condition statusChangeCondition = requestsLock.newCondition();
		private MessageStatus status = MessageStatus.WAITING;
		/**
		 * Fixed at creation. isExpired measures from it.
		 */
		private final long timestamp;
		/**
		 * Starts at construction time and is then overwritten with the last-sent time of the
		 * latest replied message.
		 */
		private long updated;

		WaitRequest(int msg, long timestamp) {
			msgs.add(msg);
			this.timestamp = timestamp;
			updated = System.currentTimeMillis();
		}

		WaitRequest(ArrayList<Integer> msg, long timestamp) {
			msgs.addAll(msg);
			this.timestamp = timestamp;
			updated = System.currentTimeMillis();
		}

		WaitRequest(int[] msgAry, long timestamp) {
			for (int msg : msgAry) {
				msgs.add(msg);
			}
			this.timestamp = timestamp;
			updated = System.currentTimeMillis();
		}

		public int[] getMsg() {
			int[] retval = new int[msgs.size()];
			for (int i = 0; i < msgs.size(); i++) {
				retval[i] = msgs.get(i);
			}
			return retval;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public long getLastUpdated() {
			return updated;
		}

		void setLastUpdated(long when) {
			this.updated = when;
		}

		public MessageStatus getStatus() {
			return this.status;
		}

		private void setStatus(MessageStatus status) {
			this.status = status;
		}

		/**
		 * Example: with timestamp 1000 and a timeToLive of 500, it returns true from 1500 on.
		 */
		public boolean isExpired(int timeToLive) {
			return (System.currentTimeMillis() - this.timestamp) >= timeToLive;
		}

		int getRemainingMsgCount() {
			return msgs.size();
		}

		boolean containsMsg(int msg) {
			return msgs.contains(msg);
		}

		/**
		 * msg is an Integer, so msgs.remove removes by value rather than by index. Passing an int
		 * would call the index-based remove. The status is recorded even for non-final states, and
		 * numbers not in the request are ignored.
		 */
		void updateMsg(Integer msg, MessageStatus status, boolean forceInvalidate) {
			if (msgs.contains(msg)) {
				setStatus(status);
				//A final status or a forced invalidation removes the message from the request
				if (status == MessageStatus.ACK || status == MessageStatus.TIMEOUT_NACK
						|| status == MessageStatus.TIMEOUT || status == MessageStatus.NORMAL || forceInvalidate) {
					msgs.remove(msg);
				}
			}
		}

	}

	@Override
	public String formatCommandOutput(String message) {
		return message;
	}

	@Override
	public String formatStatusOutput(String status, String message, long timestamp) {
		return status;
	}

	/**
	 * Sets one value and confirms it. It resolves the single message number behind the filter,
	 * sends the value through setValue, waits for that message's reply, then reads the value back
	 * against a one-node template. A mismatch pauses one round trip and retries, up to
	 * MATCHING_RETRY_COUNT rounds.
	 */
	private String setAndForceValue(final String filter, String value, AccessParameters params, AccessFormat format,
			int timeout, long afterTimestamp, Properties props) {
		if ((value.startsWith("\"") || value.startsWith("'")) && (value.endsWith("\"") || value.endsWith("'"))) {
			value = value.substring(1, value.length() - 1);
		}
		int adjustedTimeout = checkTimeout(timeout);
		if (format == null) {
			format = this;
		}
		try {
			Variable dummyVariable = new Variable(filter, value, null, Variable.Type.PARAMETER);
			if (device != null) {
				int messageNumber = device.getMessageNum(dummyVariable);
				if (messageNumber >= 0) {
					// The string overloads pass -1, so waitTimeStamp returns at once.
					waitTimeStamp(afterTimestamp);
					long actionStartTimestamp = System.currentTimeMillis();
					int actionCount = 0;
					//Set and forget - check need to wait for timestamps
					while ((System.currentTimeMillis() - actionStartTimestamp) < adjustedTimeout
							&& (actionCount++ < MATCHING_RETRY_COUNT)) {
						WaitRequest waitRequest = null;
						try {
							requestsLock.lock();
							// The lock stays held while setValue runs and the request is
							// registered. A reply arriving meanwhile blocks in notifyUpdate until
							// await releases the lock, and it then finds the request registered.
							if (this.setValue(filter, value, null).equals(STATUS_OK)) {
								waitRequest = new WaitRequest(messageNumber, actionStartTimestamp);
								requests.add(waitRequest);
								while (waitRequest.getStatus() == MessageStatus.WAITING) {
									if (!waitRequest.statusChangeCondition.await(adjustedTimeout,
											TimeUnit.MILLISECONDS)) {
										device.getMessageParser().setStatus(filter, MessageStatus.ERROR);
										return format.formatStatusOutput(STATUS_TIMEOUT, "Request timoeut",
												System.currentTimeMillis());
									}
								}
								if (waitRequest.getStatus() == MessageStatus.WRITE_ONLY) {
									return format.formatStatusOutput(waitRequest.getStatus().toString(),
											"New value sent", waitRequest.getLastUpdated());
								}
								// The template holds the unparsed value text from dummyVariable,
								// so the comparison is on formatted strings.
								NodeWrapper get =
										getRawValue(filter, waitRequest.getStatus().toString(), props, new SNTreeNode(dummyVariable),
												actionCount == MATCHING_RETRY_COUNT);
								// isMatch is also true when the read failed, and that case returns
								// an error. A mismatch falls through to the pause and the next
								// round.
								if (get.isMatch()) { //Got value returned, return it
									SNTreeNode rootnode = get.getNode();
									if (rootnode == null) {
										return format.formatStatusOutput(STATUS_ERROR,
												"Unable to get value of " + filter, System.currentTimeMillis());
									}
									else {
										return format.formatVariableOutput(rootnode, get.getStatus(), params);
									}
								}
							}
							else {
								return format.formatStatusOutput(STATUS_ERROR,
										"Unable to set new value " + value, System.currentTimeMillis());
							}
						}
						finally {
							// waitRequest is still null when setValue failed, because the method
							// returned before registering.
							if (waitRequest != null) {
								requests.remove(waitRequest); //FIXME, move outside try-finally?
							}
							requestsLock.unlock();
						}
						if (device.getMessageHandler() != null) {
							waitTime(device.getMessageHandler().getRoundtripInterval());
						}
					}
				}
			}
		}
		catch (IllegalStateException | InterruptedException e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return format.formatStatusOutput(STATUS_ERROR, "Exception while setting value: " + e.getMessage(), System.currentTimeMillis());
		}
		// Reached when the device is missing, the message number is negative or the attempts run
		// out.
		return format.formatStatusOutput(STATUS_ERROR, "Unable to process value set request", System.currentTimeMillis());
	}

	/**
	 * Blocking method, determine time to wait until given timestamp and sleep
	 * until timestamp is reached.
	 * 
	 * @param afterTimestamp Timestamp to wait for
	 */
	private void waitTimeStamp(long afterTimestamp) {
		// Example: afterTimestamp = now+2500 sleeps 2500 ms. Zero, negative or far-future values
		// return at once. An interrupt ends the sleep early and sets the flag again.
		if (afterTimestamp <= 0 || !isTimestampValid(afterTimestamp)) {
			return;
		}
		long delta = afterTimestamp - System.currentTimeMillis();
		if (delta > 0) {
			try {
				Thread.sleep(delta);
			}
			catch (InterruptedException e) {
				// TODO finish sleep?
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Zero or negative times return without sleeping.
	 */
	private void waitTime(long time) {
		if (time > 0) {
			try {
				Thread.sleep(time);
			}
			catch (InterruptedException e) { /* We were interrupted */
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Called only from the constructor. These three properties set to "true" are the defaults used
	 * whenever a caller's properties are absent.
	 */
	private void setDevice(Device device) {
		if (device != null) {
			this.device = device;
			defaultParams.setProperty("advanced", "true");
			defaultParams.setProperty("development", "true");
			defaultParams.setProperty("hidden", "true");
		}
	}

	private int checkTimeout(int timeout) {
		int adjustedTimeout = timeout;
		if (this.messageHandler != null) {
			// Example: a timeout interval of 500 and 3 retries give 500*3*2+100 = 3100. A
			// requested 1000 becomes 3100, and 15000 stays as it is.
			int minTimeout =
					this.messageHandler.getTimeoutInterval() * this.messageHandler.getMaxRetryCount() * 2 + 100;
			if (adjustedTimeout < minTimeout) {
				adjustedTimeout = minTimeout;
			}
		}
		return adjustedTimeout;
	}

	/**
	 * Checks if the timestamp is far in the future
	 * 
	 * @param timestamp Epoch timestamp to check
	 * @return False if timestamp is MAX_TIMESTAMP_FUTURE milliseconds or more
	 *         in the future, true otherwise
	 */
	private boolean isTimestampValid(long timestamp) {
		// Example: at now=2,000,000, a value of 2,060,000 is invalid and 2,059,999 is valid.
		return !(timestamp >= System.currentTimeMillis() + MAX_TIMESTAMP_FUTURE);
	}

	/**
	 * Check if all elements of target are present in source with matching
	 * values
	 * 
	 * @param source Source nodes
	 * @param target Target nodes
	 * @return True if all elements of target are in source with matching
	 *         values, otherwise false
	 */
	private static boolean matchingValues(SNTreeNode source, SNTreeNode target) {
		Variable sourceVar = source.getUserObject();
		Variable targetVar = target.getUserObject();
		if (sourceVar.getType() == Variable.Type.PARAMETER) {
			targetVar.setPrecision(sourceVar.getPrecision());
			if (sourceVar.getAccess() != Variable.Access.WRITE_ONLY
					&& targetVar.getAccess() != Variable.Access.WRITE_ONLY
					&& !targetVar.isSoftValue()) {
				if (!(Variable.compareValues(sourceVar.getFormattedValueString(),
						targetVar.getFormattedValueString(), sourceVar.getPrecision()) || Variable.compareValues(
						sourceVar.getFormattedValueDecimalString(), targetVar.getFormattedValueDecimalString(),
						sourceVar.getPrecision()))) {
					return false;
				}
			}
		}
		if (target.getChildCount() > 0) {
			for (int i = 0; i < target.getChildCount(); i++) {
				SNTreeNode childNode = target.getChildAt(i);
				SNTreeNode match = getMatchingNode(source, childNode);
				if (match == null) {
					return false;
				}
				if (!matchingValues(match, childNode)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Searches only the direct children by exact full name. It returns the first hit, or null when
	 * none matches.
	 */
	private static SNTreeNode getMatchingNode(SNTreeNode source, SNTreeNode target) {
		Variable targetVar = target.getUserObject();
		String filterName = targetVar.getName();
		for (int i = 0; i < source.getChildCount(); i++) {
			SNTreeNode childNode = source.getChildAt(i);
			Variable testVar = childNode.getUserObject();
			if (testVar.getName().equals(filterName)) {
				return childNode;
			}
		}
		return null;
	}

	/**
	 * Used only for mismatch notification text. Parameters show their formatted value, and other
	 * nodes are rendered as JSON.
	 */
	private static String formatNode(SNTreeNode node) {
		if (node.getUserObject().getType() == Variable.Type.PARAMETER) {
			return node.getUserObject().getFormattedValueString();
		}
		return JSONAccessFormat.formatVariableOutput(node);
	}
}
