package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.util.Map;

import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;

/**
 * What the DependencyHandler learns about one parameter: where its arguments lie in the message,
 * how they are counted, and the assignment node to evaluate it again.
 */
public class InterpreterParameterVars {
	public int msgno;
	public int arg_index;
	public int arg_length;
	public int accuracy_arg_length;
	public int parameter_accuracy_count;
	public int parameter_arg_count;
	public int derivateArgCount;
	public int parameter_crossref_count;
	public int derivateCrossrefCount;
	public int read_only_arg_count;
	public int write_only_arg_count;
	public int hex_arg;
	public int maxValueLength;

	public String parent_structure;
	public String arg_type;
	public String unit;
	public EndianMode endian = EndianMode.ENDIAN_8;

	/** The parameter's assignment node. */
	public SNPNode root;

	public boolean linear_expression;
	public boolean linear_calculation;
	public boolean nanArgument;
	public boolean floatArgument;
	public boolean mask_enabled;
	public boolean hidden;

	public Map<String, Operand> list_values;
	/** Factor of a linear parameter: value = raw argument * coeficient. */
	public Number coeficient;
}
