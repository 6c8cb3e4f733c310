/*
 * Builds dependency tables from a parsed device description by walking its tree as a visitor. The
 * walk records a parameter entry for each assignment under its dotted scope path, a message entry
 * for each description, a structure entry for each data structure, and the total argument length
 * of each message. It shares visitor state with the inherited interpreter: the current message,
 * scope, parameter entry, header modes and per-assignment flags, which each visit sets before its
 * children are visited. Once the walk ends, reinit resolves name cross-references into
 * message-number dependency lists and groups digit-suffixed parameters into vectors. The public
 * queries read these tables, so they are meaningful only after reinit has completed.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.Node;
import org.melnolin.sn.protocol.message.parser.javacc.SimpleNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRCrossReference;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRFloat;
import org.melnolin.sn.protocol.message.parser.javacc.TRFunction;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRInteger;
import org.melnolin.sn.protocol.message.parser.javacc.TRList;
import org.melnolin.sn.protocol.message.parser.javacc.TRMultiply;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;

public class DependencyHandler extends MessageInterpreter {

	/**
	 * Per-message record: references collects the parameter names assigned or cross-referenced
	 * inside the message, and msgDependencies collects message numbers from indexed
	 * cross-references and, after resolution, the messages those names depend on.
	 */
	private class MessageEntry {
		MessageEntry(int message) {
			msg = message;
		}

		public int msg;
		final List<Integer> msgDependencies = new CopyOnWriteArrayList<>();
		boolean referenceResolved = false;
		/**
		 * Cached array form of msgDependencies, rebuilt by the queries whenever its length no
		 * longer matches the list size.
		 */
		int[] msgs = null;
		public final List<String> references = new CopyOnWriteArrayList<String>();
	}

	/**
	 * Per-scope record whose dependency list is seeded with the message that first opened the
	 * scope; baseMsg lets queries leave that message out on request.
	 */
	private class StructureEntry {
		StructureEntry(String scopeName, int baseMessage) {
			name = scopeName;
			msgDependencies.add(baseMessage);
			baseMsg = baseMessage;
		}

		public String name;
		final List<Integer> msgDependencies = new CopyOnWriteArrayList<>();
		boolean advancedHeader = false;
		boolean developmentHeader = false;
		final int baseMsg;
		int[] msgs = null;
	}

	/**
	 * Per-parameter record: mainMsg is the message where the name was first assigned,
	 * msgDependencies starts with it and grows through cross-references, and referenceResolving
	 * marks an entry whose resolution is on the recursion stack.
	 */
	private class ParameterEntry {
		public final InterpreterParameterVars vars = new InterpreterParameterVars();
		ParameterEntry(String parameterName, int message) {
			name = parameterName;
			msgDependencies.add(message);
			mainMsg= new int[] {message};
		}
		public String name;
		public final List<String> references = new CopyOnWriteArrayList<String>();
		final List<Integer> msgDependencies = new CopyOnWriteArrayList<>();
		boolean advancedHeader = false;
		boolean developmentHeader = false;
		boolean referenceResolved = false;
		boolean referenceResolving = false;
		int[] mainMsg;
		int[] msgs=null;
	}

	public DependencyHandler(DeviceCallable sessionCallback) {
		sessionCB = sessionCallback;
		argIndex = 0;
	}

	/**
	 * Null-safe equality: two nulls compare equal, and a null never equals a non-null string.
	 */
	public static boolean compare(String s1, String s2) {
        return (s1 == null) ? (s2 == null) : s1.equals(s2);
    }

	/**
	 * Keyed by the full dotted parameter name built in visit(TRAssignment), for example A.B.x.
	 */
	private final Map<String, ParameterEntry> parameters = new
		       	ConcurrentHashMap<String, ParameterEntry>();

	private final Map<String, StructureEntry> structures = new
		       	ConcurrentHashMap<String, StructureEntry>();

	/**
	 * Vector wildcard name mapped to its sorted member parameter names; filled only by
	 * calculateVectors.
	 */
	private final Map<String, List<String>> vectors = new
		       	ConcurrentHashMap<String, List<String>>();
	
	/**
	 * Parent structure name mapped to the vector wildcard whose last segment equals the
	 * structure's last segment.
	 */
	private final Map<String, String> vectorWraps = new
		       	ConcurrentHashMap<String, String>();

	/**
	 * Message number mapped to the sum of argLength over its arguments; reset to 0 at each
	 * description and increased in visit(TRArgument).
	 */
	private final Map<Integer, Integer> argumentLengths = new
		       	ConcurrentHashMap<Integer, Integer>();

	/**
	 * Set by the list visit, cleared at the start of each general expression and read by the
	 * assignment once its value has been visited.
	 */
	private Map<String, Operand> lastListValues = null;
	private Map<Integer, MessageEntry> messages = new
		       	ConcurrentHashMap<Integer, MessageEntry>();

	private ParameterEntry currentEntry = null;
	private int accuracyArgLength = 0;

	/**
	 * Starts true, so getInterpreterVars returns null until the first reinit has completed.
	 */
	private boolean reinitInProgress = true;
	/**
	 * The flags below are per-assignment results, reset at the start of each assignment and copied
	 * into its vars once the value has been visited.
	 */
	private boolean linearEquation = true;
	private boolean floatArgument = false;
	private boolean argDetected = false;
	private boolean advancedMode = false;
	private boolean developmentMode = false;
	private boolean nanArgument = false;
	private int maxStringArgLength = 0;
	
	/**
	 * All tables and inherited counters are cleared before the walk so that no state survives from
	 * an earlier tree. Dependency resolution runs only after the full walk, because a reference
	 * may name a parameter declared later in the tree, and vectors are computed last from the
	 * complete parameter map.
	 */
	public void reinit(TRDevice root) {
		reinitInProgress = true;
		parameters.clear();
		argumentLengths.clear();
		structures.clear();
		vectors.clear();
		vectorWraps.clear();
		messages.clear();
		currentParameter = null;
		currentEntry = null;
		argIndex = 0;
		argTimestamp = 0;
		crossRefTimestamp=0;
		parameterArgCount = 0;
		derivateArgCount = 0;
		parameterAccuracyCount = 0;
		parameterArgIndex = 0;
		combinationMask = 0;
		parameterCrossRefCount = 0;
		derivateCrossRefCount = 0;
		currentScope = null;
		currentMsg = 0;
		useCache = false;
		root.jjtAccept(this, null);
		calculateDependencies();
		calculateVectors();
		reinitInProgress = false;
	}

	/**
	 * Checks parameters first, using suffix lookup, and then structures; a name that matches
	 * neither is not excluded. The suffix lookup throws IllegalArgumentException when a name is
	 * ambiguous.
	 */
	public boolean isExcludedFilter(String name, Properties filter) {
		ParameterEntry e = getExistingEntry(name, null, true);

		if (e != null)
			return isExcluded(filter, e.advancedHeader, e.developmentHeader);

		if (structures.containsKey(name)) {
			StructureEntry entry = structures.get(name);
			return isExcluded(filter, entry.advancedHeader,
					entry.developmentHeader);
		}
		return false;
	}

	/**
	 * A header flag excludes the entry unless the matching filter property is exactly "true". For
	 * example, an advanced entry with no "advanced" property gives true, and the same entry with
	 * advanced=true and no development flag gives false.
	 */
	private static boolean isExcluded(Properties filter, boolean advancedHeader,
			boolean developmentHeader) {
		String filterValue = filter.getProperty("advanced");
		if (advancedHeader) {
			if (filterValue == null || !filterValue.equals("true")) {
				return true;
			}
		}
		filterValue = filter.getProperty("development");
		if (developmentHeader) {
			if (filterValue == null || !filterValue.equals("true")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An exact key match wins. Otherwise, with lookup set, a non-null scope takes the first key
	 * that isMatchingScope accepts, in unspecified map order. A null scope accepts a key that ends
	 * with the name either when the name starts with a dot or when a dot precedes the suffix: x
	 * matches A.x but not Ax. A second suffix match throws.
	 */
	private ParameterEntry getExistingEntry(String name, String scope, boolean
			lookup) {
		ParameterEntry entry = null;
		if (parameters.containsKey(name))
			entry = parameters.get(name);
		else if (lookup) {
			int nameLength = name.length();
			for (Map.Entry<String, ParameterEntry> entr : parameters
					.entrySet()) {
				String key = entr.getKey();
				if (scope != null) {
					if (isMatchingScope(name, key, scope)) {
						entry = entr.getValue();
						break;
					}
				} else if (key.endsWith(name)
						&& (name.startsWith(".") || ((key.length() > nameLength)
								&& (key.charAt(key.length() - nameLength
										- 1) == '.')))) {
					if (entry == null) {
						entry = entr.getValue();
					} else {
						throw new IllegalArgumentException(
								"Ambiguity detected, Multiple potential matching parameters found for "
										+ name);
					}
				}
			}
		}
		return entry;
	}

	/**
	 * Union of every parameter's defining message, without duplicates and in map iteration order;
	 * used when no name is given.
	 */
	private int[] getFullMsgDependency() {
		List<Integer> list = new ArrayList<Integer>();
		for (Map.Entry<String, ParameterEntry> entry : parameters
				.entrySet()) {
			ParameterEntry _entry = entry.getValue();
			if (_entry.mainMsg != null) {
				for (int msg : _entry.mainMsg) {
					if (!list.contains(new Integer(msg)))
						list.add(new Integer(msg));
				}
			}
		}
		return list.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Union, without duplicates, of the dependency lists of all members of the vector or vector
	 * wrap, each queried with the same flags.
	 */
	public int[] getVectorDependencyList(
			String name, boolean cut, boolean all, boolean noBase) {
		List<Integer> list = new ArrayList<Integer>();
		for (String pram : getVectorMembers(name)) {
			int[] msgs = getMessageDependencyList(pram, cut, all, noBase);
			for (int msg : msgs)
				if (!list.contains(msg))
					list.add(msg);
		}
		return list.stream().mapToInt(Integer::intValue).toArray();
	}
	

	/**
	 * Resolution order: an empty or null name gives all defining messages, a vector or wrap gives
	 * the union of its members, then a parameter (cut enables suffix lookup), then a structure,
	 * and an unknown name gives an empty array.
	 */
	public int[] getMessageDependencyList(
			String name, boolean cut, boolean all, boolean noBase) {

		if (name == null || (name != null && name.length() == 0))
			return getFullMsgDependency();

		if (isVector(name))
			return getVectorDependencyList(name, cut, all, noBase);

		ParameterEntry _entry = getExistingEntry(name, null, cut);

		if (_entry != null) {
			List<Integer> list = _entry.msgDependencies;
			// The lists are only appended to in this class, so a length mismatch means new entries
			// have arrived since the array was cached.
			if (_entry.msgs == null || (_entry.msgs.length != list.size())) {
				int[] msgs = new int[list.size()];
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = list.get(new Integer(i));
				}
				_entry.msgs = msgs;
			}
			// With all false, only the one-element array of the defining message is returned.
			return (all == true) ? _entry.msgs : _entry.mainMsg;
		}

		if (structures.containsKey(name)) {
			StructureEntry entry = structures.get(name);
			List<Integer> list = entry.msgDependencies;
			if (entry.msgs == null || (entry.msgs.length != list.size())) {
				int[] msgs = new int[list.size()];
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = list.get(new Integer(i));
				}
				entry.msgs = msgs;
			}
			// The add sites check contains first, so the base message appears once and the result
			// has one slot fewer: list [5,7,9] with base 5 gives [7,9]. A list holding only the
			// base is returned unchanged.
			if (noBase == true && (entry.msgs.length > 1)) {
				int[] msgs = new int[list.size() - 1];
				int index = 0;
				for (int msg : list) {
					if (msg == entry.baseMsg) {
						continue;
					}
					msgs[index++] = msg;
				}
				return msgs;
			} else {
				return entry.msgs;
			}
		}
		return new int[0];
	}

	/**
	 * Returns the message's resolved dependencies, which exclude its own number, cached like the
	 * name-based queries; an unknown message gives an empty array.
	 */
	public int[] getMessageDependencyList(int msg) {
		
		if (messages.containsKey(msg)) {
			MessageEntry entry = messages.get(msg);
			List<Integer> list = entry.msgDependencies;
			if (entry.msgs == null || (entry.msgs.length != list.size())) {
				int[] msgs = new int[list.size()];
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = list.get(i);
				}
				entry.msgs = msgs;
			}
			return entry.msgs;
		}
		return new int[0];
	}

	/**
	 * With checkWraps set, a structure name that wraps a vector also counts as a vector.
	 */
	public boolean isVector(String name, boolean checkWraps) {
		return vectors.containsKey(name) || (checkWraps && vectorWraps.containsKey(name));
	}

	public boolean isVector(String name) {
		return isVector(name, true);
	}

	public boolean isVectorWrap(String name) {
		return vectorWraps.containsKey(name);
	}

	public String getVectorName(String name) {
		return isVectorWrap(name) ? vectorWraps.get(name) : name;
	}

	/**
	 * Returns null when the name is neither a vector nor a wrap, which callers must handle.
	 */
	public List<String> getVectorMembers(String name) {
		if (this.vectors.containsKey(name))
			return this.vectors.get(name);
		if (this.vectorWraps.containsKey(name))
			return this.vectors.get(this.vectorWraps.get(name));
		return null;
	}

	/**
	 * Returns null for a null name, while reinit is running, or when no entry matches; suffix
	 * lookup can throw on an ambiguous name.
	 */
	public InterpreterParameterVars getInterpreterVars(String name, String scope, boolean
			lookup) {
		if (name == null || (reinitInProgress == true))
			return null;
		ParameterEntry _entry = getExistingEntry(name, scope, lookup);
		if (_entry == null)
			return null;
		return _entry.vars;
	}

	/**
	 * Returns -1 for a message that no description registered.
	 */
	public int getArgumentLength(int msg) {
		if (argumentLengths.containsKey(msg))
			return argumentLengths.get(msg);
		return -1;
	}

	/**
	 * Children get an empty string as data, which marks them as lying inside the device, so
	 * assignments in them register parameters.
	 */
	@Override
	public Object visit(TRDevice node, Object data) {
		int children = node.jjtGetNumChildren();
		for (int i = 0; i < children; ++i) {
			Node childNode = node.jjtGetChild(i);
			childNode.jjtAccept(this, "");
		}
		return null;
	}

	/**
	 * Starts a message: the inherited initArgs sets up argument state for it, and its argument
	 * length restarts at 0 before its children add to it.
	 */
	@Override
	public Object visit(TRDescription node, Object data) {
		int msgno = node.getID();
		
		initArgs(msgno, true, true, false);
		argTimestamp = this.sessionCB.getLastUpdated(currentMsg);
		argumentLengths.put(msgno, 0);

		if (!messages.containsKey(msgno)) {
			messages.put(msgno, new MessageEntry(msgno));
		}

		// Registers the message with the current scope and with its first segment only: scope
		// A.B.C adds the message to A.B.C and then to A, because the cut is taken at the first
		// dot.
		if (((currentScope != null) && // Scoped identifier
				(currentScope.length() > 0))) {

			String scopeChunk = currentScope;
			while (true) {
					if (!structures.containsKey(scopeChunk)) {
						// A new structure created here is named with the full current scope even
						// when it is keyed under the first-segment prefix.
						StructureEntry structure = new StructureEntry(currentScope, currentMsg);
						structure.advancedHeader = advancedMode;
						structure.developmentHeader = developmentMode;
						structures.put(scopeChunk, structure);
				}

				List<Integer> msgDeps = structures.get(scopeChunk).msgDependencies;

				if (!msgDeps.contains(currentMsg)) {
					msgDeps.add(currentMsg);
				}
				int index = scopeChunk.indexOf('.');
				if (index > 0) {
					scopeChunk = scopeChunk.substring(0, index);
				} else {
					break;
				}
			}
		}

		int children = node.jjtGetNumChildren();
		for (int i = 0; i < children; ++i) {
			Node child = node.jjtGetChild(i);
			child.jjtAccept(this, data);
		}
		return null;
	}
	
	/**
	 * The first child yields the scope name. currentScope is extended for the structure's body and
	 * then restored, so sibling structures do not inherit each other's names.
	 */
	@Override
	public synchronized Object visit(TRDataStructure node, Object data) {
		
		if (node.jjtGetNumChildren() > 0) {
			Node scopeNode = node.jjtGetChild(0);
			String scope = (String) scopeNode.jjtAccept(this, data);
			String outerScope = currentScope;

			if (currentScope == null) {
				currentScope = scope;
			} else {
				currentScope += "." + scope;
			}
			

			// scope2 is the dotted path passed down to the children, and assignments use it as
			// their name prefix. currentScope is extended here and restored when the structure
			// ends.
			String scope2 = "";

			if (data instanceof String) {
				scope2 = (String) data;
			}
			scope2 +=(scope2.length() > 0) ? ("." + scope):scope;
			
			// The structure is registered with the message active when it opened as its base
			// message.
			if (!structures.containsKey(currentScope)) {
				StructureEntry structure = new StructureEntry(currentScope, currentMsg);
				structure.advancedHeader = advancedMode;
				structure.developmentHeader = developmentMode;
				structures.put(currentScope, structure);
			}
			
			for (int child = 1; child < node.jjtGetNumChildren(); ++child) {
				if ((node.jjtGetChild(child) instanceof TRAssignment) || 
						(node.jjtGetChild(child) instanceof TRDescription) ||
						(node.jjtGetChild(child) instanceof TRDataStructure))
					node.jjtGetChild(child).jjtAccept(this, scope2);
				else
					node.jjtGetChild(child).jjtAccept(this, scope2);
			}
			currentScope = outerScope;
		}
		return null;
	}

	/**
	 * Resets the per-assignment flags, then registers the parameter under its scoped name and
	 * evaluates its value. Evaluating the value advances argIndex, the inherited counters and the
	 * flags in this class, and the results are then copied into the entry's vars.
	 */
	@Override
	public Object visit(TRAssignment node, Object data) {

		currentParameter = null;
		currentEntry = null;

		linearEquation = true;
		nanArgument = false;
		floatArgument = false;
		maxStringArgLength = 0;

		accuracyArgLength = 0;

		if (node.jjtGetNumChildren() > 0) {
			Node nameNode = node.jjtGetChild(0);
			Object nameObj = nameNode.jjtAccept(this, data);
			if (nameObj instanceof String) {

				int argIndexStart = argIndex;

				if (node.jjtGetNumChildren() > 1) {
					String name = (String) nameObj;
					String scope = "";

					// Non-string data means the assignment lies outside the device walk, so its
					// value is still visited for its side effects but no parameter is created.
					if (data instanceof String) {
						scope = (String) data;
					} else {
						Node msgDataNode = node.jjtGetChild(1);
						msgDataNode.jjtAccept(this, data);
						currentParameter = null;
						currentEntry = null;
						return null;
					}

					String paramName = scope + ((scope.length() > 0) ? ".":"")+ name;
					currentParameter = paramName;

					ParameterEntry entry;

					// The name is also recorded as a reference of the enclosing message, so
					// message dependencies follow what the message assigns.
					MessageEntry msgEntry = messages.get(currentMsg);

					if (msgEntry != null) {
					    if ( ! msgEntry.references.contains(paramName))
					    	msgEntry.references.add(paramName);
					}

					// The first occurrence fixes arg_index, msgno and parent structure; a repeated
					// name reuses the entry and keeps those values.
					if (!parameters.containsKey(paramName)) {
						entry = new ParameterEntry(paramName, currentMsg);
						entry.vars.arg_index = argIndexStart;
						entry.vars.msgno = currentMsg;
						entry.vars.parent_structure = currentScope;
						parameters.put(paramName, entry);
					} else {
						entry = parameters.get(paramName);
					}

					// currentEntry is set before the value is visited so that cross-references
					// inside it attach to this parameter.
					currentEntry = parameters.get(paramName);

					entry.advancedHeader = advancedMode;
					entry.developmentHeader = developmentMode;

					Object obj = node.jjtGetChild(1).jjtAccept(this, data);

					// Precision arguments are left out of arg_length: start 4, argIndex 10 after
					// the value and 2 precision arguments give arg_length 4 and
					// accuracy_arg_length 2.
					entry.vars.arg_length = argIndex - argIndexStart - accuracyArgLength;
					argIndex = argIndexStart + entry.vars.arg_length + accuracyArgLength;
					entry.vars.accuracy_arg_length = accuracyArgLength;

					entry.vars.parameter_accuracy_count = parameterAccuracyCount;
					entry.vars.parameter_arg_count = parameterArgCount;
					entry.vars.derivateArgCount = derivateArgCount;
					entry.vars.parameter_crossref_count = parameterCrossRefCount;
					entry.vars.derivateCrossrefCount = derivateCrossRefCount;
					entry.vars.read_only_arg_count = readOnlyArgCount;
					entry.vars.write_only_arg_count = writeOnlyArgCount;
					entry.vars.hex_arg = hexArg;
					entry.vars.endian = endianMode;
					entry.vars.root = node;
					
					entry.vars.linear_expression = linearEquation;
					entry.vars.nanArgument = nanArgument;
					entry.vars.floatArgument = floatArgument;
					entry.vars.maxValueLength = maxStringArgLength;

					entry.vars.mask_enabled = this.isMaskListExpression(node.jjtGetChild(1));
					// lastListValues reflects the list visited within this assignment's value, and
					// only a non-empty map is stored.
					Map<String, Operand> valueMap = lastListValues;
					if (valueMap!= null) {
						if (valueMap.size() > 0)
							entry.vars.list_values = lastListValues;
					}

					if (node.jjtGetChild(1) instanceof TRGeneralExpression)
						calculateLinearExpressionParameters((TRGeneralExpression)node.jjtGetChild(1), entry.vars);

					String unit;
					Object unitObj;
					// An optional third child supplies the unit; if it is missing or does not
					// yield a string, the unit is null.
					if ((node.jjtGetNumChildren() > 2)
							&& (unitObj = node.jjtGetChild(2).jjtAccept(this, data))
							instanceof String) {
						unit = (String) unitObj;
					} else {
						unit = null;
					}

					entry.vars.unit = unit;

					if (currentHidden == true)
						entry.vars.hidden = true;
					currentParameter = null;
					currentEntry = null;
					return obj;
				}
			}
		}
		currentParameter = null;
		currentEntry = null;
		return null;
	}

	@Override
	public Object visit(TRUnit node, Object data) {
		// An empty string is returned when the unit has no string child.
		String unit = "";
		int children = node.jjtGetNumChildren();
		if (children > 0) {
			Node unitNode = node.jjtGetChild(0);
			Object str = unitNode.jjtAccept(this, data);
			if (str instanceof String) {
				unit = (String) str;
			}
		}
		return unit;
	}

	/**
	 * Clears missing-argument and list state for this expression. A trailing list child is passed
	 * as data to the main expression, and a trailing precision child is evaluated afterwards, with
	 * the argument slots it used recorded as accuracyArgLength.
	 */
	@Override
	public Object visit(TRGeneralExpression node, Object data) {

		missingArg = false;
		lastListValues = null;
		listRawValue = null;

		if ((node.jjtGetNumChildren() > 0) && (node.jjtGetChild(0) instanceof TRExpression)) {
			double accuracy = Double.NaN;

			Object listData = data;
			if ((node.jjtGetNumChildren() > 1) && (node.jjtGetChild(1) instanceof TRList))
				listData = node.jjtGetChild(1);

			Object retval = node.jjtGetChild(0).jjtAccept(this, listData);
			if ((node.jjtGetNumChildren() > 1) && (node.jjtGetChild(1) instanceof TRPrecision)) {
				int startIndex = argIndex;
				accuracy = (Double) node.jjtGetChild(1).jjtAccept(this, data);
				accuracyArgLength = argIndex - startIndex;
			}
			if (retval instanceof Operand) {
				Operand retOp = (Operand) retval; // use, that Operands are mutable
				// NaN is unequal to 0, so without a precision child the operand receives NaN
				// accuracy as long as no argument was missing.
				if ((accuracy != 0) && (missingArg == false))
					retOp.setAccuracy(accuracy);
				return retOp;
			}
			return retval;
		}
		return null;
	}

	/**
	 * Tracks header sections from text such as ?T2... (second character T, third a digit giving
	 * the level) and returns the node text.
	 */
	@Override
	public Object visit(TRTextFormat node, Object data) {
		String text = node.toString();

		boolean advancedHeader = isAdvancedHeader(text);
		boolean developmentHeader = isDevelopmentHeader(text);
		
		if ((text.length() > 2) && (text.charAt(1) == 'T') && Character.isDigit(text.charAt(2))) {
			int level = Character.digit(text.charAt(2), 10);
			// A plain header at the same or a higher level (numerically lower or equal) than the
			// one that opened the mode ends both modes: a mode opened at level 2 survives a plain
			// level 3 header but ends at level 2 or 1.
			if (((advancedMode == true) && (advancedHeader == false)) || ((developmentMode == true) && (developmentHeader == false))) {
				if (level <= headerLevel) {
					developmentMode = false;
					advancedMode = false;
					headerLevel = 9;
				}
			}
			if (developmentHeader == true) {
				// When a mode is already active, the smaller level is kept, so the outermost
				// header decides when the mode ends.
				headerLevel = (developmentMode || advancedMode) ? Math.min(headerLevel, level) : level;
				developmentMode = true;
			}
			if (advancedHeader == true) {
				headerLevel = (developmentMode || advancedMode) ? Math.min(headerLevel, level) : level;
				advancedMode = true;
			}
		}

		int children = node.jjtGetNumChildren();
		for (int index = 0; index < children; ++index) {
			final Node child = node.jjtGetChild(index);
			child.jjtAccept(this, data);
		}
		return node.toString();
	}

	/**
	 * A string child is a name reference and is added to the current message and, outside accuracy
	 * calculation, to the current parameter. An integer operand followed by a second integer child
	 * is taken as a direct message number dependency.
	 */
	@Override
	public Object visit(TRCrossReference node, Object data) {
		if (node.jjtGetNumChildren() < 1)
			return null;
		Object refdata = node.jjtGetChild(0).jjtAccept(this, data);
		MessageEntry msgEntry = messages.get(currentMsg);
		if (refdata instanceof String) {
			String reference = (String) refdata;

			if ((msgEntry != null) && ! msgEntry.references.contains(reference)) 
			    msgEntry.references.add(reference);

			if (accuracyCalculation == false)
				if ((currentEntry != null) && ( ! currentEntry.references.contains(reference)))
			     	currentEntry.references.add(reference);
		} else if (refdata instanceof Operand) {
			Operand opd = (Operand) refdata;
			if ((opd.getValue() instanceof Integer) && (node.jjtGetNumChildren() >= 2)) {
				int index = (Integer)opd.getValue();
				refdata = node.jjtGetChild(1).jjtAccept(this, data);
				if ((refdata instanceof Operand) && (((Operand) refdata).getValue() instanceof Integer)) {
					
					if ((msgEntry != null) && ! msgEntry.msgDependencies.contains(index))
					     msgEntry.msgDependencies.add(index);

					if (accuracyCalculation == false)
						if ( (currentEntry != null) && (! currentEntry.msgDependencies.contains(index)) )
							currentEntry.msgDependencies.add(index);
				}
			}
		}
		// Counters advance only in default processing mode, while parameterArgIndex advances for
		// every cross-reference.
		if (processMode == ProcessMode.DEFAULT) {
			++parameterCrossRefCount;
			if (derivate)
				++derivateCrossRefCount;
		}
		++parameterArgIndex;
		return null;
	}

	@Override
	public Object visit(TRList node, Object data) {
		// The list values are captured before delegating so that the enclosing assignment can
		// store them.
		lastListValues = this.getListValues(node);
		return super.visit(node, data);
	}

	@Override
	public Object visit(TRMultiply node, Object data) {
		Operand result = new Operand(0.0);
		for (int idx = 0; idx < node.jjtGetNumChildren(); ++idx) {
			Operand.Operators calcOp = Operand.opCalc(idx, node.toString());
			argDetected = false;
			Node child = node.jjtGetChild(idx);
			Object opdObj = child.jjtAccept(this, data);

			// An argument in a child whose operator is division makes the value non-linear in its
			// argument.
			if ((argDetected == true) && (calcOp == Operand.Operators.DIV)) {
				linearEquation = false;
			}

			if (opdObj instanceof Operand) {
				Operand opd = (Operand) opdObj;
				Operand.Operators op = Operand.opCalc(idx, node.toString());
				result = Operand.numCalc(idx, result, opd, op);
			}
		}
		return result;
	}
	
	/**
	 * Any function call marks the assignment's value as non-linear.
	 */
	@Override
	public Object visit(TRFunction node, Object data) {
		linearEquation = false;
		return super.visit(node, data);
	}

	/**
	 * In default mode, adds this argument's length to the current message total and records float,
	 * NaN and string-length properties for the enclosing assignment.
	 */
	@Override
	public Object visit(TRArgument node, Object data) {
		String argStr = node.toString();
		int argLength = argLength(argStr);
		
		if (processMode == ProcessMode.DEFAULT) {
			Integer length = argumentLengths.get(new Integer(currentMsg));
			length = (length == null) ? argLength : argLength + length.intValue();
			argumentLengths.put(currentMsg, length);
			argDetected = true;
			if (isNaNType(argStr) && !argStr.contains("<"))
				nanArgument = true;
			if (isFloatType(argStr))
				floatArgument = true;

			if (StringUtil.isStringArgument(argStr)) {
				int len = StringUtil.getStringArgumentLength(argStr);
				// This keeps the length of the largest string argument of the assignment.
				maxStringArgLength = Math.max(maxStringArgLength, len);
			}
		}

		return super.visit(node, data);
	}

	/**
	 * Nodes with no specific handling contribute nothing to the dependency tables.
	 */
	@Override
	public Object visit(SimpleNode node, Object data) {
		return null;
	}

	/**
	 * The last name segments must be equal. A missing scope match is then retried by stripping
	 * trailing segments from the lookup scope, once per leading dot. For lookup ..x in scope A.B.C
	 * against A.B.x: A.B does not end with A.B.C, the next chunk A.B does, so it matches.
	 */
	private boolean isMatchingScope(String lookupParameterName, String existingParameterName,
									String lookupParameterScope) {
		String lookupName = getParameterName(lookupParameterName);
		String existingName = getParameterName(existingParameterName);
		String existingScope = getParameterScope(existingParameterName);
		int dotNum = leadingDots(lookupParameterName);
		if (!existingName.equals(lookupName)) {
			return false;
		}
		if (compare(lookupParameterScope, existingScope)) {
			return true;
		}
		String scopeChunk = lookupParameterScope;
		for (int i = 0; i < dotNum; i++) {
			if ((existingScope != null) && existingScope.endsWith(scopeChunk)) {
				return true;
			}
			int index = scopeChunk.lastIndexOf('.');
			if (index >= 0) {
				scopeChunk = scopeChunk.substring(0, index);
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Text after the last dot: A.B.x gives x, and a name without dots is returned whole.
	 */
	private String getParameterName(String fullParameterName) {
		if (fullParameterName == null) {
			return fullParameterName;
		}
		int index = fullParameterName.lastIndexOf(".");
		if (index < 0) {
			return fullParameterName;
		}
		return fullParameterName.substring(++index);
	}

	/**
	 * Text before the last dot, or null when there is no dot.
	 */
	private String getParameterScope(String fullParameterName) {
		if (fullParameterName == null) {
			return null;
		}
		int index = fullParameterName.lastIndexOf(".");
		if (index < 0) {
			return null;
		}
		return fullParameterName.substring(0, index);
	}

	/**
	 * Counts only the dots before the first other character: ..x gives 2.
	 */
	private int leadingDots(String parameterName) {
		int dotsNumber = 0;
		if (parameterName != null) {
			char[] name = parameterName.toCharArray();
			for (char c : name) {
				if (c != '.') {
					break;
				}
				++dotsNumber;
			}
		}
		return dotsNumber;
	}

	/**
	 * String raw values are parsed as base-16 longs; any other value must already be a Number.
	 */
	private static Number rawNumber(Object raw) {
		if (raw instanceof String)
			return Long.parseLong(raw.toString(), 16);
		return (Number) raw;
	}

	/**
	 * Recognises values of the form coefficient times one argument and fills coeficient and
	 * arg_type. A lone argument gives 1, a lone constant gives itself with no argument, a product
	 * of constants and at most one argument gives the product, and an argument divided by a
	 * non-zero constant gives the reciprocal.
	 */
	private boolean calculateLinearExpressionParameters(TRGeneralExpression genExpr, InterpreterParameterVars vars) {

		int children = genExpr.jjtGetNumChildren();

		if ((children > 0) && genExpr.jjtGetChild(0) instanceof TRExpression) {

			// A value mapped through a list cannot be expressed as a coefficient.
			if ((children > 1) && (genExpr.jjtGetChild(1) instanceof TRList)) {
				vars.linear_calculation = false;
				return false;
			}

			TRExpression expr = (TRExpression)genExpr.jjtGetChild(0);

			// Only the expression's first child is examined.
			Node child = expr.jjtGetChild(0);

			if (child instanceof TRArgument) {
				vars.linear_calculation = true;
				vars.coeficient = 1;
				vars.arg_type = child.toString();
			} else if ((child instanceof TRInteger) || (child instanceof TRFloat)) {
				Object retval = child.jjtAccept(this, null);
				vars.linear_calculation = true;
				Operand op = (Operand) retval;
				Object obj = op.getRawValue();
				if (obj instanceof String)
					vars.coeficient = Long.parseLong(obj.toString(), 16);
				else
					vars.coeficient = (Number) op.getRawValue();
				vars.arg_type = null;
			}else if (child instanceof TRMultiply) {

				String multOper = child.toString();

				if (multOper.equals("*")) {
						ArrayList<Number> integers = new ArrayList<>();
					    String type = null;
					    boolean error = false;

						int argCount = 0;
						for (int i=0; i < child.jjtGetNumChildren(); ++i) {
							if (child.jjtGetChild(i) instanceof TRArgument) {
								++argCount;
								type = child.jjtGetChild(i).toString();
							} else if ((child.jjtGetChild(i) instanceof TRInteger) || (child.jjtGetChild(i) instanceof TRFloat)) {
								integers.add(rawNumber(((Operand) child.jjtGetChild(i).jjtAccept(this, null)).getRawValue()));
							} else {
								error = true;
								break;
							}
						}
						if ((argCount <= 1) && (error == false)) {
							vars.linear_calculation = true;
							// A single constant keeps its own Number type, while several are
							// multiplied as a double: x * 2 * 3 gives 6.0.
							if (integers.size() == 1) {
								vars.coeficient = integers.get(0);
							} else {
								double coeff = 1;
								for (Number y : integers) {
									coeff *= y.doubleValue();
								}
								vars.coeficient = coeff;
							}
							vars.arg_type = type;
						}
                } else if (multOper.equals("/")) {
					    if  ((child.jjtGetNumChildren() == 2) && (child.jjtGetChild(0) instanceof TRArgument) &&
					    		(child.jjtGetChild(1) instanceof TRInteger || child.jjtGetChild(1) instanceof TRFloat)) {

							String type = child.jjtGetChild(0).toString();
							Number n = rawNumber(((Operand) child.jjtGetChild(1).jjtAccept(this, null)).getRawValue());
							// A zero divisor leaves the linear fields untouched.
							if (n.doubleValue() != 0) {
								vars.linear_calculation = true;
								vars.coeficient = 1 / n.doubleValue();
								vars.arg_type = type;
							}
					    }
				}
			}
		}

		// A whole-valued double coefficient becomes a long: 6.0 becomes 6, while 0.25 from x / 4
		// stays a double.
		if (vars.linear_calculation && (vars.coeficient instanceof Double)) {
		    double diff = ((Double)vars.coeficient).doubleValue() - vars.coeficient.longValue();
		    if (Math.abs(diff) == 0)
			    vars.coeficient = vars.coeficient.longValue();
        }

		if ((vars.arg_type != null) && isFloat(vars.arg_type))
			vars.linear_calculation = false;


		return vars.linear_calculation;
	}

	/**
	 * Parameters are resolved first, so each message then merges complete parameter dependency
	 * lists.
	 */
	private void calculateDependencies() {
		for (Map.Entry<String, ParameterEntry> entry : parameters.entrySet()) {
			referenceResolve(entry.getValue());
		}
		for (Map.Entry<Integer, MessageEntry> entry : messages.entrySet()) {
			messageReferenceResolve(entry.getValue());
		}
	}

	/**
	 * Groups parameters whose names end in a digit by the wildcard that TableEntry.removeDigits
	 * gives, and keeps only groups with more than one member. Sorting uses String order, so x10
	 * precedes x2.
	 */
	private void calculateVectors() {
		for (Map.Entry<String, ParameterEntry> entry : parameters.entrySet()) {
			String paramName = entry.getKey();
			if (Character.isDigit(paramName.charAt(paramName.length()-1))) {

				final String vectorWildcard = TableEntry.removeDigits (paramName, 2);
				if (vectors.containsKey(vectorWildcard))
					continue;

				final List<String> vectorMembers = fillVector(vectorWildcard);
				
				if (vectorMembers.size() > 1) {
					Collections.sort(vectorMembers);
					vectors.put(vectorWildcard, vectorMembers);

					String className = getParameterName(vectorWildcard);
					String structName = getParameterName(entry.getValue().vars.parent_structure);

					if ( (structName != null) && className.equals(structName) )
						vectorWraps.put(entry.getValue().vars.parent_structure, vectorWildcard);
				}
			}
		}
	}

	/**
	 * Scans every parameter on each call and collects the names whose wildcard equals the given
	 * one.
	 */
	private List<String> fillVector(final String wildcard) {

		List<String> vectorMembers = new ArrayList<>();

		for (Map.Entry<String, ParameterEntry> entry : parameters.entrySet()) {
			String paramName = entry.getKey();
			if (Character.isDigit(paramName.charAt(paramName.length()-1))) {
				String vectorWildcard = TableEntry.removeDigits (paramName, 2);
				if (vectorWildcard.equals(wildcard)) {
					if (!vectorMembers.contains(paramName))
						vectorMembers.add(paramName);
				}
			}
		}
		return vectorMembers;
	}

	/**
	 * Depth-first merge of referenced parameters' dependencies into this entry. For a cycle where
	 * a refers to b and b to a, resolving a marks it as resolving; b then takes a's current list,
	 * and a afterwards takes b's merged list.
	 */
	private boolean referenceResolve(ParameterEntry entry) {
		if (entry.referenceResolved == true)
			return true;
		// An entry that is still being resolved is taken with the dependencies it has so far.
		if (entry.referenceResolving == true)
			return true;

		List<Integer> depList = entry.msgDependencies;

		if (entry.references.isEmpty()) {
			entry.referenceResolved = true;
			return true;
		}

		entry.referenceResolving = true;
		// The entry becomes resolved only if at least one reference names an existing parameter;
		// otherwise it stays unresolved and is retried on later calls.
		for (String refStr : entry.references) {
			ParameterEntry refEntry = getReference(refStr);
			if (refEntry != null) {
				if (referenceResolve(refEntry)) {
					List<Integer> refList = refEntry.msgDependencies;
					for (int reference : refList) {
						if (!depList.contains(reference))
							depList.add(reference);
					}
					entry.referenceResolved = true;
				}
			}
		}
		entry.referenceResolving = false;
		return entry.referenceResolved;
	}

	/**
	 * Messages are not themselves referenced, so no cycle flag is needed; the message's own number
	 * is never added to its own list.
	 */
	private boolean messageReferenceResolve(MessageEntry entry) {
		List<Integer> depList = entry.msgDependencies;

		if (entry.references.isEmpty()) {
			entry.referenceResolved = true;
			return true;
		}

		for (String refStr : entry.references) {
			ParameterEntry refEntry = getReference(refStr);
			if (refEntry != null) {
				if (referenceResolve(refEntry)) {
					List<Integer> refList = refEntry.msgDependencies;
					for (int reference : refList) {
						if ((!depList.contains(reference)) && (entry.msg != reference) ) {
							depList.add(reference);
						}
					}
					entry.referenceResolved = true;
				}
			}
		}
		return entry.referenceResolved;
	}

	/**
	 * Matches on the last name segment only and returns the first such parameter in map order: A.x
	 * finds B.x. A name ending in a dot is compared whole.
	 */
	private ParameterEntry getReference(String refStr) {
		if (refStr == null)
			return null;

		for (Map.Entry<String, ParameterEntry> entry : parameters.entrySet()) {
			String key = entry.getKey();
			ParameterEntry _entry = entry.getValue();
			refStr = (refStr.lastIndexOf(".") >= 0 && (refStr.length() > (refStr.lastIndexOf(".") + 1))) ? refStr.substring(refStr.lastIndexOf(".") + 1) : refStr;
			key = (key.lastIndexOf(".") >= 0 && (key.length() > (key.lastIndexOf(".") + 1))) ? key.substring(key.lastIndexOf(".") + 1) : key;
			if (refStr.equals(key))
				return _entry;
		}
		return null;
	}
	

}
//vim:set sw=8 ts=8
