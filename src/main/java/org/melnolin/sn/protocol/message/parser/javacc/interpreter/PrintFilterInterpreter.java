/*
 * Prints like its parent but drops whole sections whose headings fail a filter. Use the init that
 * takes properties, because it parses them into that filter before any visit.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.OutputStream;
import java.util.Properties;

import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;

public class PrintFilterInterpreter extends PrintInterpreter {

	public PrintFilterInterpreter() {
		super();
	}

	public void init(DeviceCallable sessionCB, OutputStream os, Format format,
			String rootPrefix, Properties parameters, int startId, int endId) {
		init(sessionCB, os, format, rootPrefix, startId, endId);
		parseParameters(parameters);
	}

	public Object visit(TRTextFormat node, Object msg){
		String heading = node.toString();
		boolean valid = isHeaderIncluded(heading);
		// A heading whose second character is 'T' followed by a digit carries a level. An excluded
		// heading starts exclusion at its level, and only a later included heading at that level
		// or shallower ends it; everything visited in between returns null.
		if(heading.length() > 2 && heading.charAt(1) == 'T' && Character.isDigit(heading.charAt(2))){
			int level = Character.digit(heading.charAt(2), 10);
			if(excludeMode && level <= headerLevel && valid){
				excludeMode = false;
				headerLevel = 9;
			}
			if(!valid){
				if(!excludeMode || level < headerLevel) headerLevel = level;
				excludeMode = true;
			}
		}
		if(!excludeMode) return super.visit(node, msg);
		else return null;
	}
}
