package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.DeviceAccess;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.SimpleNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRList;
import org.melnolin.sn.protocol.message.parser.javacc.TROption;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextSegment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;
import org.melnolin.utilities.UnitUtil;

/**
 * An interpreter class that creates a tree-like structure of nodes. The node
 * contains all parameters of the passed device message.
 *
 *
 */
public class VariableTreeInterpreter extends MessageInterpreter {

    /**
     * Contains parsed structure names
     */
    private final HashMap<String, SNTreeNode> structures = new HashMap<String, SNTreeNode>();
    private Map<String, Operand> lastListValues = null;
    private SNTreeNode rootNode = null; //the tree node to where all elements are appended
    private String rootPrefix = ""; // every parameter we're interested in has this string in its full name (like "cit.utc.date", the "cit.utc." begins dthe match with "date")
    private boolean addArgsList = false; // sets whether or not the getArgValues method will collect a list of all argument values
    private List<String> argValues = new ArrayList<String>(); // stores a list with all argument values
    private int argValuesInx = 0; // if an argument `inside` argument has to be evaluated, store its value at this index
    boolean streamMode = false;


    /**
     * Initializes the interpreter.
     * @param device device object
     * @param rootVariable node of the variable
     * @param parameters parameters
     */
    public void init(DeviceCallable device, Variable rootVariable, Properties parameters) {
        // A null variable gives an empty prefix, which matches every path.
        init(device, (rootVariable != null) ? rootVariable.getName() : "", parameters);
    }

    /**
     * Initializes the interpreter. This method is public as this method is additionally called by
     * {@link VariableListInterpreter a list of tree messages}.
     *
     * @param sessionCB
     * @param rootPath path to the node of the variable
     * @param parameters
     */
    public void init(DeviceCallable sessionCB, String rootPath, Properties parameters) {
        // Resets the per-run state so the same instance can interpret another message.
        this.sessionCB = sessionCB;
        argIndex = 0;
        structures.clear();
        rootNode = null;
        this.rootPrefix = rootPath;
        parseParameters(parameters);
        addArgsList = false;

        if (DeviceAccess.includeArgs(parameters)) {
            addArgsList = true;
            useCache = false; // make sure the fetch arg values are aquired from the fetch arg method and can be added to argValues
        }

    }

    /**
     * Initializes the interpreter.
     * @param device device reference
     * @param rootVariable start node
     */
    public void init(DeviceCallable device, Variable rootVariable) {
        init(device, rootVariable, null);
    }

    /**
     * Descriptions, structures and options are visited with "" as the base path; other top-level
     * children are skipped.
     */
    public Object visit(TRDevice node, Object data) {
        for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
            if (node.jjtGetChild(i) instanceof TRDescription ||
                    node.jjtGetChild(i) instanceof TRDataStructure ||
                    node.jjtGetChild(i) instanceof TROption) {
                node.jjtGetChild(i).jjtAccept(this, "");
            }
        }

        // Unwrap the synthetic "var" root node: use its only child or the child named like rootPrefix.
        if (rootNode != null && rootNode.getUserObject() != null &&
                rootNode.getUserObject().getName().equals("var") &&
                rootPrefix != null) {
            // With several children and none named like rootPrefix, the synthetic "var" node is
            // returned.
            if (rootNode.getChildCount() == 1)
                rootNode = rootNode.getChildAt(0);
            else
                if (rootNode.getChildCount() > 1) {
                for (int i = 0; i < rootNode.getChildCount(); ++i) {
                    SNTreeNode n = rootNode.getChildAt(i);
                    if (n.getUserObject().getName().equals(rootPrefix)) {
                        rootNode = n;
                        break;
                    }
                }
            }
        }

        return rootNode;
    }

    public Object visit(TRDescription node, Object data) {
        // Arguments are initialised per description, so argument state does not leak between
        // messages.
        initArgs(node.getID(), true, true, false); //includes the agument init..
        argTimestamp = sessionCB.getLastUpdated(currentMsg);
        streamMode = false; //reset stream mode from last retrieve ()
        for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
            if (node.jjtGetChild(i) instanceof TRAssignment ||
                    node.jjtGetChild(i) instanceof TRDataStructure ||
                    node.jjtGetChild(i) instanceof TROption) {
                node.jjtGetChild(i).jjtAccept(this, data);
            } else {
                node.jjtGetChild(i).jjtAccept(this, data);
            }
        }
        return null;
    }

    public Object visit(TRDataStructure node, Object data) {
        if (node.jjtGetNumChildren() > 0) {
            // The first child holds the structure name; the remaining children are its members.
            String structName = (String)node.jjtGetChild(0).jjtAccept(this, data);
            String prevScope = currentScope;
            if (currentScope == null) {
                currentScope = structName;
            } else {
                currentScope += "." + structName;
            }

            String base = "";
            if (data instanceof String) {
                base = (String)data;
            }

            // Example: base "cit" and name "utc" give "cit.utc"; an empty base gives "utc".
            String structPath = base + ((base.length() > 0) ? "." : "") + structName;

            // The prefix may occur anywhere in the path, but must be followed by the end or by
            // '.'. So "cit.utc" matches "cit.utc" and "cit.utc.date" but not "cit.utcx". An empty
            // prefix matches every path.
            int index = structPath.indexOf(rootPrefix);
            int start = rootPrefix.length();
            if ((index >= 0) && ((start == 0) || (index + start == structPath.length()) ||
                    structPath.charAt(index + start) == '.')) {

                Variable variable = new Variable(structPath, "", null, argTimestamp, Variable.Type.STRUCTURE);

                // Only vector structures can be writable; all other structures are read-only.
                if (sessionCB.isVector(structPath)) {
                    variable.setVector(true);
                    variable.setAccess(sessionCB.isSettable(structPath) ?
                            Variable.Access.READ_WRITE :
                            Variable.Access.READ_ONLY);
                } else {
                    variable.setAccess(Variable.Access.READ_ONLY);
                }

                SNTreeNode child = new SNTreeNode(variable);

                if (!excludeMode) {
                    addNode(child, base);

                    // Registered only when added, so that addNode can hang members under this
                    // node.
                    structures.put(structPath, child);

                }
            }
            // Members are visited even when this structure did not match, so deeper paths that do
            // match are still found.
            for (int i = 1; i < node.jjtGetNumChildren(); ++i) {
                if (node.jjtGetChild(i) instanceof TRAssignment ||
                        node.jjtGetChild(i) instanceof TRDescription ||
                        node.jjtGetChild(i) instanceof TRDataStructure ||
                        node.jjtGetChild(i) instanceof TROption) {
                    node.jjtGetChild(i).jjtAccept(this, structPath);
                } else {
                    node.jjtGetChild(i).jjtAccept(this, structPath);
                }
            }
            currentScope = prevScope;
        }

        return null;
    }

    public Object visit(TRAssignment node, Object data) {

        // Per-parameter state is reset before the name is evaluated.
        currentParameter = null; // we must be sure there is no para name carried from the previous para (for the mask mechanism)
        lastArgValue = null; // make sure the masked state is only on if we have a static argument
        if (addArgsList) {
            argValues.clear(); // clear argument values from last parameter.
            argValuesInx = 0;
        }
        if (node.jjtGetNumChildren() > 0) {
            Object paraObj = node.jjtGetChild(0).jjtAccept(this, data);
            if (paraObj instanceof String && node.jjtGetNumChildren() > 1) {
                String parameter = (String)paraObj;
                if (data instanceof String) {
                    String base = (String)data;
                    String fullName = base + ((base.length() > 0) ? "." : "") + parameter;
                    currentParameter = fullName; // for the static argument
                    InterpreterParameterVars interpreterVars = sessionCB.getInterpreterVars(currentParameter, currentScope, false);

                    // the parameter may not be registered (anymore)
                    if (interpreterVars == null) {
                        // Returns before the value is visited, so no arguments are fetched for an
                        // unregistered parameter.
                        return null;
                    }

                    argIndex = interpreterVars.arg_index;

                    // This is the looser substring filter. The boundary check before addNode
                    // decides whether the node is actually attached.
                    if (fullName.contains(rootPrefix)) {
                        Object value = node.jjtGetChild(1).jjtAccept(this, data);
                        String unit = null;
                        if (node.jjtGetNumChildren() > 2) {
                            Object unitObj = node.jjtGetChild(2).jjtAccept(this, data);
                            if (unitObj instanceof String) {
                                unit = (String)unitObj;
                            }
                        }

                        long timestamp = getArgTimestamp(parameterCrossRefCount > 0); // also consider cross references
                        lastListValues = interpreterVars.list_values;
                        Variable variable;

                        if (value instanceof Operand) {
                            Operand operand = (Operand)value;
                            variable = new Variable(fullName, operand.getRawValue(), unit, timestamp, Variable.Type.PARAMETER);
                            variable.setPrecision(operand.getSensitivity());
                            variable.setAccuracy(operand.getAccuracy());
                        } else {
                            variable = new Variable(fullName, (value instanceof Serializable) ? (Serializable)value : null, unit, timestamp, Variable.Type.PARAMETER);
                        }

                        // A parameter with list values is masked when only one valid list value
                        // remains.
                        if (lastListValues != null && lastListValues.size() > 0) {
                            String listValues[] = null;
                            // this following processing list values must only be done if we have successfully registered this para !..
                            boolean cacheHit = false;
                            // get the list values from the cache if this has already been done before (and do not return the cached value if it has been masked
                            if (sessionCB.isListValuesSynced(currentParameter)) {
                                // Synced values come from the cache, and a single cached entry
                                // still marks the variable as masked.
                                listValues = sessionCB.getCachedListValues(currentParameter);
                                if (listValues != null && interpreterVars.mask_enabled && listValues.length == 1) {
                                    variable.setMasked(true);
                                }
                            } else {
                                Operand arg = null;
                                if (interpreterVars.mask_enabled) {
                                    // The static mask is taken from the expression's first child.
                                    // Without one, the last "%<" argument value serves as the
                                    // mask.
                                    arg = getStaticMask(node.jjtGetChild(1).jjtGetChild(0));
                                    if (arg == null) { // check for a %<..> 	static arg mask
                                        // check whether this is a valid list value (if the arg has varied - than this is not valid !
                                        arg = lastArgValue;
                                        if (arg != null) {
                                            cacheHit = true;
                                        }
                                    } else {
                                        cacheHit = true;
                                    }

                                    // create list eliminating the masked list entry if the list has a static arg
                                    // else we can actually use the full list of valid list values
                                    if (arg != null) {
                                        listValues = filterOutInvalidListValues(lastListValues, arg);
                                    } else {
                                        // use the full list
                                        listValues = lastListValues.keySet().toArray(new String[lastListValues.size()]);
                                    }

                                    if (listValues.length == 1) {
                                        variable.setMasked(true);
                                    }
                                } else {
                                    // this means masking disabled - use full list vaules.
                                    listValues = lastListValues.keySet().toArray(new String[lastListValues.size()]);
                                }
                            }

                            variable.setListValues(listValues);
                            // Only lists filtered by a mask argument are cached. Unmasked full
                            // lists are rebuilt each time.
                            if (useCache && cacheHit) sessionCB.setCachedListValues(currentParameter, listValues);
                            variable.setListRawInx(listRawValue);
                        }
                        // Cleared so the next parameter does not pick up these list values.
                        lastListValues = null;

                        MessageStatus status = sessionCB.getStatus(fullName);

                        variable.setStatus(status);

                        // Access is set only when all arguments are read-only or all are
                        // write-only; in mixed cases it is left unchanged.
                        if (readOnlyArgCount == parameterArgCount) {
                            variable.setAccess(Variable.Access.READ_ONLY);
                        } else if (writeOnlyArgCount == parameterArgCount) {
                            variable.setAccess(Variable.Access.WRITE_ONLY);
                        }
                        // As hex formatting can also take place on unscalable parameters we set the hex argument into the node - instead of using the scalable para !..
                        if (hexArg > 0 && parameterArgCount == 1) {
                            variable.setHexMode(argLen); // put the hexdecimal mode into the variable
                        }
                        if (currentHidden) {
                            variable.setHidden(true);
                        }

                        if (addArgsList) {
                            variable.setArgValues(argValues.toArray(new String[argValues.size()]));
                        }

                        variable.setNaNPossible(interpreterVars.nanArgument); // set whether the NaN interpretation is allowed on this variable object
                        // Set stream Mode info into the variable...
                        if (streamMode) {
                            variable.setStreamSection(true);
                        }

                        if (convertUnit) {
                            UnitUtil.processVariable(variable);
                        }

                        SNTreeNode child = new SNTreeNode(variable);

                        int index2 = fullName.indexOf(rootPrefix);
                        int start = rootPrefix.length();

                        // Hidden parameters are attached only when displayHidden is set. Excluded
                        // sections attach nothing.
                        if (!excludeMode && (displayHidden || !currentHidden)) {
                            if (index2 >= 0) {
                                if ((start == 0) || (index2 + start == fullName.length()) ||
                                        fullName.charAt(index2 + start) == '.') {
                                    addNode(child, base);
                                }
                            }
                        }
                        currentParameter = null; // the name is only valid inside this method
                        return value;
                    }
                } else {
                    // Without a string base path the value expression is still evaluated, and its
                    // result is discarded.
                    node.jjtGetChild(1).jjtAccept(this, data);
                }
            }
        }
        return null;
    }

    public Object visit(TRUnit node, Object data) {
        // A missing unit gives "", unlike the "[]" of UnitInterpreter.
        String unit = "";
        if (node.jjtGetNumChildren() > 0) {
            Object unitObj = node.jjtGetChild(0).jjtAccept(this, data);
            if (unitObj instanceof String) {
                unit = (String)unitObj;
            }
        }

        return unit;
    }

    public synchronized Object visit(TRTextSegment node, Object data) {
        String format = node.toString();

        // Stream mode stays on until the next description resets it.
        if (format.equals("%#")) {
            streamMode = true;
        }

        return super.visit(node, data);
    }

    public Object visit(TRGeneralExpression node, Object data) {
        // Per-expression state is cleared so a previous parameter's list or missing argument does
        // not carry over.
        missingArg = false;
        lastListValues = null;
        listRawValue = null;
        if (node.jjtGetNumChildren() > 0 && node.jjtGetChild(0) instanceof TRExpression) {
            // in case this variable has list values the second node becomes a list container
            Object newData = (node.jjtGetNumChildren() > 1 && (node.jjtGetChild(1) instanceof TRList)) ? node.jjtGetChild(1) : data;
            Object result = node.jjtGetChild(0).jjtAccept(this, newData);
            double accuracy = Double.NaN;
            if (node.jjtGetNumChildren() > 1 && node.jjtGetChild(1) instanceof TRPrecision) {
                // The accuracy is cached for the parameter even when an argument is missing.
                accuracy = (Double)node.jjtGetChild(1).jjtAccept(this, data); // get sensitivy setting from the TRPrecision node...
                sessionCB.setCachedAccuracy(currentParameter, accuracy);
            }
            if (result instanceof Operand) {
                Operand op = (Operand)result;
                // The accuracy is applied only when one was given and every argument was
                // available.
                if (!Double.isNaN(accuracy) && !missingArg) {
                    op.setAccuracy(accuracy); // set 'Actual' accuracy (e.g. taken from the FD="+-%<1>l:2", part)
                }
                return op;
            } else {
                return result;
            }
        } else {
            return null;
        }
    }

    public Object visit(TRTextFormat node, Object data) {
        String format = node.toString();
        boolean include = isHeaderIncluded(format);

        if (format.length() > 2 && format.charAt(1) == 'T' && Character.isDigit(format.charAt(2))) {
            int level = Character.digit(format.charAt(2), 10);
            // Same header exclusion rule as the list interpreter: an included header at or above
            // the excluded level ends exclusion.
            if (excludeMode && (level <= headerLevel) && include) {
                excludeMode = false;
                headerLevel = 9;
            }
            if (!include) {
                if (!excludeMode || level < headerLevel) headerLevel = level;
                excludeMode = true;
            }
        }
        StringBuilder text = new StringBuilder();

        for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
            text.append(node.jjtGetChild(i).jjtAccept(this, data));
        }

        return format;
    }

    /** Stores the list values of the current parameter. */
    public Object visit(TRList node, Object data) {
        lastListValues = getListValues(node);
        return super.visit(node, data);
    }

    /**
     * Collects all argument values of a parameter
     * Take in account that we also have 'inside' argument
     * arguments. For this case the value is inserted at the saved argValues position
     * so that the values keep the order of the arguments.
     * @param arg
     */
    private void checkArgList(Operand arg) {
        // Values are collected only in DEFAULT process mode when the argument list was requested.
        if (addArgsList && this.processMode == ProcessMode.DEFAULT) {
            if (argAccuracyExpressionCalculation) {
                // if this is a floating point accuracy argument -we just need to add it to the arg list (as each 'next' argument -if defined- will never have the sensitivity value at its own
                argValues.add(arg.getValue().toString());
            } else {
                // if we're part of an 'inner' arg we need to insert the number at the correct position for the brackets to read correct
                argValues.add(argValuesInx, arg.getValue().toString());
                argValuesInx = argValues.size(); // save index for next arg value
            }
        }
    }

    /** Gets the argument value and records it for static masks and the argument list. */
    public Object visit(TRArgument node, Object data) {

        Operand arg = (Operand)super.visit(node, data);

        // Only "%<" arguments are kept, as a copy, for the static mask. super.visit must return an
        // Operand here.
        if (processMode == ProcessMode.DEFAULT && node.toString().startsWith("%<")) {
            lastArgValue = new Operand(arg.getRawValue(), arg.getSensitivity(), arg.getAccuracy());
        }

        checkArgList(arg);

        return arg;
    }
    protected Object fetchArgBasic(TRArgument node, Object data) {
        Operand arg = (Operand)super.fetchArgBasic(node, data);
        checkArgList(arg); // collect all arg values for List values functionality
        return arg;
    }

    /**
     * A node whose base path is a registered structure goes under that structure. Anything else
     * goes under a synthetic "var" root, which is created on first use.
     */
    protected void addNode(SNTreeNode node, String basePath) {
        if (structures.containsKey(basePath)) {
            SNTreeNode parent = structures.get(basePath);
            parent.add(node);
        } else {
            if (rootNode == null) {
                rootNode = new SNTreeNode(new Variable("var", null, null, Variable.Type.STRUCTURE));
                rootNode.add(node);
            } else {
                rootNode.add(node);
            }
        }
    }

    /**
     * Unhandled node types return null and their children are not visited.
     */
    public Object visit(SimpleNode node, Object data) {
        return null;
    }
}
