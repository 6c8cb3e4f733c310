package org.melnolin.sn.io.record;

import org.melnolin.sn.protocol.SNTreeNode;

/**
 * Holds a parameter name and its value node. Flags start as sync = false and valid = true. The
 * reference is null until set.
 */
public class VariableRecord extends Record {
	private String parameter;
	private SNTreeNode value;

	private boolean sync = false;
	private boolean valid = true;
	private VariableRecord reference = null;

	public VariableRecord(String parameter, SNTreeNode value, long receiveTime, int recCount) {
		super(receiveTime, recCount);
		this.parameter = parameter;
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public SNTreeNode getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(SNTreeNode value) {
		this.value = value;
	}

	/**
	 * @return the parameter
	 */
	public String getParameter() {
		return parameter;
	}

	/**
	 * @return the sync
	 */
	public boolean isSync() {
		return sync;
	}

	/**
	 * @param sync the sync to set
	 */
	public void setSync(boolean sync) {
		this.sync = sync;
	}

	/**
	 * @return the valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * @param valid the valid to set
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * @return the reference
	 */
	VariableRecord getReferenceRecord() {
		return reference;
	}

	/**
	 * @param reference the reference to set
	 */
	void setReferenceRecord(VariableRecord reference) {
		this.reference = reference;
	}

	/**
	 * Equality and hash come from Record only. Parameter, value, flags and reference play no part
	 * in them.
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
