package org.melnolin.sn.protocol.message.parser.javacc;

import org.melnolin.sn.protocol.message.Variable;

/**
 * Base of all parse tree nodes (NODE_CLASS of Parser.jjt). The entry is the raw text the node
 * stands for, e.g. "%hu" for an argument or ":gain" for a declaration; the id of a description is
 * its message number.
 */
public class SNPNode extends SimpleNode {
	protected String entry;
	protected int ID;
	protected String name;
	protected Variable.Access access;

	public SNPNode(int i) {
		super(i);
	}

	public SNPNode(Parser p, int i) {
		super(p, i);
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	public int getID() {
		return ID;
	}

	public void setID(int id) {
		ID = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAccess(Variable.Access access) {
		this.access = access;
	}

	@Override
	public String toString() {
		return entry;
	}
}
