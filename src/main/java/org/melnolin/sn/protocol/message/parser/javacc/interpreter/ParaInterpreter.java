/*
 * Evaluates a single named parameter from a parsed device description tree, rather than
 * interpreting the whole message. After init stores the target name and optional scope, visiting
 * the device node does one of two things: it resumes from interpreter state cached by the session
 * callback, or it scans descriptions and data structures. Those pass down through nested
 * structures, tracking a dotted currentScope, until an assignment matches the target. The matching
 * assignment's value is evaluated with processingParameter set, and the first non-null result is
 * returned straight up the visit chain, which ends the search.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.SimpleNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRCrossReference;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRList;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;

public class ParaInterpreter extends MessageInterpreter {
	protected String parameter;
	String parameterScope;
	/**
	 * True only while the matched assignment's value is being evaluated; cross-reference nodes are
	 * resolved only then.
	 */
	boolean processingParameter = false;
	private boolean crossReferenceSkip = false;
	/**
	 * Call before each lookup: it resets the argument index and current scope and turns the cache
	 * off, so state from an earlier search does not carry into this one.
	 */
	public void init(DeviceCallable sessionCB, String targetParameter, String paramScope){
		this.sessionCB = sessionCB;
		parameter = targetParameter;
		argIndex = 0;
		parameterScope = paramScope;
		currentScope = null;
		useCache = false;
	}

	public void init(DeviceCallable sessionCB, String targetParameter){
		init(sessionCB, targetParameter, null);
	}

	public void setAccuracyCrossReferenceSkip(boolean enable) {
		crossReferenceSkip = enable;
	}

	public Object visit(SimpleNode node, Object data){
		node.childrenAccept(this, null);
		return null;
	}

	public Object visit(TRDescription node, Object data) {
		int id = node.getID();
		// Arguments are set up for this description's ID before any child is visited, so the
		// assignments below work against this message.
		initArgs(id, true, true, false);
		// Only assignment and data-structure children can yield the parameter, and their first
		// non-null result ends the scan; other children are visited with null and their results
		// dropped.
		for(int i = 0; i < node.jjtGetNumChildren(); i++){
			if(!(node.jjtGetChild(i) instanceof TRAssignment) &&
					!(node.jjtGetChild(i) instanceof TRDataStructure))
				node.jjtGetChild(i).jjtAccept(this, null);
			else{
				Object result = node.jjtGetChild(i).jjtAccept(this, data);
				if(result != null) return result;
			}
		}
		return null;
	}

	public Object visit(TRDataStructure node, Object data) {
		if(node.jjtGetNumChildren() > 0){
			// The first child yields the structure's name, which is appended to currentScope; for
			// example, scope "cfg" under "dev" gives "dev.cfg".
			String scope = (String)((SimpleNode)node.jjtGetChild(0)).jjtAccept(this, data);
			String parentScope = currentScope;
			if(currentScope == null)
				currentScope = scope;
			else
				currentScope += "." + scope;
			String prefix = (data instanceof String) ? (String)data : "";
			String fullName = prefix + (prefix.length() > 0 ? "." : "") + scope;
			// Children after the name receive the caller's prefix as data; a non-null result from
			// a nested assignment, description or structure returns at once.
			for(int i = 1; i < node.jjtGetNumChildren(); i++){
				if(!(node.jjtGetChild(i) instanceof TRAssignment) &&
						!(node.jjtGetChild(i) instanceof TRDescription) &&
						!(node.jjtGetChild(i) instanceof TRDataStructure))
					node.jjtGetChild(i).jjtAccept(this, prefix);
				else{
					Object result = node.jjtGetChild(i).jjtAccept(this, prefix);
					if(result != null) return result;
				}
			}
			// Restoring the parent scope keeps a later sibling structure from being treated as
			// nested inside this one.
			currentScope = parentScope;
		}
		return null;
	}

	public Object visit(TRAssignment node, Object data) {
		// Cleared so that a name from a previous assignment is not kept when this one has no ID or
		// no value.
		currentParameter = null;
		if(node.jjtGetNumChildren() > 0){
			Object id = ((SimpleNode)node.jjtGetChild(0)).jjtAccept(this, data);
			if(id instanceof String && node.jjtGetNumChildren() > 1){
				String scope = getParameterScope(parameter);
				// Outside any structure this leaves the null set above.
				currentParameter = (currentScope != null ? currentScope + "." + id.toString(): currentParameter);
				// There are four ways to match: the data string equals the ID or the target; an
				// undotted target equals the ID; a target with leading dots passes
				// isMatchingScope; or a qualified target's scope appears in currentScope and its
				// last segment equals the ID. For example, target "cfg.rate" inside currentScope
				// "dev.cfg" matches ID "rate".
				if((data instanceof String && (id.equals(data) || data.equals(parameter))) || (parameter != null && !parameter.contains(".") && id.equals(parameter)) ||
						(parameter != null && leadingDots(parameter) > 0 && isMatchingScope(parameter, currentScope, parameterScope, (String)id)) ||
						(scope != null && scope.length() > 0 && currentScope != null && currentScope.contains(scope) && id.equals(getParameterName(parameter)))){
					// The flag covers only this value's evaluation, so cross-references inside it
					// are followed and those elsewhere are not.
					processingParameter = true;
					argTimestamp = sessionCB.getLastUpdated(currentMsg);
					Object result = node.jjtGetChild(1).jjtAccept(this, data);
					processingParameter = false;
					return result;
				}else{// if not this TR assignment, but maybe nested in TR data structure
					// The value is still visited, with null, so that structures nested in it are
					// searched; its result is discarded.
					node.jjtGetChild(1).jjtAccept(this, null);
				}
			}
		}
		return null;
	}

	public Object visit(TRGeneralExpression node, Object data) {
		// Reset so that only a missing argument flagged while evaluating this expression decides
		// whether accuracy is applied.
		missingArg = false;
		if(node.jjtGetNumChildren() > 0 && node.jjtGetChild(0) instanceof TRExpression){
			// A list in the second child is passed to the expression as data, in place of the
			// caller's data.
			Object processedData = (node.jjtGetNumChildren() > 1 && node.jjtGetChild(1) instanceof TRList) ?
					node.jjtGetChild(1) : data;
			Object resultOb = ((TRExpression)node.jjtGetChild(0)).jjtAccept(this, processedData);
			double accuracy = Double.NaN;
			if(node.jjtGetNumChildren() > 1 && node.jjtGetChild(1) instanceof TRPrecision){
				accuracy = (Double)((TRPrecision)node.jjtGetChild(1)).jjtAccept(this, data);
			}
			if(resultOb instanceof Operand){
				Operand result = (Operand)resultOb;
				// Accuracy is set only when a precision child produced a number and no argument
				// was missing.
				if(!Double.isNaN(accuracy) && !missingArg) result.setAccuracy(accuracy);
				return result;
			}
			return resultOb;
		}
		return null;
	}

	public Object visit(TRTextFormat node, Object data) {
		// Builds the node text followed by its children's string results in braces, for example
		// "T1{abc}"; non-string results are left out.
		StringBuilder result = new StringBuilder(node.toString() + "{");
		for(int i = 0; i < node.jjtGetNumChildren(); i++){
			Object resultOb = ((SimpleNode)node.jjtGetChild(i)).jjtAccept(this, data);
			if(resultOb instanceof String) result.append(resultOb);
		}
		return result.append("}").toString();
	}

	public Object visit(TRDevice node, Object data) {
		// Cached session state lets the search restart at a stored root, with the message number,
		// argument index, endian mode and parent structure restored.
		InterpreterParameterVars vars = sessionCB.getInterpreterVars(parameter, parameterScope, true);
		if(vars != null && vars.root != null){
			initArgs(vars.msgno, true, true, false);
			argIndex = vars.arg_index;
			endianMode = vars.endian;
			currentScope = vars.parent_structure;
			// Passing the target as data makes the data.equals(parameter) test in the assignment
			// visit succeed for the first assignment reached with that data.
			Object result = vars.root.jjtAccept(this, parameter);
			if(result != null) return result;
		}else{
			// Without cached state, only description and data-structure children are searched, in
			// order, until one returns a value.
			for(int i = 0; i < node.jjtGetNumChildren(); i++){
				if(node.jjtGetChild(i) instanceof TRDescription || node.jjtGetChild(i) instanceof TRDataStructure){
					Object result = node.jjtGetChild(i).jjtAccept(this, data);
					if(result != null) return result;
				}
			}
		}
		return null;
	}

	public Object visit(TRCrossReference node, Object msg) {
		if (node.jjtGetNumChildren() < 1)
			return null;
		if (accuracyCalculation && crossReferenceSkip) {
			return null;
		}

		// Delegates to the base class only while a matched value is being evaluated.
		if(processingParameter) return super.visit(node, msg);
		return null;
	}

	/**
	 * Units contribute nothing to a parameter's value.
	 */
	public Object visit(TRUnit node, Object data){
		return null;
	}

	/**
	 * Returns everything before the last dot, for example "a.b.c" gives "a.b"; returns null for a
	 * null or undotted name.
	 */
	protected String getParameterScope(String param){
		if(param != null){
			int lastDotPos = param.lastIndexOf('.');
			if(lastDotPos >= 0)
				return param.substring(0, lastDotPos);
		}
		return null;
	}

	/**
	 * Returns the segment after the last dot, for example "a.b.c" gives "c"; returns null for a
	 * null or undotted name.
	 */
	protected String getParameterName(String param){
		if(param != null){
			int lastDotPos = param.lastIndexOf('.');
			if(lastDotPos >= 0)
				return param.substring(lastDotPos + 1);
		}
		return null;
	}

	/**
	 * Counts dots at the start only, for example "..rate" gives 2; null gives zero.
	 */
	protected int leadingDots(String param){
		int count = 0;
		if(param != null){
			for(char c: param.toCharArray()){
				if(c == '.') count++;
				else break;
			}
		}
		return count;
	}

	/**
	 * The variable must equal the name after the last dot, and a null scope on either side then
	 * matches. Otherwise, provided the parameterScope and currentScope fields are set, the
	 * parameter scope is trimmed by one segment per leading dot until the scope ends with it. For
	 * "..rate" with paramSS "dev.cfg.sub" and scope "x.dev.cfg", "dev.cfg.sub" fails and then
	 * "dev.cfg" matches.
	 */
	protected synchronized boolean isMatchingScope(String param, String scope, String paramSS, String variable){
		String paramName = getParameterName(param);
		int leadingDots = leadingDots(param);
		if(!variable.equals(paramName)) return false;
		else if(paramSS == null || scope == null) return true;
		String testScope = paramSS;
		if(parameterScope != null && currentScope != null){
			for(int i = 0; i < leadingDots; i++){
				if(scope.endsWith(testScope)) return true;
				int lastDotPos = testScope.lastIndexOf('.');
				if(lastDotPos < 0) break;
				testScope = testScope.substring(0, lastDotPos);
			}
		}
		return false;
	}
}
