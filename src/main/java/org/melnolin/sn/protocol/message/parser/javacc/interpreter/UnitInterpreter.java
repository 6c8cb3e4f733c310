/*
 * Visits a parsed message to find one parameter's unit, with the wanted parameter name passed as
 * data. An assignment yields its unit only if its name matches. A unit node is returned in
 * brackets.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;

public class UnitInterpreter extends ParaInterpreter {
	
	/**
	 * The unit child is visited before the name check, and null is returned on any mismatch or
	 * missing child.
	 */
	public Object visit(TRAssignment node, Object data) {
		if (node.jjtGetNumChildren() > 0) {
			Object par = node.jjtGetChild(0).jjtAccept(this, data);
			if (par instanceof String) {
				String cparameter = (String)par;
				if (node.jjtGetNumChildren() > 2) {
					Object unit = node.jjtGetChild(2).jjtAccept(this, data);
					if (data instanceof String) {
						String rootParameter = (String)data;
						if (cparameter.equals(rootParameter) && unit instanceof String) {
							return unit;
						}
					}
				}
			}
		}
		
		return null;
	}

	
	public Object visit(TRUnit node, Object data) {
		// A missing or non-string child gives "[]", and "V" gives "[V]".
		String unit = "[]";
		if (node.jjtGetNumChildren() > 0) {
			Object unitObj = node.jjtGetChild(0).jjtAccept(this, data);
			if (unitObj instanceof String)
				unit = "[" + unitObj + "]";
		}
		
		return unit;
	}
}
