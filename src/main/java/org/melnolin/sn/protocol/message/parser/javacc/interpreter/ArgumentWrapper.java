package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

/**
 * An argument value found by the ArgumentInterpreter, with the conversion it was read with.
 */
public class ArgumentWrapper {
	public String argType;
	public Operand value;

	public ArgumentWrapper(String argType, Operand value) {
		this.argType = argType;
		this.value = value;
	}
}
