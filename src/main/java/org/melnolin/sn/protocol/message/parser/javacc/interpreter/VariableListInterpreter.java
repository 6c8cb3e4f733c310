package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextSegment;

/**
 * An interpreter class that creates a list of messages. The list contains all parameters of the
 * passed device message, grouped into variable arrays.
 */
public class VariableListInterpreter extends VariableTreeInterpreter {
	private final List<Variable> tempVariables = new ArrayList<Variable>();
	private final List<Variable[]> variables = new ArrayList<Variable[]>();
	private boolean separate = true;
	
	/**
	 * Initialises the interpreter
	 * @param device device reference
	 * @param rootVariable start node
	 * @param parameters extra parameters
	 * @param separate whether variables are split into separate arrays at headers, line breaks and tabs
	 */
	public void init(DeviceCallable device, Variable rootVariable, Properties parameters, boolean separate) {
		super.init(device, rootVariable, parameters);
		this.separate = separate;
		parseParameters(parameters);
	}
	
	/**
	 * Only descriptions and structures are visited here, unlike the tree interpreter, which also
	 * visits options. The final flush is needed because the last group has no separator after it.
	 */
	public Object visit(TRDevice node, Object data) {
		for(int i = 0; i < node.jjtGetNumChildren(); ++i) {
			if(node.jjtGetChild(i) instanceof TRDescription || node.jjtGetChild(i) instanceof TRDataStructure) {
				node.jjtGetChild(i).jjtAccept(this, "");
			}
		}
		processVariableArray(); // process last set of stored variables (if any)
		return variables;
	}
	
	public Object visit(TRTextFormat node, Object data) {
		String format = node.toString();
		boolean include = isHeaderIncluded(format);
		
		// A "%T" header closes the current array before it, so the header starts a new group.
		if(format.length() > 1 && format.charAt(1) == 'T') {
			if(separate) {
				processVariableArray();
			}
			if (format.length() > 2 && Character.isDigit(format.charAt(2))) {
				int level = Character.digit(format.charAt(2), 10);
				// An included header at or above the excluded level ends exclusion. 9 is the
				// highest single-digit level, so after the reset any header level passes the test.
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
			
			for(int i = 0; i < node.jjtGetNumChildren(); ++i) {
				text.append(node.jjtGetChild(i).jjtAccept(this, data));
			}
			
			Variable variable = new Variable(format, text.toString(), null, Variable.Type.TEXT);
			// When excluded, addNode drops this header too.
			addNode(new SNTreeNode(variable), null); // add node which processVariableArray will pick up
			
			// Flushing here makes the header its own array, with the following parameters in the
			// next one.
			if(!excludeMode && separate) {
				processVariableArray(); // process stored variables up to and including this node;
			}
		}
		return format;
	}
	
	public synchronized Object visit(TRTextSegment node, Object data) {
		String format = node.toString();
		
		if(format.equals("%#")) {
			streamMode = true;
		}
		
		// Line breaks and tabs, literal or escaped, end the current array. The separator itself is
		// never stored.
		if(separate && (format.equals("\n") || format.equals("\\n")
		|| format.equals("\r") || format.equals("\\r")
		|| format.equals("\t") || format.equals("\\t") )) { // create a new list and don't add this to a list !
			processVariableArray();
		}
	
		return super.visit(node, data);
	}
	
	/**
	 * Processes a tree node and creates a list of variables.
	 * Nodes inbetween TRTextSegments with a "%#" character are set aside this list.
	 * @param node tree node
	 * @param toPath path to parent node
	 */
	protected void addNode(SNTreeNode node, String toPath) {
		// basePath is ignored, so no tree is built; nodes only collect into flat arrays.
		if (excludeMode) return;
		if (node == null || node.getUserObject() == null) return;
		
		Variable var = node.getUserObject();
		
		if(var.getType() == Variable.Type.PARAMETER || (var.getType() == Variable.Type.TEXT && separate)) {
			// In stream mode every variable becomes a one-element array: the preceding group is
			// flushed first, then this one.
			if(streamMode && separate) { // store variable array up to -not including- this node
				processVariableArray();
			}
			tempVariables.add(var); // add this leafs value to the list
			if(streamMode && separate) { // store variable array including this node
				processVariableArray();
			}
		}
	}
	
	/**
	 * Stores the accumulated variables and adds them to the list of variable arrays
	 */
	private void processVariableArray() {
		// Empty groups never produce an array, and the buffer is cleared either way.
		if(!tempVariables.isEmpty()) { // process current set of variables if any
			Variable[] varArray = new Variable[tempVariables.size()];
			tempVariables.toArray(varArray);
			variables.add(varArray);
		}
		tempVariables.clear();
	}
}
