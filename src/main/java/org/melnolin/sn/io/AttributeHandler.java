package org.melnolin.sn.io;

import java.util.Map;

/**
 * Resolves an attribute request to attribute names and values.
 */
public interface AttributeHandler {

	Map<String, String> resolveAttribute(String attributeRequest);

}
