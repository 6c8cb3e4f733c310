package org.melnolin.sn.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.melnolin.sn.io.record.AggregateNode;
import org.melnolin.sn.io.record.AggregateRecord;
import org.melnolin.sn.io.record.MessageRecord;
import org.melnolin.sn.io.record.VariableRecord;
import org.melnolin.sn.protocol.ProxyService;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceAccess;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.TextAccess;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.NumUtil;

/**
 * JSON access format.
 */
public class JSONAccessFormat implements AccessFormat {

	/**
	 * Wrapper for a value request.
	 */
	public static class ValueRequest {
		public String parameter;
		public String value;
		public String unit;

		/**
		 * @param parameter
		 * @param value
		 * @param unit
		 */
		public ValueRequest(String parameter, String value, String unit) {
			this.parameter = parameter;
			this.value = value;
			this.unit = unit;
		}
	}
	private static final String VALUE_FIELD = "value";
	private final AttributeHandler attributeHandler;

	public JSONAccessFormat(AttributeHandler attributeHandler) {
		this.attributeHandler = attributeHandler;
	}

	/**
	 * Creates a JSON doc from the given VariableRecord.
	 * 
	 * @param data
	 * @param parameters
	 * @param isA
	 * @param asSD
	 * @param asSum
	 * @return JsonNode
	 */
	public static JsonNode encodeVariableRecord(VariableRecord data,
			AccessParameters parameters, boolean isA, boolean asSD,
			boolean asSum) {

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();
		// The timestamp is in milliseconds and is divided by 1000, so 1234 ms is written as 1.234
		// seconds. The same conversion is used for every "time" field in this class.
		rootNode.put("time", NumUtil.formatNumber(
				((double) data.getTimestamp() / 1000d), 3, false));
		// The count is written as "M" only when isA is set and asSD is not; otherwise it is
		// written as "N".
		rootNode.put((isA && !asSD) ? "M"
				: "N", data.getCount());
		// Determine aggregate sum
		if (asSum) {
			// When asSum is set, data must be an AggregateRecord, or the cast throws
			// ClassCastException.
			rootNode.put("N_sum",
					((AggregateRecord) data).getSum());
		}
		if (data.isValid()) {
			SNTreeNode tn = data.getValue();
			if (tn != null) {
				try {
					ObjectNode valueNode = mapper.createObjectNode();
					// The tree is first rendered into a scratch object, and its top-level fields
					// are then copied next to "time" and "N". A rendered field with the same key
					// as one of those overwrites it.
					traverse(tn, valueNode, parameters, asSD, null);
					Iterator<Entry<String, JsonNode>> cFields = valueNode
							.fields();
					while (cFields.hasNext()) {
						Entry<String, JsonNode> child = cFields.next();
						rootNode.set(child.getKey(), child.getValue());
					}
				} catch (Exception e) {
					rootNode.put("status", e.toString());
				}
			}
		}
		return rootNode;
	}

	/**
	 * Parses the JSON object request. For the web API .../structure. Parts of
	 * these requests are supported: name reflects either a component or
	 * parameter with or without a value.
	 * 
	 *      <pre>
	 *   <jObject> ::= <jMember> <remainder>
	 *   <remainder> = SPACE <jObject> | ε
	 *   <jMember> ::= <memberKey> ':' <jValue>
	 *   <memberKey> ::= STRING
	 *   <jValue> ::= '{' <jObject> '}' | <jSimpleValue>
	 *   <jSimpleValue> ::= <jPlainValue> | '"' <jPlainValue> '"'
	 *   <jPlainValue> ::= 'null' | 'true' | 'false' | NUMBER | IDENTIFIER 
	 *      </pre>
	 * 
	 * @param json
	 * @param rootName
	 * @return the parsed routing or null
	 * @throws SNException
	 */
	public static SNTreeNode parseStructureRequests(String json,
			String rootName, Device device) throws SNException {
		SNTreeNode root = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode rootNode = mapper.readValue(json, JsonNode.class);
			Iterator<Entry<String, JsonNode>> nodeItr = rootNode.fields();

			while (nodeItr.hasNext()) {
				Entry<String, JsonNode> entry = nodeItr.next();
				String key = entry.getKey();
				// Members whose key starts with "$" are skipped and never become targets.
				if (key.startsWith("$"))
					continue;

				String targetName = rootName;
				if (!rootName.equals(key)
						&& !rootName.endsWith("." + key)) {
					targetName += "." + key;
				}

				JsonNode value = entry.getValue();
				// Only the first member whose value is an object is parsed, because of the break
				// below. Scalar members are ignored. The method returns null if there is no object
				// member or the JSON cannot be read.
				if (value.isObject()) {
					ObjectNode objValue = (ObjectNode) value;
					// The vector test uses rootName, not targetName. The whole "value" member is
					// passed as JSON text, so a string value still carries its quotes.
					if (device.getMessageParser().isVector(rootName)
							&& objValue.has(VALUE_FIELD)) {
						root = parseVectorRequest(rootName,
								objValue.get(VALUE_FIELD).toString(),
								device);
					} else {
						root = new SNTreeNode();
						traverseStructure(objValue, root, targetName, device);
					}
					break;
				}
			}
		} catch (IOException e) {
		}

		return root;

	}

	/**
	 * Converts a value string for a Vector to SNRouting that describes this
	 * settings for the complete vector
	 * 
	 * @param device
	 */
	private static SNTreeNode parseVectorRequest(String vectorName,
			String value, Device device) {
		SNTreeNode root = device.getMessageParser().getVectorParameters(
				vectorName, DeviceAccess.getFullFilters());
		TextAccess.prepareVectorSet(root, value);
		return root;
	}

	public static String formatVariableOutput(SNTreeNode root) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();
		if (root != null) {
			// Capture last updated time stamp
			Variable v = root.getUserObject();
			// The marker starts at the root's timestamp and is raised by traverse. Unlike
			// encodeVariableOutput, this method writes no "time" field.
			Variable wrapperStamp = new Variable(
					"time_wrapper", null, null,
					v.getTimestamp(), Variable.Type.PARAMETER);
			traverse(root, rootNode, new AccessParameters(), false,
					wrapperStamp); // asSD = false
			return rootNode.toString();
		}
		// A null tree gives an empty string, not an empty JSON object.
		return "";
	}

	public JsonNode encodeVariableOutput(SNTreeNode root, String errorMsg,
			AccessParameters parameter, boolean asSum) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();
		// The method returns null only when there is neither a tree nor an error. An error alone
		// gives an object that holds just "status".
		if (root == null && errorMsg == null)
			return null;

		if (errorMsg != null) {
			rootNode.put("status", errorMsg);
		}
		if (root != null) {
			// Capture last updated time stamp
			Variable v = root.getUserObject();
			Variable wrapperStamp = new Variable(
					"time_wrapper", null, null,
					v.getTimestamp(), Variable.Type.PARAMETER);
			traverse(root, rootNode, parameter, false, wrapperStamp);

			// This must run after traverse, because only then does the marker hold the newest
			// parameter timestamp. It also overwrites any rendered top-level field named "time".
			rootNode.put("time", NumUtil.formatNumber(
					((double) wrapperStamp.getTimestamp() / 1000d), 3, false));
			// Update of aggregate
			if (asSum) {
				// When asSum is set, root must be an AggregateNode.
				rootNode.put("N_sum",
						((AggregateNode) root).getSum());
			}

			// The "attributes" object is added whenever a request and a handler exist, so it is
			// empty when the handler resolves nothing.
			if (parameter.attributeRequest != null && attributeHandler != null) {
				ObjectNode attributes = rootNode.putObject("attributes");
				Map<String, String> variableStrings = attributeHandler
						.resolveAttribute(parameter.attributeRequest);
				if (variableStrings != null && variableStrings.size() > 0)
					for (Entry<String, String> entry : variableStrings
							.entrySet()) {
						attributes.put(entry.getKey(), entry.getValue());
					}
			}
		}
		return rootNode;
	}

	public byte[] parseArgRequest(String json) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode rootNode = mapper.readValue(json, JsonNode.class);
			// "args" is read as a hex string. The method returns null when the member is absent or
			// the JSON cannot be parsed.
			JsonNode argNode = rootNode.get("args");
			if (argNode != null) {
				String argsString = argNode.asText();
				return ByteUtil.hexStringToByte(argsString);
			}
		} catch (Exception e) {
		}
		return null;
	}

	public String serverTimeToJson(long time, String errorMsg) {
		ObjectNode rootNode = new ObjectMapper().createObjectNode();
		rootNode.put("time", NumUtil.formatNumber(
				((double) time / 1000d), 3, false));
		rootNode.put("status", errorMsg);

		return rootNode.toString();
	}

	/**
	 * Creates versions string
	 * 
	 * @param application
	 * @param major
	 * @param minor
	 * @param release
	 * @param build
	 * @param status
	 * @param apiVersion
	 * @param premium
	 * @param isnProtocol
	 * @return string
	 */
	public String versionToJson(String application, String major,
			String minor, String release, String build, String status,
			String apiVersion, boolean premium, String isnProtocol) {
		ObjectNode rootNode = new ObjectMapper().createObjectNode();
		rootNode.put("application", application);
		rootNode.put("major", major);
		rootNode.put("minor", minor);
		rootNode.put("release", release);
		rootNode.put("build", build);
		rootNode.put("isnProtocol", isnProtocol);
		// The "api" field is left out when no API version is given.
		if (apiVersion != null)
			rootNode.put("api", apiVersion);
		rootNode.put("status", status);
		rootNode.put("mode",
				(premium ? "premium" : "standard"));
		return rootNode.toString();
	}

	/**
	 * Creates device string
	 * 
	 * @param activeDevices
	 * @param loadingDevices
	 * @param inactiveDevices
	 * @param dm
	 * @param protocolInfos
	 * @param activeOnly
	 * @return string
	 */
	public String deviceListToJson(Map<String, String> activeDevices,
			Map<String, String> loadingDevices, String[] inactiveDevices,
			DeviceManager dm, ProxyService protocolInfos,
			boolean activeOnly) {
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode rootNode = mapper.createArrayNode();
		// Keys are root names and values are display names. Active devices come first, then
		// loading devices, then inactive devices; the last two groups appear only when activeOnly
		// is false.
		for (Entry<String, String> entry : activeDevices.entrySet()) {
			ObjectNode ac = mapper.createObjectNode();
			ac.put("name", entry.getValue());
			ac.put("root", entry.getKey());
			ac.put("status", "active");
			SNPhysicalProtocol protocol = dm.getProtocolManager()
					.getPhysicalAdapter(dm.getDevice(entry.getKey()));
			if (protocol != null) {
				ac.put("port", protocol.getID());
			}
			int port = protocolInfos.getDevicePort(entry.getValue());
			// "proxyPort" is written only for a positive port number.
			if (port > 0) {
				ac.put("proxyPort", port);
			}
			rootNode.add(ac);
		}

		if (!activeOnly) {
			for (Entry<String, String> entry : loadingDevices.entrySet()) {
				ObjectNode ac = mapper.createObjectNode();
				ac.put("name", entry.getValue());
				ac.put("root", entry.getKey());
				ac.put("status", "loading");
				rootNode.add(ac);
			}
			for (String name : inactiveDevices) {
				ObjectNode ac = mapper.createObjectNode();
				ac.put("name", name);
				ac.put("status", "inactive");
				rootNode.add(ac);
			}
		}
		return rootNode.toString();
	}

	/**
	 * Creates bluetooth string
	 * 
	 * @param bluetooth
	 * @param timestamp
	 * @param manager
	 * @return string
	 */
	public String bluetoothListToJson(Map<String, String> bluetooth,
			long timestamp, SNProtocolManager manager) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();
		ArrayNode devicesNode = rootNode.putArray("devices");
		for (Entry<String, String> bd : bluetooth.entrySet()) {
			ObjectNode dev = mapper.createObjectNode();
			dev.put("name", bd.getValue());
			dev.put("address", bd.getKey());
			if (manager.getPhysicalHandler(bd.getKey()) != null) {
				dev.put("connected", true);
			} else {
				dev.put("connected", false);
			}
			devicesNode.add(dev);
		}
		rootNode.put("time", NumUtil.formatNumber(
				((double) timestamp / 1000d), 3, false));
		return rootNode.toString();
	}

	/**
	 * Creates serial string
	 * 
	 * @param ports
	 * @param timestamp
	 * @param manager
	 * @return string
	 */
	public String serialListToJson(String[] ports, long timestamp,
			SNProtocolManager manager) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();
		ArrayNode portsNode = rootNode.putArray("ports");
		for (String cp : ports) {
			ObjectNode port = mapper.createObjectNode();
			port.put("port", cp);
			SNPhysicalProtocol protocol = manager.getPhysicalHandler(cp);
			if (protocol != null) {
				String connectOption = protocol.getPreset();
				// "connected" is written as the preset string when the handler has one, as true
				// when it has none, and as false when no handler exists. Readers therefore get
				// either a string or a boolean.
				if (connectOption != null)
					// Single option string
					port.put("connected", connectOption);
				else
					port.put("connected", true);
			} else {
				port.put("connected", false);
			}
			portsNode.add(port);
		}

		rootNode.put("time", NumUtil.formatNumber(
				((double) timestamp / 1000d), 3, false));
		return rootNode.toString();
	}

	/**
	 * Creates connection string
	 * 
	 * @param protocols
	 * @param timestamp
	 * @return string
	 */
	public String connectionListToJson(SNPhysicalProtocol[] protocols,
			long timestamp) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();
		ArrayNode portsNode = rootNode.putArray("connections");
		for (SNPhysicalProtocol cp : protocols) {
			ObjectNode pobj = mapper.createObjectNode();
			pobj.put("port", cp.getID());
			pobj.put("status", cp.getStatus(true));
			pobj.put("preset", cp.getPreset());
			pobj.put("state", cp.getState().toString());
			portsNode.add(pobj);
		}
		rootNode.put("time", NumUtil.formatNumber(
				((double) timestamp / 1000d), 3, false));
		return rootNode.toString();
	}

	/**
	 * Produces a JSON array from the given set.
	 */
	public JsonNode encodeMessageRecords(MessageRecord[] state,
			boolean asAverage) {
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode rootNode = mapper.createArrayNode();
		for (int i = 0; i < state.length; i++) {
			MessageRecord time = state[i];

			ObjectNode pObj = rootNode.addObject();
			pObj.put("time", NumUtil.formatNumber(
					((double) time.getTimestamp() / 1000d), 3, false));
			pObj.put((asAverage ? "M" : "N"),
					time.getCount());
			pObj.put("len", (short) time.getLength());
			// "args" is written only for valid records, but "time", the count and "len" are always
			// written.
			if (time.isValid()) {
				byte[] byteArr = time.getArgs();
				pObj.put("args", ByteUtil.bytesToHexNoSpaces(byteArr));
			}
		}
		return rootNode;
	}

	/**
	 * Produces a JSON array string from the given set. See also
	 * {@link JSONAccessFormat#encodeMessageRecords(MessageRecord[], boolean)}
	 */
	public String formatMessageRecords(MessageRecord[] state, boolean asAverage) {
		JsonNode rootNode = encodeMessageRecords(state, asAverage);
		return rootNode.toString();
	}

	/**
	 * Produces a JSON array from the given set. For the usage of a
	 * single object see also
	 * {@link JSONAccessFormat#encodeVariableRecord(VariableRecord, AccessParameters, boolean, boolean, boolean)}
	 */
	public JsonNode encodeVariableRecords(VariableRecord[] state,
			AccessParameters parameters, boolean isA, boolean asSD, boolean asSum) {
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode rootNode = mapper.createArrayNode();
		for (int i = 0; i < state.length; i++) {
			VariableRecord time = state[i];
			ObjectNode pObj = mapper.createObjectNode();
			rootNode.add(pObj);

			pObj.put("time", NumUtil.formatNumber(
					((double) time.getTimestamp() / 1000d), 3, false));
			pObj.put((isA && !asSD) ? "M"
					: "N", time.getCount());
			// Determine aggregate sum
			if (asSum) {
				pObj.put("N_sum",
						((AggregateRecord) time).getSum());
			}
			if (time.isValid()) {
				SNTreeNode tn = time.getValue();
				if (tn != null) {
					try {
						tn.getUserObject();
						ObjectNode valueNode = mapper.createObjectNode();
						traverse(tn, valueNode, parameters, asSD, null);
						Iterator<Entry<String, JsonNode>> cFields = valueNode
								.fields();
						while (cFields.hasNext()) {
							Entry<String, JsonNode> child = cFields.next();
							pObj.set(child.getKey(), child.getValue());
						}
					} catch (Exception e) {
						pObj.put("status", e.toString());
					}
				}
			}
		}
		return rootNode;
	}

	/**
	 * Produces a JSON array string from the given set. For the usage of a
	 * single object see also
	 * {@link JSONAccessFormat#encodeVariableRecord(VariableRecord, AccessParameters, boolean, boolean, boolean)}
	 */
	public String formatVariableRecords(VariableRecord[] state,
			AccessParameters parameters, boolean isA, boolean asSD, boolean asSum) {
		JsonNode rootNode = encodeVariableRecords(state, parameters, isA, asSD,
				asSum);
		return rootNode.toString();
	}

	/**
	 * Produces output of a value change operation
	 * 
	 * @param root
	 *            result of move
	 * @param errorMsg
	 * @param parameter
	 * @return string
	 */
	@Override
	public String formatVariableOutput(SNTreeNode root, String errorMsg,
			AccessParameters parameter) {
		JsonNode rootNode = encodeVariableOutput(root, errorMsg, parameter,
				false);
		return (rootNode != null) ? rootNode.toString() : "";
	}

	/**
	 * Creates a status message
	 * 
	 * @param status
	 * @param message
	 * @param timestamp
	 * @return string
	 */
	@Override
	public String formatStatusOutput(String status, String message,
			long timestamp) {
		ObjectNode rootNode = new ObjectMapper().createObjectNode();
		rootNode.put("status", status);
		rootNode.put("message", message);
		rootNode.put("time", NumUtil.formatNumber(
				((double) timestamp / 1000d), 3, false));
		return rootNode.toString();
	}

	/**
	 * Creates struct for a command
	 * 
	 * @param result
	 * @return string
	 */
	@Override
	public String formatCommandOutput(String result) {
		ObjectNode rootNode = new ObjectMapper().createObjectNode();
		// Concatenating with an empty string turns a null result into the text "null".
		rootNode.put("result", result + "");
		return rootNode.toString();
	}

	/**
	 * Formats ARG data in JSON.
	 * 
	 * @param msg
	 * @return string
	 */
	@Override
	public String formatArgs(Message msg) {
		ObjectNode rootNode = new ObjectMapper().createObjectNode();
		rootNode.put("time", NumUtil.formatNumber(
				((double) msg.getLastUpdated() / 1000d), 3, false));
		// "len" and "args" are written only when the message has args; "time" is always written.
		if (msg.getArgs() != null) {
			rootNode.put("len", msg.getArgs().length);
			rootNode.put("args", ByteUtil.bytesToHexNoSpaces(msg
					.getArgs()));
		}
		return rootNode.toString();
	}

	/**
	 * Recursively renders the given tree into the JSON object.
	 * 
	 * @param obj
	 * @param root
	 * @param parameters
	 * @param asSD
	 * @param timeMarker
	 *            marker variable for latest time of all processed values
	 */
	private static void traverse(SNTreeNode obj, ObjectNode root,
			AccessParameters parameters, boolean asSD, Variable timeMarker) {
		// Only PARAMETER and STRUCTURE nodes produce output; a node of any other type, and
		// everything below it, is left out. A PARAMETER becomes an object holding "value" plus
		// optional fields, and a STRUCTURE becomes an object holding its rendered children.
		if (obj != null) {
			// Init object
			Variable v = obj.getUserObject();
			if (v.getType() == Variable.Type.PARAMETER) {
				// The marker keeps the newest timestamp seen across all parameters.
				// encodeVariableOutput reads it back after traversal to fill its top-level "time"
				// field.
				if ((timeMarker != null)
						&& (timeMarker.getTimestamp() < v.getTimestamp())) {
					timeMarker.setValue(0,
							v.getTimestamp());
				}
				// putObject replaces an existing field of the same name. With short names, two
				// siblings that share a short name keep only the last one rendered, so
				// absolutePath is needed when short names collide.
				ObjectNode cn = root
						.putObject((parameters.absolutePath) ? v.getName() : v
								.getShortName());
				cn.put(VALUE_FIELD, v.getFormattedValueString());
				// Unit
				String unit = v.getUnit();
				if (unit != null && parameters.unit) {
					cn.put("unit", unit);
				}
				// Accuracy
				double acc = v.getAccuracy();
				if (!Double.isNaN(acc) && parameters.accuracy) {
					cn.put("accuracy",
							NumUtil.getFormattedPrecision(acc));
				}
				// Standard deviation
				if (asSD) {
					cn.put("SD",
							NumUtil.getFormattedPrecision(v
									.getStandardDeviation()));
				}
				// Options
				if (parameters.options) {
					formatOptionsNode(v, cn.putObject("options"));
				}
				// Capture args
				String[] args = v.getArgValues();
				if (args != null) {
					ArrayNode argsArray = cn.putArray("args");
					for (String a : args) {
						argsArray.add(a);
					}
				}
			} else if ((v.getType() == Variable.Type.STRUCTURE)) {
				String nodeName = (parameters.absolutePath) ? v.getName() : v
						.getShortName();
				// A top-level node that is named "var" is written under the key "data". The rename
				// applies only at the root; a nested "var" keeps its name.
				if (nodeName.equals("var")
						&& obj.getParent() == null)
					nodeName = "data";
				ObjectNode cn = root.putObject(nodeName);
				// Recursively traverse child data
				if (obj.getChildCount() > 0) {
					for (int i = 0; i < obj.getChildCount(); i++) {
						traverse(obj.getChildAt(i), cn, parameters, asSD,
								timeMarker);
					}
				}
			}
		}
	}

	/**
	 * Fill JSON options node with data from the given variable
	 * 
	 * @param v
	 * @param optionsNode
	 */
	private static void formatOptionsNode(Variable v, ObjectNode optionsNode) {
		boolean ronly = v.getAccess() == Variable.Access.READ_ONLY;
		optionsNode.put("readOnly", ronly);

		// Determine enumeration
		String[] enumSet = v.getListValues();
		if (enumSet != null) {
			optionsNode.put("type", "enum");
			// "allowedValues" is listed only for writable enums. Read-only enums report just their
			// type.
			if (!ronly) {
				ArrayNode an = optionsNode.putArray("allowedValues");
				for (String value : enumSet) {
					// An option of "NaN" is shown as "---".
					if (value.equals("NaN"))
						an.add("---");
					else
						an.add(value);
				}
			}
		} else {
			optionsNode.put("type", "free");
		}
	}

	/**
	 * @param node
	 * @param root
	 * @param path
	 *            name as processed
	 * @param device
	 * @throws SNException
	 */
	private static void traverseStructure(JsonNode node, SNTreeNode root,
			String path, Device device) throws SNException {
		if (node != null) {
			// An object with a "value" member becomes a PARAMETER leaf and all its other members
			// are ignored. Any other node becomes a STRUCTURE with one child per member. A scalar
			// member has no "value" field and no fields, so it becomes an empty STRUCTURE.
			JsonNode valueNode = node.get(VALUE_FIELD);
			if (valueNode != null) {
				JsonNode unitNode = node.get("unit");
				Serializable obj = null;
				String unit = null;
				boolean isSoft = false;
				// Check if value has quotation marks and remove them
				if (!valueNode.isNull()) {
					// toString gives the JSON text, so a string value arrives wrapped in double
					// quotes. One pair of quotes is removed, and either quote character is
					// accepted at each end. A JSON null leaves obj null and isSoft false.
					String val = valueNode.toString();
					if ((val.startsWith("\"") || val.startsWith("'"))
							&& (val.endsWith("\"") || val.endsWith("'")))
						val = val.substring(1, val.length() - 1);
					obj = device.parseValue(path, val);
					isSoft = device.isSoftValue(val);
				}
				// The unit is also taken as JSON text, so a string unit keeps its surrounding
				// double quotes.
				Variable v = new Variable(path, obj,
						(unitNode != null) ? unitNode.toString() : unit,
						System.currentTimeMillis(), Variable.Type.PARAMETER);
				v.setSoftValue(isSoft);
				root.setUserObject(v);
			} else {
				Iterator<Entry<String, JsonNode>> fields = node.fields();
				root.setUserObject(new Variable(path, null, null, System
						.currentTimeMillis(), Variable.Type.STRUCTURE));
				while (fields.hasNext()) {
					Entry<String, JsonNode> entry = fields.next();
					String key = entry.getKey();
					String newPath = path;
					// The key is appended only if the path does not already equal it or end with
					// it. For example, path "a.b" with key "b" stays "a.b", and with key "c" it
					// becomes "a.b.c".
					if (!path.equals(key) && !path.endsWith("." + key))
						newPath += "." + key;
					JsonNode newNode = entry.getValue();

					SNTreeNode child = new SNTreeNode();
					root.add(child);
					traverseStructure(newNode, child, newPath, device);

				}
			}
		}
	}

}
