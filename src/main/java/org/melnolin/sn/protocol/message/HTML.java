package org.melnolin.sn.protocol.message;

import java.util.Properties;

/**
 * HTML provides methods to generate HTML output.
 */
public interface HTML {

	/**
	 * Creates the HTML-code.
	 * @return String
	 */
	public String outputHTML(String type, Properties props, boolean remote, int startIndex, int endIndex);
	
	/**
	 * Creates the HTML-code.
	 * @return String
	 */
	public String outputHTML(String type, Properties props, boolean input);
	
	/**
	 * Creates the link HTML-code.
	 * @return String
	 */
	public String outputLinkHTML(String type, Properties props, boolean remote);
	
	/**
	 * Same arguments as outputLinkHTML; produces the dark variant of the link markup.
	 */
	public String outputDarkLinkHTML(String type, Properties props, boolean remote);
}
