/*
 * Checked exception for the SN protocol package, with an optional message.
 */
package org.melnolin.sn.protocol;

public class SNException extends java.lang.Exception {

	private static final long serialVersionUID = -6610706248731613244L;

	public SNException() {
		super();
	}

	public SNException(String message) {
		super(message);
	}
}
