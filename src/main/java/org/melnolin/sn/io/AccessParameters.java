package org.melnolin.sn.io;

/**
 * Options of a variable output: show unit, accuracy, full path names and options, and an optional
 * attribute request resolved by the AttributeHandler.
 */
public class AccessParameters {
	public boolean unit;
	public boolean accuracy;
	public boolean absolutePath;
	public boolean options;
	public String attributeRequest;
}
