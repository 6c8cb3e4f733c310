/*
 * Renders a parsed device message description tree as text and writes it to an output stream,
 * optionally styled by a Format. Each visit method returns the text for its node. A node is
 * rendered only when the current message id lies in [startId, endId] or the caller passes Boolean
 * true as data. init must run before the TRDevice node is visited, because that visit writes to
 * the stream init sets. Declarations, units and expressions pass the current parameter name, unit
 * and argument values to the enclosing assignment through shared fields, so children are visited
 * in a fixed order. Tab, carriage return and newline text segments switch into a table mode that
 * collects rows and prints them once the table is finished.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.message.DeviceNotificationManager;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.Node;
import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;
import org.melnolin.sn.protocol.message.parser.javacc.SimpleNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructureEnd;
import org.melnolin.sn.protocol.message.parser.javacc.TRDeclaration;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRFloat;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRHyperLink;
import org.melnolin.sn.protocol.message.parser.javacc.TRInteger;
import org.melnolin.sn.protocol.message.parser.javacc.TRList;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextEntry;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextPart;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextPartLite;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextSegment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.UnitUtil;

public class PrintInterpreter extends MessageInterpreter {
	/**
	 * Output formatter; when null, nodes return their plain text and a finished table prints a
	 * placeholder.
	 */
	protected Format form;
	private OutputStream os;
	/**
	 * Inclusive range of message ids that is printed; when both ends are equal, table delimiters
	 * are ignored and nothing is collected into a table.
	 */
	private int startId = 0, endId = 1024;
	private String singleDataStructure = null;
	/**
	 * Rows of the table being collected: header text comes from text parts and values come from
	 * assignments. It is cleared when a table opens and again after the table is printed.
	 */
	private List<TableEntry> tableData = new ArrayList<>();
	/**
	 * tableMode is set by a tab segment and tableFinished by a newline inside a table.
	 * tableVertical is set by a second tab within the table and cleared by a carriage return.
	 * rowFinished tells the next header or value to start a new row instead of extending the last
	 * one.
	 */
	private boolean tableMode = false;
	private boolean tableFinished = false;
	private boolean tableVertical = false;
	private boolean rowFinished = false;
	/**
	 * Dotted location that output is limited to; init stores an empty string for null.
	 */
	private String rootPrefix = "";
	/**
	 * Full name from the last assignment, kept so the next rootPrefix check in processChildren can
	 * match it, then reset to null.
	 */
	private String lastProcessedParameter = null;
	/**
	 * Set when the current assignment's value expression carries a list, and passed on to the
	 * table entry.
	 */
	private boolean listParameter = false;
	/**
	 * While textFormat (inside a TRTextFormat) or disableTextFormat (inside a TRUnit) is set, text
	 * entries and parts return raw text, so the enclosing node formats it once.
	 */
	private boolean textFormat = false;
	private boolean disableTextFormat = false;
	/**
	 * Unit of the current assignment, set from its third child before the value is visited so
	 * TRGeneralExpression can convert the value and replace the unit; it is cleared after each
	 * assignment.
	 */
	private String currentUnit = null;

	/**
	 * @param deviceSession
	 * @param os
	 *            stream the formatted output is written to
	 * @param form
	 *            output format, the current one is kept if null
	 * @param rootPrefix
	 *            only output within this location of the parameter tree is printed
	 * @param startId
	 *            first message id that is printed
	 * @param endId
	 *            last message id that is printed
	 */
	public void init(DeviceCallable deviceSession, OutputStream os, Format form, String rootPrefix, int startId, int endId) {
		sessionCB = deviceSession;
		// Resets the argument index and the single data structure; the previous format is kept
		// when null is passed.
		argIndex = 0;
		this.os = os;
		if (form != null) this.form = form;
		this.startId = startId;
		this.endId = endId;
		singleDataStructure = null;
		this.rootPrefix = (rootPrefix == null ? "" : rootPrefix);
	}

	@Override
	public Object visit(SimpleNode node, Object data) {
		// Generic nodes render nothing themselves; their children get null data, so they rely only
		// on the id range check.
		node.childrenAccept(this, null);
		return null;
	}

	@Override
	public Object visit(TRDescription obj, Object data) {
		int id = obj.getID();
		// The description id becomes the current message, and whether it lies in the printed range
		// is passed to initArgs.
		initArgs(id, id >= startId && id <= endId, true, false);
		// Each message starts outside stream mode; a "%#" segment inside it can switch the format
		// into stream mode.
		if (form != null) form.setStreamMode(false);
		StringBuilder sb = new StringBuilder();
		processChildren(obj, 0, data, sb);
		arguments = null; // release arguments set for this message
		return sb.toString();
	}

	@Override
	public Object visit(TRDataStructure obj, Object data) {
		if (obj.jjtGetNumChildren() > 0) {
			StringBuilder sb = new StringBuilder("");
			// Child 0 is the structure name, evaluated with Boolean true so it renders even
			// outside the id range; the remaining children get the dotted path as data.
			String dataStructureName = (String) obj.jjtGetChild(0).jjtAccept(this, true);
			// The scope is extended for the children and restored afterwards, so nested structures
			// see "outer.inner" and later siblings see the parent scope again.
			String parentScope = currentScope;
			if (currentScope == null)
				currentScope = dataStructureName;
			else
				currentScope += "." + dataStructureName;
			// Example: data "a" and name "b" give the prefix "a.b" to the children's assignments;
			// without String data the prefix is just "b".
			String dsPrefix = (data instanceof String ? (String) data : "");
			processChildren(obj, 1, dsPrefix + (dsPrefix.length() > 0 ? "." : "") + dataStructureName, sb);
			currentScope = parentScope;
			return sb.toString();
		}
		return null;
	}

	/**
	 * Visits children from startIndex and appends a child's text when it lies under rootPrefix,
	 * through either the current scope or the parameter just assigned. Data structures and
	 * descriptions are always appended, because they filter their own children.
	 */
	private void processChildren(Node node, int startIndex, Object data, StringBuilder sb) {
		for (int i = startIndex; i < node.jjtGetNumChildren(); i++) {
			Node child = node.jjtGetChild(i);
			Object chval = child.jjtAccept(this, data);
			boolean output = false;
			output = output || (matchesPrefix(currentScope, rootPrefix) || matchesPrefix(lastProcessedParameter, rootPrefix));
			output = output || (child instanceof TRDataStructure || child instanceof TRDescription);
			// Reset so a later child cannot pass the prefix check using this child's parameter.
			lastProcessedParameter = null;

			// In table mode nothing is appended per child: text parts and entries become row
			// headers, and assignments add values themselves. The whole table is appended when the
			// child that ends it is reached.
			if (tableMode) { // table is collected and printed once finished
				if (chval != null && (child instanceof TRTextPart || child instanceof TRTextEntry)) checkTableHeader(chval.toString());
				if (tableFinished) {
					if (output) sb.append(form != null ? form.formatTable(tableData, tableVertical) : "(Table placeholder)");
					tableMode = false;
					tableFinished = false;
					tableData.clear();
				}
			} else if (output) {
				formatChildren(chval, sb);
				// Children are separated by a space, which the static formatChildren removes again
				// before punctuation.
				if (i < node.jjtGetNumChildren() - 1) sb.append(" ");
			}
		}
	}

	@Override
	public Object visit(TRAssignment obj, Object data) {
		// Renders when in range or forced by Boolean true data; list state and the last argument
		// value are reset so values from an earlier assignment are not reused.
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true)) {
			listParameter = false;
			listRawValue = null;
			lastArgValue = null;
			// Child 0 is the declaration, which sets currentParameter and currentHidden; a null
			// name means it was not rendered, and the assignment is skipped.
			Object name = obj.jjtGetChild(0).jjtAccept(this, data);
			if (name == null) return null;
			name = name.toString();
			obj.setName((String) name);
			String parameterPrefix = "";
			if (data != null)
				parameterPrefix = data.toString();
			// Example: prefix "a.b" and declared name "gain" give "a.b.gain".
			currentParameter = parameterPrefix + (parameterPrefix.length() > 0 ? "." : "") + currentParameter;

			// optional unit is the third child
			if (obj.jjtGetNumChildren() > 2) {
				// Visited before child 1, the value, so unit conversion in the value expression
				// sees this unit.
				currentUnit = obj.jjtGetChild(2).jjtAccept(this, data).toString();
			}

			Object value = obj.jjtGetChild(1).jjtAccept(this, data);
			if (value != null) {
				String fullText = (String) name + " = " + value.toString();
				InterpreterParameterVars v = sessionCB.getInterpreterVars(currentParameter, currentScope, false);
				// Without parameter variables from the session, nothing is rendered for this
				// assignment.
				if (v == null) return null;

				boolean readOnly = false;
				// The assignment is read-only when the superclass counts as many read-only
				// arguments as parameter arguments.
				if (readOnlyArgCount == parameterArgCount) {
					obj.setAccess(Variable.Access.READ_ONLY);
					readOnly = true;
				} else obj.setAccess(Variable.Access.READ_WRITE);
				String defaultListValue = null;
				if (v.mask_enabled) {
					// The mask comes from the value expression's first child when it is static;
					// otherwise it comes from the last "%<" argument recorded by
					// visit(TRArgument).
					Operand mask = getStaticMask(obj.jjtGetChild(1).jjtGetChild(0));
					if (mask == null) mask = lastArgValue;
					if (v.list_values != null && v.list_values.size() > 0) {

						String[] listValues;
						boolean cached = false;
						// Allowed list values come from the session cache when it is synced, else
						// from the mask filter, else from all keys. Only mask-filtered results are
						// written back to the cache, and only when useCache is set.
						if (sessionCB.isListValuesSynced(currentParameter)) {
							listValues = sessionCB.getCachedListValues(currentParameter);
						} else {
							cached = mask != null;
							if (mask != null)
								listValues = filterOutInvalidListValues(v.list_values, mask);
							else
								listValues = v.list_values.keySet().toArray(new String[v.list_values.size()]);
						}

						// A single allowed value becomes the default shown for the list.
						defaultListValue = listValues.length == 1 ? listValues[0] : null;
						if (useCache && cached) {
							sessionCB.setCachedListValues(currentParameter, listValues);
						}
					}
				}
				// A hidden parameter reaches the table only when displayHidden is set; nothing is
				// added in exclude mode.
				if (!excludeMode && (displayHidden || !currentHidden))
					checkTableValueEntry(currentParameter, value.toString(), currentUnit, listParameter, readOnly, defaultListValue); // adds value to table
				// For a hidden parameter in message 0 with plain or no format, only the value is
				// returned, without the name.
				if (currentHidden && currentMsg == 0)
					if (form == null || form instanceof PlainFormat) { // prints only the value without the parameter name
						name = value.toString();
						lastProcessedParameter = currentParameter;
						currentParameter = null;
						currentUnit = null;
						return (excludeMode || (!displayHidden && currentHidden) ? null : name);
					}
				// Outside table mode the format renders the assignment; in table mode, or without
				// a format, the text "name = value" is used.
				name = form != null && !tableMode ? form.format(obj, (String) name, value.toString(), currentUnit, currentParameter, readOnly, defaultListValue)
						: fullText;
			}
			lastProcessedParameter = currentParameter;
			currentParameter = null;
			currentUnit = null;
			// Returns null when excluded, or when hidden and not displayed, so processChildren
			// appends nothing.
			return (excludeMode || (!displayHidden && currentHidden) ? null : name);
		}
		return null;
	}

	@Override
	public Object visit(TRUnit obj, Object data) {
		if (excludeMode) return null;
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true)) {
			disableTextFormat = true; // makes sure that unit is formatted normally even when it is applied to string argument
			// A unit with no child renders as a single space.
			String value = (obj.jjtGetNumChildren() > 0 ? UnitUtil.formatUnit(obj.jjtGetChild(0).jjtAccept(this, data).toString()) : " ");
			disableTextFormat = false;
			return value;
		}
		return null;
	}

	@Override
	public Object visit(TRGeneralExpression obj, Object data) {
		// Cleared first so it reflects only the arguments of this expression.
		missingArg = false;
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true)) {
			String text = null;
			if (obj.jjtGetNumChildren() > 0 && obj.jjtGetChild(0) instanceof TRExpression) {
				// A TRList second child is passed as data to the expression and marks the
				// assignment as a list parameter.
				Object listData = (obj.jjtGetNumChildren() > 1 && obj.jjtGetChild(1) instanceof TRList ? obj.jjtGetChild(1) : data);
				if (obj.jjtGetNumChildren() > 1 && obj.jjtGetChild(1) instanceof TRList) listParameter = true;
				Object xval = obj.jjtGetChild(0).jjtAccept(this, listData);
				text = xval != null ? xval.toString() : "";
				double improvedAccuracy = Double.NaN; // NaN marks missing accuracy
				boolean stringValue = false;
				// A TRPrecision second child gives an explicit accuracy, which is also cached for
				// the current parameter.
				if (obj.jjtGetNumChildren() > 1 && obj.jjtGetChild(1) instanceof TRPrecision) {
					improvedAccuracy = (double) obj.jjtGetChild(1).jjtAccept(this, data);
					sessionCB.setCachedAccuracy(currentParameter, improvedAccuracy);
				}
				if (xval instanceof Operand) {
					Operand op = (Operand) xval;
					if (hexArg > 0) op.setHexMode(argLen);
					// The explicit accuracy is applied only when no argument was missing.
					if (!Double.isNaN(improvedAccuracy) && !missingArg) op.setAccuracy(improvedAccuracy);
					if (currentUnit != null && convertUnit) {
						// Conversion may change both value and unit, and the new unit reaches the
						// table and format through currentUnit; on SNException both stay
						// unchanged.
						try {
							Serializable value = UnitUtil.processValue(op.getRawValue(), currentUnit);
							currentUnit = UnitUtil.processUnit(op.getRawValue(), currentUnit);
							op.setValue(value);
						} catch (SNException e) { /* unable to convert value to other unit */}
					}
					text = op.toString();
					if (op.getRawValue() instanceof String) stringValue = true;
					// The operand's own accuracy replaces the explicit one, so the suffix shows
					// what the operand holds.
					improvedAccuracy = op.getAccuracy();
				}
				// Example: text "12.5" with accuracy 0.1 gets " ±" plus the NumUtil-formatted
				// accuracy; NaN accuracy, a NaN value text or a string value get no suffix.
				text += (!Double.isNaN(improvedAccuracy) && !Variable.isNaNValue(text) && !stringValue ? " ±"
						+ NumUtil.getFormattedPrecision(improvedAccuracy) : "");
			}
			// Only a standalone expression is formatted here; inside an assignment or a table, the
			// plain text is returned for the caller to handle.
			Object result = form != null && !tableMode && currentParameter == null ? form.format(obj, text) : text;
			return excludeMode ? null : result;
		}
		return null;
	}

	@Override
	public Object visit(TRTextFormat obj, Object data) {
		// Children are rendered with textFormat set so entries and parts return raw text; only
		// String results are kept, between the node text and the braces.
		textFormat = true;
		StringBuilder output = new StringBuilder(obj.toString() + "{");
		for (int i = 0; i < obj.jjtGetNumChildren(); i++) {
			Object value = obj.jjtGetChild(i).jjtAccept(this, data);
			if (value instanceof String) output.append(value);
		}
		output.append("}");

		textFormat = false;
		// Children are visited before the exclude and range checks, so their state changes happen
		// in every case.
		if (excludeMode) return null;
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true)) {
			Optional<DeviceNotificationManager> nm = sessionCB.getDeviceReference().getNotificationManager();
			// Warning and error counts from the device's notification manager are passed to the
			// format; each is 0 when there is no manager.
			int wrnCount = nm.map(n -> n.getIssueCount(Severity.WARNING)).orElse(0);
			int errCount = nm.map(n -> n.getIssueCount(Severity.ERROR)).orElse(0);
			return (form != null && !tableMode ? form.format(obj, output.toString(), errCount, wrnCount) : output.toString());
		}
		return null;
	}

	@Override
	public Object visit(TRTextSegment obj, Object data) {
		String text = obj.toString();
		// Delimiters are checked before the exclude check, so table state follows every segment.
		checkTableDelimeters(obj.toString());
		if (excludeMode) return null;
		// With a format, the end marker "%#" switches it to stream mode and renders as empty text;
		// without a format, it is printed as is.
		if (text.equals("%#")) { // end marker is not printed
			if (form != null) {
				form.setStreamMode(true);
				text = "";
			}
		}
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true))
			return form != null ? form.format(obj, text) : text;
		else
			return null;
	}

	@Override
	public Object visit(TRDevice obj, Object data) {
		// Recomputed for every device node.
		singleDataStructure = getSingleDataStructure(obj);
		StringBuilder output = new StringBuilder();
		// Descriptions are joined by spaces. The result, formatted when a format is set, is
		// written in the platform default charset, and any write failure is ignored.
		formatChildren(obj, data, output);
		try {
			String text = output.toString();
			String messageText = form != null ? form.format(obj, text) : text;
			os.write(messageText.getBytes());
		} catch (Exception e) {}
		return null;
	}

	@Override
	public Object visit(TRDataStructureEnd obj, Object data) {
		super.visit(obj, data);
		// Returns empty text rather than null for the end node.
		return "";
	}

	@Override
	public Object visit(TRDeclaration obj, Object data) {
		if (excludeMode) return null;
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true)) {
			String text = obj.toString();
			// The first character is dropped: "#gain" gives "gain" and marks it hidden, while a
			// name not starting with "#" clears the hidden flag.
			currentParameter = (text != null ? text.substring(1) : null);
			if (text != null) currentHidden = text.startsWith("#");
			return currentParameter;
		}
		return null;
	}

	@Override
	public Object visit(TRExpression obj, Object data) {
		Object res = super.visit(obj, data);
		return (excludeMode ? null : res);
	}

	@Override
	public Object visit(TRHyperLink obj, Object data) {
		if (excludeMode) return null;
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true)) {
			String text = (String) super.visit(obj, data);
			return form != null ? form.format(obj, text) : text;
		}
		return null;
	}

	@Override
	public Object visit(TRInteger obj, Object data) {
		if (excludeMode) return null;
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true)) return super.visit(obj, data);
		return null;
	}

	@Override
	public Object visit(TRFloat obj, Object data) {
		if (excludeMode) return null;
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true)) return super.visit(obj, data);
		return null;
	}

	@Override
	public Object visit(TRTextEntry obj, Object data) {
		if (excludeMode) return null;
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true)) {
			StringBuilder sb = new StringBuilder();
			formatChildren(obj, data, sb);
			// Children are joined by spaces and formatted only outside text-format and unit nodes.
			return (form != null && !textFormat && !disableTextFormat ? form.format(obj, sb.toString()) : sb.toString());
		}
		return null;
	}

	@Override
	public Object visit(TRTextPart obj, Object data) {
		if (excludeMode) return null;
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true))
			return (form != null && !textFormat && !disableTextFormat ? form.format(obj, obj.toString()) : obj.toString());
		return null;
	}

	@Override
	public Object visit(TRTextPartLite obj, Object data) {
		if (excludeMode) return null;
		// Lite text parts are never passed to the format.
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true)) return obj.toString();
		return null;
	}

	@Override
	public Object visit(TRArgument obj, Object data) {
		if ((currentMsg >= startId && currentMsg <= endId) || (data != null && data instanceof Boolean && (boolean) data == true)) {
			Operand res = (Operand) super.visit(obj, data);
			// In DEFAULT mode, a "%<" argument's value is copied into lastArgValue, which
			// visit(TRAssignment) uses as the list mask when no static mask exists.
			if (processMode == MessageInterpreter.ProcessMode.DEFAULT && obj.toString().startsWith("%<"))
				lastArgValue = new Operand(res.getRawValue(), res.getSensitivity(), res.getAccuracy());
			return (excludeMode ? null : res);
		}
		return null;
	}

	private void checkTableDelimeters(String text) { // checks for delimeters and checks if mode should be changed now
		// Printing a single message never builds tables.
		if (startId == endId) return;
		// A tab, real or escaped, finishes a row; the first one opens an empty table, and a later
		// one marks the table vertical.
		if (text.equalsIgnoreCase("\t") || text.equals("\\t")) {
			rowFinished = true;
			if (tableMode)
				tableVertical = true;
			else {
				tableData.clear();
				tableMode = true;
				tableFinished = false;
			}
		} else if ((text.equalsIgnoreCase("\r") || text.equals("\\r")) && tableMode) {
			tableVertical = false;
			rowFinished = true;
		} else if ((text.equalsIgnoreCase("\n") || text.equals("\\n")) && tableMode) {
			tableFinished = true;
		}
	}

	private void checkTableHeader(String text) {
		// After a row break the header starts a new row; otherwise it extends the last row's
		// description. Opening a table sets rowFinished, so the last row exists when it is
		// extended.
		if (tableMode && !tableFinished) {
			text = text.trim();
			if (rowFinished) {
				TableEntry entry = new TableEntry(text, null);
				tableData.add(entry);
				rowFinished = false;
			} else {
				tableData.get(tableData.size() - 1).appendDescription(text);
			}
		}
	}

	private void checkTableValueEntry(String name, String value, String unit, boolean list, boolean readOnly, String listDefaultValue) {
		// After a row break a new row is created; otherwise the last row gets the name and unit.
		// In both cases the value is added to that row.
		if (tableMode && !tableFinished) {
			TableEntry entry;
			if (rowFinished) {
				entry = new TableEntry(null, name);
				entry.setUnit(unit);
				tableData.add(entry);
				rowFinished = false;
			} else {
				entry = tableData.get(tableData.size() - 1);
				entry.setName(name);
				entry.setUnit(unit);
			}
			entry.addValue(value, readOnly, list, listDefaultValue);
		}
	}

	/**
	 * Visits each child with data and joins the results with single spaces; a null result adds no
	 * text, but its separator is still added.
	 */
	private <T extends SNPNode> void formatChildren(T node, Object data, StringBuilder sb) {
		if (node == null) return;
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			Object value = node.jjtGetChild(i).jjtAccept(this, data);
			if (value != null) sb.append(value.toString());
			if (i < node.jjtGetNumChildren() - 1) sb.append(" ");
		}
	}

	/**
	 * Appends one child's text; a String starting with ",", ".", "!" or "?" removes a preceding
	 * space, so "Value " followed by ", ok" gives "Value, ok".
	 */
	private static void formatChildren(Object value, StringBuilder sb) {
		if (value instanceof String) {
			String text = (String) value;
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ')
				if (text.startsWith(",") || text.startsWith(".") || text.startsWith("!") || text.startsWith("?")) sb.deleteCharAt(sb.length() - 1);
			sb.append(text );
		} else if (value != null) sb.append(value.toString());
	}

	/**
	 * Returns a data structure name only when it is the last child of exactly one description and
	 * no description contains an assignment or any other data structure. Descriptions ending in
	 * other nodes are ignored, and a non-description child or any exception gives null.
	 */
	private String getSingleDataStructure(TRDevice device) {
		String name = null;
		int ns = 0;
		try {
			for (int i = 0; i < device.jjtGetNumChildren(); i++) {
				TRDescription description = (TRDescription) device.jjtGetChild(i);
				for (int j = 0; j < description.jjtGetNumChildren() - 1; j++)
					if (description.jjtGetChild(j) instanceof TRAssignment) return null; // if parameters found before last data structure return null
					else if (description.jjtGetChild(j) instanceof TRDataStructure) return null; // same for data structure - then only output last
				Node child = description.jjtGetChild(description.jjtGetNumChildren() - 1);
				if (child instanceof TRDataStructure) {
					if (ns != 0) return null; // multiple data structures found
					name = (String) child.jjtGetChild(0).jjtAccept(this, null);
					ns++;
				} else if (child instanceof TRAssignment) return null;
			}
			return name;
		} catch (Exception e) { /* node does not appear to be a device: return no data structure */
			return null;
		}
	}
}
