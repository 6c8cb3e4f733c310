/*
 * Holds one adapter's link type together with its configuration as string parameters, usually
 * built from a JSON object by parseEntry. parseEntry reads the "type" field through
 * AdapterType.parseType and falls back to UART when that field is absent or unrecognized. It then
 * copies every field, including "type", into the parameter map as text. getParameter and
 * getDescription look values up in that map. The map is held by reference, so setParameters and
 * getParameters share it with the caller.
 */
package org.melnolin.sn.protocol.phy;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdapterEntry {

    public static final String FIELD_DESCRIPTION = "description";
    private final static Logger logger = LogManager.getLogger(AdapterEntry.class);
    private static final String FIELD_ADAPTER_TYPE = "type";
    private final AdapterType type;
    private Map<String, String> adapterParameters;

    public AdapterEntry(final AdapterType type, final Map<String, String> parameters) {
        this.type = type;
        setParameters(parameters);
    }

    /**
     * Returns null both when the node has no "type" field and when its text matches no AdapterType
     * name, so the caller treats both cases the same.
     */
    private static AdapterType parseType(final JsonNode adapterList) {
        AdapterType adapterType = null;
        final JsonNode typeNode = adapterList.get(FIELD_ADAPTER_TYPE);
        if (typeNode != null) {
            adapterType = AdapterType.parseType(typeNode.asText());
        }
        return adapterType;
    }

    public static AdapterEntry parseEntry(final JsonNode config) {
        final Map<String, String> parameters = new HashMap<>();
        // The iterator is taken before the type is resolved, but it still walks every field, so
        // the type text ends up in the parameters too.
        final Iterator<Map.Entry<String, JsonNode>> parameterNodes = config.fields();
        AdapterType adapterType = parseType(config);
        if (adapterType == null) {
            adapterType = AdapterType.UART;
        }
        while (parameterNodes.hasNext()) {
            final Map.Entry<String, JsonNode> entry = parameterNodes.next();
            parameters.put(entry.getKey(), entry.getValue().asText());
        }
        // A JSON object with no fields yields null instead of an entry, so callers of parseEntry
        // must handle null.
        if (parameters.size() > 0) {
            return new AdapterEntry(adapterType, parameters);
        }
        return null;
    }

    public AdapterType getType() {
        return type;
    }

    public Map<String, String> getParameters() {
        return adapterParameters;
    }

    public void setParameters(final Map<String, String> parameters) {
        this.adapterParameters = parameters;
    }

    public String getParameter(final String name) {
        return adapterParameters.get(name);
    }

    public String getDescription() {
        return adapterParameters.get(FIELD_DESCRIPTION);
    }

    @Override
    public String toString() {
        return "AdapterEntry{" +
                "type=" + type +
                ", adapterParameters=" + adapterParameters +
                '}';
    }
}
