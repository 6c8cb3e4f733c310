/*
 * Reads a named child of a Jackson node as text, falling back to the default when the child is
 * missing or JSON null.
 */
package org.melnolin.utilities;

import com.fasterxml.jackson.databind.JsonNode;

public final class JsonUtil {

	public static String getStringValue(JsonNode node, String name, String defaultValue) {
		JsonNode child = node.get(name);
		defaultValue = child == null || child.isNull() ? defaultValue : child.asText();
		return defaultValue;
	}
	
}
