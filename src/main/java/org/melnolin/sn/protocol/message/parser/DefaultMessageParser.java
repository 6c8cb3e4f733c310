/*
 * Builds one parse tree from a device's message descriptions and answers reads, writes, status and
 * print requests by running interpreter visitors over that tree. A per-parameter cache keeps
 * decoded values so simple reads can skip the tree walk. initialize must succeed first, because
 * most query methods call checkIfInitialized and throw IllegalStateException otherwise.
 * Initialization copies the messages without arguments, sorts them, compares checksums, joins
 * split descriptions, parses each description on its own, nests the results by data-structure
 * markers, and rebuilds the duplicate and dependency handlers. The Device supplies live argument
 * bytes, timestamps and message status, which decide whether cached entries are still valid.
 */
package org.melnolin.sn.protocol.message.parser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceAccess;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.javacc.Node;
import org.melnolin.sn.protocol.message.parser.javacc.ParseException;
import org.melnolin.sn.protocol.message.parser.javacc.Parser;
import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructureEnd;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.DependencyHandler;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.DuplicateHandler;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.Format;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.HTMLDarkFormat;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.HTMLFormat;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.InterpreterParameterVars;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.MenuLinkFormat;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.MessageInterpreter;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.Operand;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.ParaInterpreter;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.PlainFormat;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.PrintFilterInterpreter;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.SetParaInterpreter;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.SetValueRequest;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.StringUtil;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.UnitInterpreter;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.VariableListInterpreter;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.VariableTreeInterpreter;
import org.melnolin.utilities.DescriptionParser;
import org.melnolin.utilities.LocaleUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ProtocolVersionUtil;

public final class DefaultMessageParser implements MessageParser, DeviceCallable {
	/**
	 * A description that starts with this byte continues the description of the message numbered
	 * one lower; preprocessMessages drops the byte and appends the rest to that message.
	 */
	private static final byte MULTI_MSG_SEPARATOR = 0x2b; // 43 "+"

	/**
	 * Static, so every parser instance shares it; it is applied to each description after split
	 * messages have been joined.
	 */
	private final static StringExpansionHandler stringExpansion = new StringExpansionHandler();

	/**
	 * Two trailing bytes that preprocessMessages cuts from the end of a description when present.
	 */
	private static final byte EOM_INDICATOR[] = new byte[] { 0x25, 0x21 }; // %!

	private final static Logger logger = LogManager.getLogger(DefaultMessageParser.class);

	/**
	 * Root that holds one TRDescription subtree per parsed message. It is replaced only when
	 * createParseTree passes its failure check, so a rejected re-initialization leaves the
	 * previous tree in place.
	 */
	private TRDevice deviceParseTree;

	/**
	 * Source of current argument bytes, last-update timestamps and status for each message number;
	 * also supplies the label used in notifications.
	 */
	private Device deviceReference;

	/**
	 * Result of the last createParseTree call. It turns false even when an earlier tree is kept,
	 * which makes checkIfInitialized throw until a later initialize succeeds.
	 */
	private boolean initialized;

	/**
	 * Highest message number with a non-blank description seen in the latest parse attempt.
	 */
	private int maximumMessageId;
	/**
	 * Failures in the latest attempt, counted even if that attempt's tree was rejected.
	 */
	private int temporaryFailed;
	/**
	 * Copied from temporaryFailed only when a tree is accepted.
	 */
	private int totalFailed;
	/**
	 * Successful parses behind the current tree; later attempts that have failures and fewer
	 * successes than this are rejected.
	 */
	private int totalParsed;

	/**
	 * During setValue(SNTreeNode), holds the newest arguments built per message number so
	 * getArguments(checkSynced=true) returns them instead of the device's; cleared at the end of
	 * each batch.
	 */
	private final HashMap<Integer, Message> pendingMessages = new HashMap<Integer, Message>();

	/**
	 * Cache keyed by parameter address. Entries are created only by setCachedValue; the other
	 * setters change existing entries and ignore unknown addresses.
	 */
	private final Map<String, ParameterEntry> parameters = new ConcurrentHashMap<>();

	/**
	 * Errors keyed by message number; -1 holds a tree-assembly failure and 1 holds the
	 * split-message-0 error. Cleared at the start of each createParseTree.
	 */
	private final Map<Integer, Throwable> parseErrors = new ConcurrentHashMap<>();

	/**
	 * In RECORD mode isValueSynced passes true for both mode flags of the dependency list lookup;
	 * otherwise it passes false.
	 */
	private InterpreterMode interpreterMode = InterpreterMode.ORDINARY;
	/**
	 * When false, the cache setters do nothing and the sync checks report unsynced, so
	 * getLinearValue cannot serve a value.
	 */
	private boolean cacheEnabled = true;
	/**
	 * True unless message 0's description contains arguments, as judged by DescriptionParser.
	 */
	private boolean staticMsg0 = true;
	/**
	 * Computed locally from the preprocessed descriptions.
	 */
	private String calculatedChecksum = null;
	/**
	 * Read from the description of the highest-numbered message; null when that message carries
	 * none.
	 */
	private String staticChecksum = null;
	/**
	 * Taken from the same message as staticChecksum, or from ProtocolVersionUtil when absent.
	 */
	private int minimumVersion = -1;

	/**
	 * Receives this parser as its callback and is rebuilt from each accepted tree.
	 */
	private final DependencyHandler dependencyHandler;

	public DefaultMessageParser() {
		dependencyHandler = new DependencyHandler(this);
	}

	/**
	 * Uses the device label, or "Parser" when there is none; preprocessMessages compares against
	 * "Parser" to suppress a warning. Needs deviceReference to be set.
	 */
	public String getTag() {
		String tag = deviceReference.getLabel();
		return tag == null ? "Parser" : tag;
	}

	@Override
	public boolean initialize(Message[] messages, Device device) {
		// Stored before parsing because preprocessing and error reporting read the label through
		// getTag.
		this.deviceReference = device;
		initialized = createParseTree(messages);
		return initialized;
	}

	@Override
	public Device getDeviceReference() {
		return deviceReference;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public SNTreeNode getVariableTree(Variable reference, Properties includes) {
		checkIfInitialized();

		syncAccess();

		// check if the value fulfills all requirements to be returned without calling the parser
		if (reference != null) {
			if (reference != null && !DeviceAccess.includeArgs(includes)) {
				Variable linearValue = getLinearValue(reference.getName());

				if (linearValue != null) {
					return new SNTreeNode(linearValue);
				}
			}
		}

		VariableTreeInterpreter treeInterpreter = new VariableTreeInterpreter();
		treeInterpreter.init(this, reference, includes);
		Object result = deviceParseTree.jjtAccept(treeInterpreter, null);

		if (result != null && result instanceof SNTreeNode) {
			return (SNTreeNode) result;
		}

		return null;
	}

	@Override
	public List<Variable[]> getVariableList(Properties includes, Variable reference, boolean includeArgs) {
		checkIfInitialized();

		syncAccess();

		VariableListInterpreter listInterpreter = new VariableListInterpreter();
		listInterpreter.init(this, reference, includes, includeArgs);
		Object result = deviceParseTree.jjtAccept(listInterpreter, null);

		if (result != null) {

			if (result instanceof ArrayList) {
				return (ArrayList<Variable[]>) result;
			}
		}

		return null;
	}

	@Override
	public Variable findVariable(String address, Variable reference) {
		checkIfInitialized();

		syncAccess();

		if (address != null) {
			Variable linearValue = getLinearValue(address);

			if (linearValue != null) {
				return linearValue;
			}
		}

		ParaInterpreter paraInterpreter = new ParaInterpreter();
		paraInterpreter.init(this, address);
		Object result = deviceParseTree.jjtAccept(paraInterpreter, null);

		if (result != null) {
			Serializable value = null;
			boolean isOperand = result instanceof Operand;

			if (isOperand) {
				value = ((Operand) result).getRawValue();
			} else if (result instanceof Serializable) {
				value = (Serializable) result;
			}

			String unit = getUnit(address);

			Variable variable = new Variable(address, value, unit, Variable.Type.PARAMETER);

			if (isOperand) {
				Operand op = (Operand) result;
				variable.setPrecision(op.getSensitivity());
				variable.setAccuracy(op.getAccuracy());
			}

			return variable;
		}

		return null;
	}

	@Override
	public Variable getVariable(String parameter, Properties includes) {
		checkIfInitialized();

		syncAccess();

		if (parameter != null) {
			if (!DeviceAccess.includeArgs(includes)) {
				Variable linearValue = getLinearValue(parameter);

				if (linearValue != null) {
					return linearValue;
				}
			}
		}

		VariableTreeInterpreter variableInterpreter = new VariableTreeInterpreter();
		variableInterpreter.init(this, parameter, includes);
		Object result = deviceParseTree.jjtAccept(variableInterpreter, null);

		if (result != null && result instanceof SNTreeNode) {
			return ((SNTreeNode) result).getUserObject();
		}

		return null;
	}

	@Override
	public Message setValue(Variable value) throws SNException {
		checkIfInitialized();

		if (value == null || value.getValue() == null) {
			throw new IllegalArgumentException("Incomplete arguments. ");
		}

		syncAccess();

		String address = value.getName();

		if (!isSettable(address)) {
			throw new SNException("Parameter " + address + " is not settable");
		}

		SetParaInterpreter setInterpreter = new SetParaInterpreter(deviceReference.getLabel());
		setInterpreter.init(this, address, value.getValue(), value.isSoftValue());
		Object result = deviceParseTree.jjtAccept(setInterpreter, null);

		if (result != null && result instanceof SetValueRequest) {
			SetValueRequest request = (SetValueRequest) result;
			byte[] arguments = request.getArgs();

			if (arguments != null) {
				Message message = new Message(request.getMsgID(), null, request.getArgs(),
						MessageFlags.MID_QUERY_ARG);

				if (value.isSoftValue()) {
					// Soft values carry the device's current arguments; checkSynced is false here,
					// so pending batch arguments are not used.
					message.setSoftValue(true, getArguments(message.getNumber(), false, false));
				}

				InterpreterParameterVars vars = getInterpreterVars(address, null, true);

				if (vars != null) {
					// A parameter with any write-only argument gets WRITE_ONLY status and no
					// feedback mask.
					if (vars.write_only_arg_count > 0) {
						message.setStatus(MessageStatus.WRITE_ONLY);
					} else {
						// The mask covers this parameter's argument bytes; getStatus(String) later
						// tests parameter ranges against these masks to decide whether a
						// WAITING_FEEDBACK or NACK status applies.
						message.addFeedbackRequest(vars.arg_index, vars.arg_length);
					}
				}

				return message;
			}

			throw new SNException("Unable to complete value set request for " + address + ", invalid data. ");
		}

		throw new SNException("Unable to complete value set request for " + address);
	}

	@Override
	public Message[] setValue(SNTreeNode values) {
		checkIfInitialized();

		ArrayList<Message> messages = new ArrayList<Message>();

		for (ValueRequest request : parseValueRequests(values)) {
			try {
				Message updatedMessage = setValue(request.value);

				if (updatedMessage != null) {
					int msgNum = updatedMessage.getNumber();
					boolean replaceMsg = false;

					for (Message message : messages) {
						if (message.getNumber() != msgNum) {
							continue;
						}

						Message.ArgumentMask[] masks = updatedMessage.getArgumentMasks();
						message.setArgs(updatedMessage.getArgs(), System.currentTimeMillis());

						if (updatedMessage.isSoftValue()) {
							message.setSoftValue(true, getArguments(msgNum, false, false));
						}

						for (Message.ArgumentMask mask : masks) {
							message.addFeedbackRequest(mask.idx, mask.len);
						}

						replaceMsg = true;
						break;
					}

					if (!replaceMsg) {
						messages.add(updatedMessage);
					}

					// Records the newest argument bytes for this message number for the rest of
					// the batch.
					if (pendingMessages.containsKey(msgNum)) {
						pendingMessages.get(msgNum).setArgs(updatedMessage.getArgs(), System.currentTimeMillis());
					} else {
						pendingMessages.put(msgNum, updatedMessage);
					}
				}
			} catch (SNException error) {
				Notification.report(getTag(), Severity.WARNING, error.getMessage());
			}
		}

		// Cleared so later calls of getArguments with checkSynced see device data again.
		pendingMessages.clear();

		return messages.toArray(new Message[messages.size()]);
	}

	@Override
	public boolean isSettable(String address) {
		boolean settable = false;

		if (isVector(address)) {
			List<String> vectorMembers = dependencyHandler.getVectorMembers(address);

			for (String para : vectorMembers) {
				if (isSettable(para)) {
					return true;
				}
			}

			return false;
		}

		InterpreterParameterVars vars = getInterpreterVars(address, null, true);

		if (vars != null) {
			settable = vars.read_only_arg_count != vars.parameter_arg_count && vars.parameter_arg_count != 0;
		}

		return settable;
	}

	@Override
	public boolean isSettable(SNTreeNode node) {
		ArrayList<ValueRequest> values = new ArrayList<DefaultMessageParser.ValueRequest>();
		traverseValue(node, values);

		if (!values.isEmpty()) {
			for (ValueRequest value : values) {
				if (!isSettable(value.value.getName())) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public int getMsgNum(String address) {
		InterpreterParameterVars vars = dependencyHandler.getInterpreterVars(address, null, true);

		if (vars != null) {
			return vars.msgno;
		}

		int[] msgNumList = getMessageDependencyList(address, false, false);

		if (msgNumList != null && msgNumList.length > 0) {
			return msgNumList[0];
		}

		return -1;
	}

	@Override
	public boolean isVector(String address) {
		return dependencyHandler.isVector(address);
	}

	@Override
	public boolean isVector(String address, boolean calculateMasks) {
		return dependencyHandler.isVector(address, calculateMasks);
	}

	@Override
	public SNTreeNode getVectorParameters(String address, Properties properties) {
		List<String> vectorMembers = dependencyHandler.getVectorMembers(address);
		List<String> listValues = new ArrayList<String>();

		if (properties != null) {
			// create root node
			Variable memberValue = new Variable(address, " ", null, Variable.Type.STRUCTURE);
			SNTreeNode memberList = new SNTreeNode(memberValue);

			for (String member : vectorMembers) {
				// generate all child nodes
				Variable vectorChild = getVariable(member, properties);

				if (vectorChild != null) {
					String[] memberListValues = vectorChild.getListValues();

					if (memberListValues != null) {
						for (String listValue : memberListValues) {
							if (!listValues.contains(listValue)) {
								listValues.add(listValue);
							}
						}

						if (memberListValues.length == 1) {
							if (memberListValues[0].equals("---") || memberListValues[0].equals("NaN")) {
								continue;
							}
						}
					}

					SNTreeNode child = new SNTreeNode(vectorChild);
					memberList.add(child);
				}
			}

			if (listValues.size() > 0) {
				String[] array = new String[listValues.size()];
				memberValue.setListValues(listValues.toArray(array));
			}

			return memberList;
		}

		return null;
	}

	@Override
	public int[] getMessageDependencyList(String parameterName, boolean correctOrder, boolean resolveRefs) {
		return dependencyHandler.getMessageDependencyList(parameterName, true, correctOrder, resolveRefs);
	}

	@Override
	public boolean isExcludedFilter(String parameterName, Properties filterProperties) {
		return dependencyHandler.isExcludedFilter(parameterName, filterProperties);
	}

	@Override
	public int getMaximumValueLength(String parameterName) {
		InterpreterParameterVars vars = dependencyHandler.getInterpreterVars(parameterName, null, false);

		return vars != null ? vars.maxValueLength : 0;
	}

	@Override
	public int[] getMessageDependencyList(int msgNum) {
		return dependencyHandler.getMessageDependencyList(msgNum);
	}

	@Override
	public void setInterpreterMode(InterpreterMode mode) {
		interpreterMode = mode;
	}

	@Override
	public Serializable parseValue(String address, String value) throws SNException {
		Serializable parsedValue = value;

		// check state
		if (value != null && value.length() > 0) {
			String trimmedValue = value.trim();
			// decimal parsing works on the value before trimming
			String decimalValue;

			try {
				// check if argument
				if (value.startsWith("~")) {
					value = value.substring(1);
					parsedValue = value;
					decimalValue = value;
				} else {
					decimalValue = value;
					value = trimmedValue;
					parsedValue = value;
				}

				// check data type

				InterpreterParameterVars vars = dependencyHandler.getInterpreterVars(address, null, true);

				if (value.toString().startsWith("0x")) {
					try {
						parsedValue = new BigInteger(value.toString().substring(2).toString(), 16);
					} catch (NumberFormatException e) {
						parsedValue = value.toString().substring(2);
					}
				} else {

					if (vars != null) {

						if (vars.arg_type != null && StringUtil.isStringArgument(vars.arg_type)) {
							return parsedValue;
						}
					} else {
						// Reached only outside the hex branch, so an unknown parameter fails here
						// while a hex value for it would not.
						throw new SNException(String.format("Unable to process request, parameter %s not found", address));
					}

					if (MessageInterpreter.isLongInteger(vars.arg_type) && !LocaleUtil.isDecimal(decimalValue)) {
						// parse as integer

						try {
							// decimal
							parsedValue = new BigInteger(value.toString(), 10);
						} catch (NumberFormatException e) {
							// keep the unparsed value
						}
					} else {
						// parse as decimal
						parsedValue = LocaleUtil.parseBigDecimalWithLocale(decimalValue);
					}
				}
			} catch (NumberFormatException error) {
				// ignore, not valid integer
			}
		}

		return parsedValue;
	}

	@Override
	public int getMsgArgumentLength(int msgNum) {
		return dependencyHandler.getArgumentLength(msgNum);
	}

	@Override
	public boolean isStaticMsgZero() {
		return staticMsg0;
	}

	@Override
	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
	}

	@Override
	public int getParseErrorNum(boolean inactive) {
		return inactive ? temporaryFailed : totalFailed;
	}

	@Override
	public Map<Integer, Throwable> getParseExceptions() {
		// Returns a copy, so callers never see later clears or additions.
		return new HashMap<>(parseErrors);
	}

	@Override
	public String getCalculatedChecksum() {
		return calculatedChecksum;
	}

	@Override
	public int getMinimumVersion() {
		return minimumVersion;
	}

	@Override
	public String getStaticChecksum() {
		return staticChecksum;
	}

	@Override
	public boolean isMatchingChecksum() {
		if (staticChecksum != null && calculatedChecksum != null) {
			return staticChecksum.equalsIgnoreCase(calculatedChecksum);
		}

		return true;
	}

	@Override
	public void printDevice(PrintMode printMode, OutputStream outstream, String filter, Properties properties,
			boolean stripDevice, int fromIndex, int toIndex) {
		checkIfInitialized();

		syncAccess();

		if (printMode == PrintMode.HTML) {
			processData(outstream, new HTMLFormat(stripDevice), filter, fromIndex, toIndex, properties);
		} else if (printMode == PrintMode.LINK_HTML) {
			processData(outstream, new MenuLinkFormat(stripDevice), filter, fromIndex, toIndex, properties);
		} else if (printMode == PrintMode.DARK_HTML) {
			processData(outstream, new HTMLDarkFormat(stripDevice), filter, fromIndex, toIndex, properties);
		} else {
			processData(outstream, new PlainFormat(), filter, fromIndex, toIndex, properties);
		}

	}

	@Override
	public byte[] getArguments(int msgNum, boolean checkSynced, boolean errorFeedbackIncludes) {
		if (deviceReference != null) {
			if (checkSynced && pendingMessages.containsKey(msgNum)) {
				Message pending = pendingMessages.get(msgNum);

				if (pending != null) {
					return pending.getArgs();
				}
			}

			Message message = deviceReference.get(msgNum, null);

			if (message != null && message.isInitialized()) {
				// check if returning invalid args is ok
				if (message.isInvalidArgs() && !errorFeedbackIncludes) {
					return null;
				} else {
					return message.getArgs();
				}
			}
		}

		return null;
	}

	@Override
	public long getLastUpdated(int msgNum) {
		if (deviceReference != null) {
			Message message = deviceReference.get(msgNum, null);

			if (message != null) {
				return message.getLastUpdated();
			}
		}

		return -1;
	}

	@Override
	public SNPNode getRootParseNode() {
		return deviceParseTree;
	}

	@Override
	public MessageStatus getStatus(int msgNum) {
		if (deviceReference != null) {
			Message message = deviceReference.getQuery(msgNum, false);

			if (message == null) {
				message = deviceReference.get(msgNum, null);
			}

			if (message != null) {
				return message.getStatus();
			}
		}

		return MessageStatus.NORMAL;
	}

	@Override
	public boolean setStatus(String paraName, MessageStatus status) {
		getMsgNum(paraName);

		// Only parameters already in the cache can hold a status; the timestamp lets
		// getStatus(String) discard it once the message is updated afterward.
		ParameterEntry entry = parameters.get(paraName);

		if (entry != null) {
			entry.status = status;
			entry.statusUpdateTimestamp = System.currentTimeMillis();

			deviceReference.getNotificationManager()
			.ifPresent(manager -> manager.notifyListeners(paraName, ""));

			return true;
		}

		return false;
	}

	@Override
	public List<String> getParametersWithStatus(MessageStatus status) {
		List<String> parameterList = new ArrayList<String>();

		for (Map.Entry<String, ParameterEntry> parameter : parameters.entrySet()) {
			ParameterEntry entry = parameter.getValue();

			if (entry.status != null && entry.status == status) {
				parameterList.add(parameter.getKey());
			}
		}

		return parameterList;
	}

	@Override
	public MessageStatus getStatus(String paraName) {
		int msgNum = getMsgNum(paraName);
		InterpreterParameterVars vars = dependencyHandler.getInterpreterVars(paraName, null, true);

		if (deviceReference != null) {
			Message message = deviceReference.getQuery(msgNum, false);

			if (message != null) {
				// if any feedback argument was related to the parameter, return status of the message
				MessageStatus status = message.getStatus();

				// check if the parameter is included in any feedback mask
				if (status == MessageStatus.WAITING_FEEDBACK || status == MessageStatus.NACK) {
					boolean error = false;

					if (vars != null) {
						int argIdx = vars.arg_index;
						int length = vars.arg_length;

						Message.ArgumentMask[] masks = message.getArgumentMasks();

						for (Message.ArgumentMask mask : masks) {
							if (argIdx >= mask.idx && argIdx + length <= mask.idx + mask.len) {
								error = true;
							}
						}
					}

					if (!error) {
						message = null;
					}
				}
			}

			if (message == null) {
				message = deviceReference.get(msgNum, null);
			}

			if (message != null) {
				ParameterEntry entry = parameters.get(paraName);

				if (entry != null && entry.status != null) {
					if (entry.statusUpdateTimestamp > message.getLastUpdated()) {
						return entry.status;
					} else {
						// remove outdated status
						entry.status = null;

						deviceReference.getNotificationManager()
						.ifPresent(manager -> manager.notifyListeners(paraName, ""));
					}
				}

				return message.getStatus();
			}
		}

		return MessageStatus.NORMAL;
	}

	@Override
	public int getErrorCount() {
		int num = 0;
		for (ParameterEntry entry : parameters.values()) {
			if (entry.status == MessageStatus.ERROR) {
				num++;
			}
		}

		return num;
	}

	@Override
	public int getLastMsgID() {
		return maximumMessageId;
	}

	@Override
	public InterpreterParameterVars getInterpreterVars(String parameterName, String output,
			boolean includeVectors) {
		return dependencyHandler.getInterpreterVars(parameterName, output, includeVectors);
	}

	@Override
	public synchronized Operand getCachedValue(String address) {
		if (address != null && parameters.containsKey(address)) {
			return parameters.get(address).value;
		}

		return null;
	}

	@Override
	public double getCachedPrecision(String address) {
		if (address != null && parameters.containsKey(address)) {
			return parameters.get(address).value.getSensitivity();
		}

		return Double.NaN;
	}

	@Override
	public double getCachedAccuracy(String address) {
		if (address != null && parameters.containsKey(address)) {
			return parameters.get(address).value.getAccuracy();
		}

		return Double.NaN;
	}

	@Override
	public void setCachedAccuracy(String address, double accuracy) {
		if (!cacheEnabled) {
			return;
		}

		if (address != null && parameters.containsKey(address)) {
			ParameterEntry entry = parameters.get(address);
			entry.value.setAccuracy(accuracy);
			entry.syncAccuracy = true;
		}
	}

	@Override
	public void setCachedPrecision(String address, double precision) {
		if (!cacheEnabled) {
			return;
		}

		if (address != null && parameters.containsKey(address)) {
			ParameterEntry entry = parameters.get(address);
			entry.value.setSensitivity(precision);
			entry.syncPrecision = true;
		}
	}

	@Override
	public void setCachedValue(String address, Operand value, long timestamp) {
		if (value != null) {
			setCachedValue(address, value.getRawValue(), value.getSensitivity(), value.getAccuracy(),
					timestamp);
		}
	}

	@Override
	public synchronized void setCachedValue(String address, Serializable value, double precision,
			double accuracy, long timestamp) {
		if (!cacheEnabled) {
			return;
		}

		if (address != null && parameters.containsKey(address)) {
			ParameterEntry entry = parameters.get(address);
			entry.value.setValue(value);
			entry.value.setSensitivity(precision);
			entry.value.setAccuracy(accuracy);

			entry.syncListValues = false;
			entry.updateTimestamp = timestamp;
			entry.syncPrecision = entry.syncAccuracy = entry.syncValue = true;
		} else {
			ParameterEntry entry = new ParameterEntry(new Operand(value, precision, accuracy), timestamp);

			InterpreterParameterVars vars = dependencyHandler.getInterpreterVars(address, null, true);

			if (vars != null) {
				entry.staticSensitivity = vars.linear_expression && vars.parameter_crossref_count == 0
						&& !vars.floatArgument;
			}

			entry.syncListValues = false;

			parameters.put(address, entry);
		}
	}

	@Override
	public void setCachedListValues(String address, String[] values) {
		if (!cacheEnabled) {
			return;
		}

		if (address != null && parameters.containsKey(address)) {
			ParameterEntry entry = parameters.get(address);
			entry.listValues = values;
			entry.syncListValues = true;
		}
	}

	@Override
	public String[] getCachedListValues(String address) {
		if (!cacheEnabled) {
			return null;
		}

		if (address != null && parameters.containsKey(address)) {
			return parameters.get(address).listValues;
		}

		return null;
	}

	@Override
	public boolean isValueSynced(String address) {
		if (!cacheEnabled) {
			return false;
		}

		// Local flag that shadows the field: true only in RECORD mode.
		boolean interpreterMode = this.interpreterMode == InterpreterMode.RECORD;

		int[] messageList = dependencyHandler.getMessageDependencyList(address, interpreterMode,
				interpreterMode, false);

		if (parameters.containsKey(address)) {
			ParameterEntry entry = parameters.get(address);

			for (int msgNum : messageList) {
				long timestamp = getLastUpdated(msgNum);

				if (timestamp < 0 || !entry.syncValue || timestamp > entry.updateTimestamp) {
					// message is newer than the cached value
				} else if (timestamp == entry.updateTimestamp && isMultipleFastUpdate(msgNum)) {
					// try to avoid wrong update of multiple updates with same timestamp
				} else {
					continue;
				}

				// if value is not synced, mark precision and accuracy as unsynced as well
				if (!entry.staticSensitivity) {
					entry.syncPrecision = false;
					entry.syncAccuracy = false;
				}

				return false;
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean isPrecisionSynced(String address) {
		if (!cacheEnabled) {
			return false;
		}

		if (address != null && parameters.containsKey(address)) {
			return parameters.get(address).syncPrecision;
		}

		return false;
	}

	@Override
	public boolean isAccuracySynced(String address) {
		if (!cacheEnabled) {
			return false;
		}

		if (address != null && parameters.containsKey(address)) {
			ParameterEntry entry = parameters.get(address);

			if (entry.dynamicAccuracy) {
				return isValueSynced(address);
			}

			return entry.syncAccuracy;
		}

		return false;
	}

	@Override
	public boolean isListValuesSynced(String address) {
		if (!cacheEnabled) {
			return false;
		}

		if (address != null && parameters.containsKey(address)) {
			ParameterEntry entry = parameters.get(address);

			if (entry.syncListValues && isValueSynced(address)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public long getCachedTimestamp(String address) {
		if (address != null && parameters.containsKey(address)) {
			return parameters.get(address).updateTimestamp;
		}

		return 0;
	}

	@Override
	public void setDynamicAccuracy(String parameter, boolean enabled) {
		if (parameter != null && parameters.containsKey(parameter)) {
			parameters.get(parameter).dynamicAccuracy = enabled;
		}
	}

	@Override
	public boolean getDynamicAccuracy(String parameter) {
		if (parameter != null && parameters.containsKey(parameter)) {
			return parameters.get(parameter).dynamicAccuracy;
		}

		return false;
	}

	private static ValueRequest[] parseValueRequests(SNTreeNode root) {
		ArrayList<ValueRequest> values = new ArrayList<DefaultMessageParser.ValueRequest>();

		traverseValue(root, values);

		return values.toArray(new ValueRequest[values.size()]);
	}

	/**
	 * False when there is no device or message, so equal timestamps then count as synced.
	 */
	private boolean isMultipleFastUpdate(int msgNum) {
		if (deviceReference != null) {
			Message msg = deviceReference.get(msgNum, null);

			if (msg != null) {
				return msg.isMultipleFastUpdate();
			}
		}

		return false;
	}

	/**
	 * Called by the public read and write paths before any tree walk.
	 */
	private void checkIfInitialized() {
		if (!initialized) {

			throw new IllegalStateException("Parser not properly initialized. ");
		}
	}

	/**
	 * Fast path that returns null, sending callers to a tree walk, when the parameter is unknown,
	 * its list values are unsynced, its precision is unsynced or zero, or its value is stale and
	 * not linearly calculable. A synced value is served from the cache. A linear parameter is
	 * recomputed from its message's valid argument bytes and stored back with the message
	 * timestamp, so later reads hit the cache until a message it depends on is updated.
	 */
	private Variable getLinearValue(String parameter) {
		Operand valueOp = null;
		long timestamp = 0;

		InterpreterParameterVars vars = getInterpreterVars(parameter, null, true);

		if (vars != null) {
			if (vars.list_values != null && !isListValuesSynced(parameter)) {
				return null;
			}

			if (isPrecisionSynced(parameter)) {
				final double precision = getCachedPrecision(parameter);

				if (isValueSynced(parameter) && precision != 0.0) {
					valueOp = getCachedValue(parameter);
					timestamp = getCachedTimestamp(parameter);
				} else if (vars.linear_calculation && precision != 0.0) {
					int msgno = vars.msgno;

					byte[] args = getArguments(msgno, false, false);
					valueOp = MessageInterpreter.calculateLinearValue(vars, args, getCachedPrecision(parameter),
							getCachedAccuracy(parameter));
					timestamp = getLastUpdated(msgno);

					setCachedValue(parameter, valueOp, timestamp);
				}
			}
		}

		if (valueOp != null) {
			Variable.Access access = Variable.Access.READ_WRITE;

			// Checked first, so a parameter whose argument counts are both zero is reported as
			// READ_ONLY.
			if (vars.read_only_arg_count == vars.parameter_arg_count) {
				access = Variable.Access.READ_ONLY;
			} else if (vars.write_only_arg_count > 0) {
				access = Variable.Access.WRITE_ONLY;
			}

			Variable variable = new Variable(parameter, valueOp.getRawValue(), vars.unit, timestamp,
					MessageStatus.NORMAL, Variable.Type.PARAMETER, access);
			variable.setAccuracy(valueOp.getAccuracy());
			variable.setPrecision(valueOp.getSensitivity());

			if (vars.hex_arg > 0) {
				// The hex display width is the argument length.
				variable.setHexMode(vars.arg_length);
			}

			if (vars.hidden) {
				variable.setHidden(true);
			}

			// fetch list values
			if (vars.list_values != null) {
				if (isListValuesSynced(parameter)) {
					variable.setListValues(getCachedListValues(parameter));
				} else {
					// Unsynced list values fall back to the keys of the description's list table.
					variable.setListValues(vars.list_values.keySet().toArray(new String[vars.list_values.size()]));
				}
			}

			variable.setMasked(vars.mask_enabled);

			return variable;
		}

		return null;
	}

	/**
	 * Depth-first collection: PARAMETER nodes with a raw value become requests, STRUCTURE nodes
	 * are walked in child order, and other node types are skipped together with their children.
	 */
	private static void traverseValue(SNTreeNode node, ArrayList<ValueRequest> values) {
		if (node != null) {
			Variable memberVar = node.getUserObject();

			switch (memberVar.getType()) {
			case PARAMETER:
				if (memberVar.getRawValue() != null) {
					values.add(new ValueRequest(memberVar));
				}

				break;
			case STRUCTURE:
				for (int i = 0; i < node.getChildCount(); i++) {
					traverseValue(node.getChildAt(i), values);
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * A separate tree walk; the result is null unless the visitor returns a String.
	 */
	private String getUnit(String address) {
		checkIfInitialized();

		UnitInterpreter unitInterpreter = new UnitInterpreter();
		unitInterpreter.init(this, address);

		Object result = deviceParseTree.jjtAccept(unitInterpreter, null);

		if (result != null && result instanceof String) {
			return (String) result;
		}

		return null;
	}

	/**
	 * Returns false and keeps the previous tree when preprocessing leaves no messages, no
	 * description parses, or some fail while fewer parse than in the accepted tree. Example: 40
	 * accepted before, now 38 parsed and 2 failed, rejected; 40 parsed and 1 failed, accepted.
	 * Descriptions of only spaces are skipped without counting. Each description uses its own
	 * Parser, so one failure does not stop the rest.
	 */
	private boolean createParseTree(Message[] messages) {
		parseErrors.clear();

		Message[] preprocessed = preprocessMessages(messages);

		logger.debug(" parser init start, messages: " + messages.length);

		if (preprocessed.length == 0) {
			return false;
		}

		maximumMessageId = 0;

		ArrayList<TRDescription> descriptions = new ArrayList<TRDescription>();

		temporaryFailed = 0;
		int parsed = 0;

		for (Message msg : preprocessed) {
			byte[] binaryDesc = msg.getDescription();

			if (binaryDesc == null || binaryDesc.length == 0
					|| (new String(binaryDesc)).replaceAll(" ", "").length() == 0) {
				continue;
			}

			int msgNumber = msg.getNumber();

			if (msgNumber > maximumMessageId) {
				maximumMessageId = msgNumber;
			}

			if (msgNumber == 0) {
				staticMsg0 = !DescriptionParser.containsArguments((new String(binaryDesc, StandardCharsets.US_ASCII)));
			}

			try (InputStream stream = new ByteArrayInputStream(binaryDesc)) {
				Parser parser = new Parser(stream);
				// The parsed node carries the message number, which the sort below relies on.
				TRDescription descNode = parser.Description(msgNumber);

				descriptions.add(descNode);

				parsed++;
			} catch (ParseException error) {
				parseErrors.put(msgNumber, error);
				Notification.report(getTag(), Severity.ERROR,
						"Parse error detected in Message: " + msgNumber + " Description: "
								+ new String(binaryDesc, StandardCharsets.US_ASCII));
				Notification.report(getTag(), Severity.ERROR, "Error content: " + error.getMessage());

				temporaryFailed++;
			} catch (Throwable error) {
				parseErrors.put(msgNumber, error);
				Notification.report(getTag(), Severity.ERROR, error.getMessage());

				temporaryFailed++;
			}
		}

		// do not update parser tree if one or more descriptions have failed to parse and if there were
		// previously more messages available
		if ((parsed < totalParsed && temporaryFailed > 0) || parsed <= 0) {
			return false;
		}

		// sort trees based on message id
		descriptions.sort(Comparator.comparingInt(TRDescription::getID));

		deviceParseTree = new TRDevice(34);

		// Assembly errors are stored under -1, but the tree is still accepted and the counters
		// updated.
		try {
			updateTreeStructure(deviceParseTree, descriptions, 0);
			updateNodes(deviceParseTree);
		} catch (Exception error) {
			parseErrors.put(-1, error);
			Notification.report(getTag(), Severity.WARNING, "Error while creating parse tree: " + error.getMessage());
		}

		totalParsed = parsed;
		totalFailed = temporaryFailed;

		// Caching is off while both handlers walk the new tree, so any cache writes made through
		// this parser during those walks are dropped; the previous setting is then restored.
		boolean cacheState = cacheEnabled;
		cacheEnabled = false;

		DuplicateHandler duplicateHandler = new DuplicateHandler(this);
		duplicateHandler.reinit(deviceParseTree);

		dependencyHandler.reinit(deviceParseTree);

		cacheEnabled = cacheState;

		return true;
	}

	/**
	 * Rewrites a childless precision node whose text starts with "%" into a precision node holding
	 * an expression holding an argument with that text, so interpreters see the same shape as an
	 * explicit expression. All descendants are visited recursively.
	 */
	private static void updateNodes(Node node) {
		// syntax tolerance: wrap a bare precision token into an expression
		if (node instanceof TRPrecision && node.jjtGetNumChildren() == 0) {
			TRPrecision precision = (TRPrecision) node;

			String token = precision.toString();

			if (token != null && token.startsWith("%")) {
				TRExpression exp = new TRExpression(8);

				TRArgument arg = new TRArgument(32);
				arg.setEntry(token);

				exp.jjtAddChild(arg, 0);

				precision.setEntry(null);
				precision.jjtAddChild(exp, 0);
			}
		}

		for (int idx = 0; idx < node.jjtGetNumChildren(); idx++) {
			updateNodes(node.jjtGetChild(idx));
		}
	}

	/**
	 * Works on new Message objects without arguments, so later setDescription calls change these
	 * copies rather than the caller's messages. Returns null for null input and an empty array for
	 * empty input.
	 */
	private Message[] preprocessMessages(Message[] messages) {
		// sanity check
		if (messages == null) {
			return null;
		}

		if (messages.length == 0) {
			return new Message[0];
		}

		Message[] newMessages = new Message[messages.length];

		int messageCount = newMessages.length;

		for (int i = 0; i < messages.length; i++) {
			Message original = messages[i];

			// remove all arguments before sync
			newMessages[i] = new Message(original.getNumber(), original.getDescription(), null,
					MessageFlags.MID_UPDATE);
		}

		// sort list in ascending order based on msg ID
		Arrays.sort(newMessages);

		Message staticMsg0 = null;

		// extract checksum from the last message
		Optional<String> staticMD5 = DescriptionParser.getMD5Sum(newMessages[newMessages.length - 1].getDescription());

		int previousMsgId = -1;
		minimumVersion = -1;
		staticChecksum = null;

		if (staticMD5.isPresent()) {
			staticMsg0 = newMessages[newMessages.length - 1];

			staticChecksum = staticMD5.get();

			DescriptionParser.getMinimumVersion(staticMsg0.getDescription())
					.ifPresent(version -> minimumVersion = version);
		}

		// calculate checksum locally
		int defaultVersion = ProtocolVersionUtil.getInstance().getMinimumVersion();
		// The local checksum is computed before the static message's description is rewritten
		// below. The default version in 4-digit hex is passed only when no minimum version was
		// found.
		Optional<String> md5 = DescriptionParser.calculateMD5Sum(newMessages,
				minimumVersion >= 0 ? null : ProtocolVersionUtil.formatVersionToHex(defaultVersion, 4));

		if (minimumVersion < 0) {
			minimumVersion = defaultVersion;
		}

		md5.ifPresent(v -> calculatedChecksum = v);

		if (staticChecksum != null && staticMsg0 != null) {
			staticMsg0.setDescription(
					DescriptionParser.modifyWithMD5SumParameter(staticMsg0.getDescription(), staticChecksum),
					staticMsg0.getLastUpdated());
		}

		// merge split messages
		byte[] descMessage = null;

		// Walks backward so chains join correctly. Example: 7 "A", 8 "+B", 9 "+C": 9 joins 8 as
		// "BC", whose stored text still begins with the separator, then 8 joins 7 as "ABC" and two
		// slots are nulled. A message with an empty description leaves previousMsgId unchanged, so
		// no message on its other side can join across it.
		for (int i = newMessages.length - 1; i >= 0; i--) {
			Message message = newMessages[i];

			int msgNumber = message.getNumber();

			byte[] msgDesc = message.getDescription();

			if (msgDesc != null && msgDesc.length > 0) {

				if (previousMsgId == (msgNumber + 1) && descMessage != null && descMessage.length > 0
						&& descMessage[0] == MULTI_MSG_SEPARATOR) {
					// A continuation of message 0 is dropped; the warning is skipped when the
					// device has no label or its label is "Parser", but the error is always
					// recorded under key 1.
					if (msgNumber == 0) {
						// it is not allowed to split msg 0
						if (!getTag().equalsIgnoreCase("Parser")) {
							Notification.report(getTag(), Severity.WARNING,
									"Message 0 cannot be split among multiple messages, parts not contained in message 0 will be discarded");
						}

						parseErrors.put(1, new ParseException("Message 0 cannot be split among multiple messages"));
					} else {
						byte[] newDesc = new byte[msgDesc.length + descMessage.length - 1];

						System.arraycopy(msgDesc, 0, newDesc, 0, msgDesc.length);
						System.arraycopy(descMessage, 1, newDesc, msgDesc.length, descMessage.length - 1);

						msgDesc = newDesc;
						message.setDescription(msgDesc, message.getLastUpdated());
					}

					// The absorbed message's slot is nulled and the count lowered, sizing the
					// compacted array below.
					newMessages[i + 1] = null;
					messageCount--;
				}

				// skip small or non-multi messages
				if (msgDesc.length > 1) {
					// Descriptions shorter than two bytes are not checked for the end marker.
					byte[] ending = new byte[] { msgDesc[msgDesc.length - 2], msgDesc[msgDesc.length - 1] };

					// test for end-of-message indicator
					if (Arrays.equals(ending, EOM_INDICATOR)) {
						// remove end-of-message indicator
						byte[] newDesc = new byte[msgDesc.length - 2];
						System.arraycopy(msgDesc, 0, newDesc, 0, newDesc.length);

						msgDesc = newDesc;
						message.setDescription(msgDesc, message.getLastUpdated());
					}
				}

				descMessage = msgDesc;

				previousMsgId = msgNumber;
			}
		}

		// remove array gaps
		Message[] compressedMsgs = new Message[messageCount];
		messageCount = 0;

		for (Message message : newMessages) {
			if (message != null) {
				byte[] desc = message.getDescription();

				if (desc != null) {
					// expand string variables
					try {
						desc = stringExpansion.processDescription(desc);

						message.setDescription(desc, message.getLastUpdated());
					} catch (java.text.ParseException error) {
						Notification.report(getTag(), Severity.WARNING,
								"Description error: " + error.getMessage() + " offset: " + error.getErrorOffset());
					}
				}

				compressedMsgs[messageCount++] = message;
			}
		}

		return compressedMsgs;
	}

	/**
	 * Appends descriptions from index currentId to parentNode. If the description's last child is
	 * an open data structure, the following descriptions become that structure's children through
	 * recursion until one ending in a structure end, which returns control to the outer level.
	 * Example: 0 plain, 1 opens a structure, 2 plain, 3 ends it, so the root gets 0 and 1, and 2
	 * and 3 go under 1's structure. A null or childless description stops the loop, and its index
	 * is returned.
	 */
	private static int updateTreeStructure(Node parentNode, ArrayList<TRDescription> descriptions,
			int currentId) {
		if (parentNode == null || descriptions == null) {

			return currentId;
		}

		while (currentId < descriptions.size()) {
			TRDescription descNode = descriptions.get(currentId);

			if (descNode == null || descNode.jjtGetNumChildren() < 1) {
				break;
			}

			Node secondLastNode = descNode.jjtGetChild(descNode.jjtGetNumChildren() - 1);

			// add description
			parentNode.jjtAddChild(descNode, parentNode.jjtGetNumChildren());

			// List index of the next description, not a message number.
			int msgId = currentId + 1;

			// if parent node is itself a data structure, and the new description has a def indicator,
			// then it should be added as sibling to the parent
			if ((parentNode instanceof TRDataStructure) && (secondLastNode instanceof TRDataStructureEnd)) {

				return msgId;
			} else if (secondLastNode instanceof TRDataStructure) {
				Node lastChildNode = secondLastNode.jjtGetChild(secondLastNode.jjtGetNumChildren() - 1);

				if (!(lastChildNode instanceof TRDataStructureEnd)) {
					// data structure should have its descriptions as children
					currentId = updateTreeStructure(secondLastNode, descriptions, msgId);
				} else {
					// descriptions on the same level within the data structure
					// let parent node handle the next childs
					currentId = msgId;
				}
			} else {
				// normal description or new top level description
				currentId = msgId;
			}
		}

		return currentId;
	}

	/**
	 * The format's prepend and append output frame the filtered walk; with no tree only that
	 * framing is written.
	 */
	private void processData(OutputStream outstream, Format formatType, String filter, int fromIndex,
			int toIndex, Properties properties) {
		if (formatType != null) {
			formatType.prepend(outstream, "", 0);
		} else {
			formatType = null;
		}

		PrintFilterInterpreter filterInterpreter = new PrintFilterInterpreter();
		filterInterpreter.init(this, outstream, formatType, filter, properties, fromIndex, toIndex);

		if (deviceParseTree != null) {
			deviceParseTree.jjtAccept(filterInterpreter, null);
		}

		if (formatType != null) {
			formatType.append(outstream, "", 0);
		}
	}

	private void syncAccess() {
	}

	/**
	 * Wraps one Variable taken from a value tree for setValue.
	 */
	private static class ValueRequest {

		private final Variable value;

		ValueRequest(Variable variable) {
			value = variable;
		}
	}

	/**
	 * Cache record for one parameter; the sync flags say which parts still match the device's
	 * messages.
	 */
	private static class ParameterEntry {
		/**
		 * When set, accuracy is valid only while the value is synced.
		 */
		private boolean dynamicAccuracy;
		/**
		 * When set, precision and accuracy stay synced after the value goes stale.
		 */
		private boolean staticSensitivity;
		private boolean syncAccuracy;
		private boolean syncPrecision;

		private String[] listValues = null;
		private boolean syncListValues = false;
		private MessageStatus status = null;
		/**
		 * Compared with the message's last update to decide whether a status from setStatus still
		 * applies.
		 */
		private long statusUpdateTimestamp = 0;

		private Operand value;
		/**
		 * Cleared only through setCachedValue's paths setting it, so a false value would mark the
		 * entry stale.
		 */
		private boolean syncValue;
		private long updateTimestamp;

		/**
		 * Value and timestamp start synced; precision, accuracy and list values start unsynced.
		 */
		private ParameterEntry(Operand value, long updateTimestamp) {
			this.value = value;
			this.syncValue = true;
			this.updateTimestamp = updateTimestamp;
		}
	}

	@Override
	public void notifyDiscard(Message message) {
	}

	@Override
	public void notifyUpdate(Message message) {
	}
}
