/*
 * Pairs a fixed preset name with a replaceable AdapterEntry and builds one from a JSON node whose
 * adapter settings sit under the comm_settings field.
 */
package org.melnolin.utilities.config;

import com.fasterxml.jackson.databind.JsonNode;

import org.melnolin.sn.protocol.phy.AdapterEntry;

public class PresetEntry {
    private final String name;
    private AdapterEntry adapter;

    private static final String FIELD_COMM_SETTINGS = "comm_settings";
    
    public PresetEntry(String name, AdapterEntry adapter) {
        this.name = name;
        setAdapter(adapter);
    }

    public String getName() {
        return name;
    }

    public void setAdapter(AdapterEntry adapter) {
        this.adapter = adapter;
    }

    public AdapterEntry getAdapter() {
        return adapter;
    }

    /**
     * Returns null when the node is null or when AdapterEntry.parseEntry yields null for the
     * comm_settings child. That child may itself be null if the field is absent.
     */
    public static PresetEntry parseEntry(String name, JsonNode node) {
        AdapterEntry ae = null;
        
        if (node != null) {
            JsonNode settings = node.get(FIELD_COMM_SETTINGS);
            ae = AdapterEntry.parseEntry(settings);
            
            if (ae != null) {
                return (new PresetEntry(name, ae));
            }
        }
        
        return null;
    }
}
