package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

/**
 * The new arguments of a message, computed from a value to set; args is null when nothing is sent.
 */
public class SetValueRequest {
	private final int msgId;
	private final byte[] args;

	public SetValueRequest(int msgId, byte[] args) {
		this.msgId = msgId;
		this.args = args;
	}

	public int getMsgID() {
		return msgId;
	}

	public byte[] getArgs() {
		return args;
	}
}
