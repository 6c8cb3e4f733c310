/*
 * Keeps a JSON configuration tree in memory and mirrors changes to a file on disk, offering typed
 * get/set accessors for per-preset settings and for a free-form "misc" section. A shared instance
 * comes from getInstance, whose constructor calls initialize. That resolves the path, writes a
 * default tree if the file is absent, parses the file (optionally falling back to a ".bak" copy)
 * and refreshes that backup. Presets live under the "presets" object, each holding
 * "comm_settings", aliases and flags, while misc values live under "misc". Most setters change
 * rootNode and then call saveConfig, which rewrites the whole file only while validFile is true.
 */
package org.melnolin.utilities.config;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.AliasHandler;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Reads and write configuration file. 
 * Configuration file can be specified by passing it through the getInstance() method.
 * If no configuration file is specified, default "idm.conf" file is generated and used
 */
public class ConfigHandler implements PresetConfig {

    /**
     * Protected so that instances come from getInstance; initialize does all loading, so any
     * IOException from creating or reading files reaches the caller.
     */
    protected ConfigHandler(@Nonnull String configFile, boolean ignoreMissingOrInvalidFile) throws IOException {
        initialize(configFile, ignoreMissingOrInvalidFile);
    }

    /**
     * Lazily builds the shared instance from the current static filename with strict parsing, and
     * returns null after logging if that fails, so callers must handle null. Once built, the same
     * object is returned without rereading the file.
     */
    public static synchronized ConfigHandler getInstance() {
        if (instance == null) {
            try {
                instance = new ConfigHandler(filename, false);
            } catch (IOException e) {
                logger.error("Unable to initialize config handler: {}", e.getMessage());
                return null;
            }
        }
        return instance;
    }

    /**
     * Resolves the requested path, or the current filename when null, to an absolute path and
     * rebuilds the instance only if none exists or the path differs. For example, with user.dir
     * "/home/u" and current file "/home/u/idm.conf", passing "idm.conf" resolves to the same path
     * and returns the existing instance unchanged.
     */
    public static synchronized ConfigHandler getInstance(String configFile, boolean ignoreMissingOrInvalidFile) throws IOException {
        String next = resolve(configFile != null ? configFile : filename);

        if ((instance == null) || (!resolve(getFilename()).equals(next))) {
            // The previous filename is kept so a failed construction can restore it; instance is
            // assigned only on success, so the old instance stays in use.
            String previous = filename;
            setFilename(next);
            try {
                instance = new ConfigHandler(filename, ignoreMissingOrInvalidFile);
            } catch (IOException e) {
                filename = previous;
                throw e;
            }
        }
        return instance;
    }

    public boolean isValid() {
        return validFile;
    }

    @Nullable
    public String getConfigString() {
        // Returns null both before any tree is loaded and when the loaded file's root was not a
        // JSON object.
        if ((rootNode == null) || !validFile)
            return null;

        String retString;

        try {
            retString = new ObjectMapper().writerWithDefaultPrettyPrinter().
                    writeValueAsString(rootNode);
        } catch (IOException e) {
            logger.error(e);
            return null;
        }
        return retString;
    }

    /**
     * Replaces the whole tree with the parsed string only if its top level is a JSON object; a
     * valid array or scalar returns false without any report. Parse failures are reported as
     * warnings and return false, leaving the tree and file unchanged.
     */
    public boolean setConfigString(@Nonnull String configData) {
        Objects.requireNonNull(configData);

        try {
            JsonNode newRootNode = new ObjectMapper().readValue(configData, JsonNode.class);
            if (newRootNode.isObject()) {
                // The backup runs before rootNode changes, so the copy preserves the file about to
                // be overwritten by the save below.
                backupNetworkFile();
                rootNode = (ObjectNode) newRootNode;
                saveConfig();
                return true;
            }
        } catch (JsonMappingException e) {
            Notification.report(this.toString(), Severity.WARNING,"JsonMappingException while parsing configuration string: " + e.getMessage());
        } catch (JsonParseException e) {
            Notification.report(this.toString(), Severity.WARNING,"JsonParseException while parsing configuration string: " + e.getMessage());
        } catch (IOException e) {
            Notification.report(this.toString(), Severity.WARNING,"IOException while parsing configuration string: " + e.getMessage());
        }

        return false;
    }

    /**
     * Stores each argument of the form "--config-misc.<key>=<value>" into the misc section and
     * returns how many were stored. The type comes from the value: "true"/"false" in any case
     * become booleans, anything Integer.parseInt accepts becomes an int, and the rest becomes a
     * string. For example, "--config-misc.retries=3" stores integer 3 under "retries", and
     * "--config-misc.mode=fast" stores the string "fast". Each stored value triggers a file save.
     */
    public int processConfigSettings(String[] args) {
        int numSettings = 0;
        for (String arg : args) {
            if (arg.startsWith("--config-")) {
                String key = "";
                String val = "";
                // 9 is the length of the "--config-" prefix, so opt holds "<key>=<value>".
                String opt = arg.substring(9);
                // Splits at the first '=', so the value itself may contain '='; an argument with
                // no '=' is skipped.
                int pos = opt.indexOf('=');
                if (pos < 0)
                    continue;
                try {
                    key = opt.substring(0, pos);
                    val = opt.substring(pos + 1);
                    // Only keys in the "misc." namespace are stored; other keys after the prefix
                    // are skipped and not counted.
                    if (key.startsWith("misc.")) {
                        key = key.substring(5);

                        if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false")) {
                            setMiscBooleanValue(key, Boolean.parseBoolean(val));
                            numSettings++;
                        } else {
                            try {
                                setMiscIntegerValue(key, Integer.parseInt(val));
                                numSettings++;
                            } catch (NumberFormatException e) {
                                setMiscStringValue(key, val);
                                numSettings++;
                            }
                        }

                        Notification.report(TAG, Severity.INFO, "Set parameter " + key + " to: " + val);
                    }
                } catch (Exception e) {
                    // Errors are logged per argument, so one failing argument does not stop the
                    // rest from being processed.
                    logger.error(e);
                }

            }
        }
        return numSettings;
    }

    /**
     * A null or empty directory is ignored, so an existing value stays. setString also does
     * nothing for a null or nonexistent preset.
     */
    public void setSendDir(String presetName, String val) {
        if ((val == null) || (val.length() == 0))
            return;
        setString(presetName, SENDFILE_DIR, val);
    }

    /**
     * A null preset reads from the default preset; the result is null when the field is absent.
     */
    public String getSendDir(String presetName) {
        return getString(presetName, SENDFILE_DIR);
    }

    public void setDescriptionDir(String presetName, String val) {
        if ((val == null) || (val.length() == 0))
            return;
        setString(presetName, DESCRIPTION_DIR, val);
    }

    public String getDescriptionDir(String presetName) {
        return getString(presetName, DESCRIPTION_DIR);
    }

    public void setScriptDir(String presetName, String val) {
        if ((val == null) || (val.length() == 0))
            return;
        setString(presetName, SCRIPT_DIR, val);
    }

    public String getScriptDir(String presetName) {
        return getString(presetName, SCRIPT_DIR);
    }

    /**
     * Builds entries from the preset's "aliases" object, where each field name is an alias name
     * and its value holds a command, an optional description and an optional index. Entries
     * without a command are skipped, and a missing preset or aliases object yields an empty array
     * rather than null. Order follows the JSON field order.
     */
    @Nonnull
    public AliasHandler.AliasEntry[] getAliasList(@Nullable String presetName) {
        if (presetName == null)
            presetName = DEFAULT_PRESET;

        List<AliasHandler.AliasEntry> aliasList = new ArrayList<>();

        ObjectNode presetNode = getPresetNode(presetName);
        JsonNode aliases = (presetNode != null) ? presetNode.get(ALIASES) : null;

        if (aliases != null) {
            Iterator<String> aliasNamesIt = aliases.fieldNames();
            while (aliasNamesIt.hasNext()) {
                String aliasName = aliasNamesIt.next();
                JsonNode aliasNode = aliases.get(aliasName);

                if (aliasNode != null) {
                    JsonNode commandNode = aliasNode.get(ALIAS_COMMAND);
                    JsonNode descriptionNode = aliasNode.get(ALIAS_DESCRIPTION);
                    JsonNode indexNode = aliasNode.get(ALIAS_INDEX);

                    if (commandNode != null) {
                        AliasHandler.AliasEntry aliasEntry = new AliasHandler.AliasEntry(aliasName, commandNode.asText(), (descriptionNode != null) ? descriptionNode.asText() : null);
                        if (indexNode != null)
                            aliasEntry.setIndex(indexNode.asInt(0));
                        aliasList.add(aliasEntry);
                    }
                }
            }
        }
        return aliasList.toArray(new AliasHandler.AliasEntry[aliasList.size()]);
    }

    /**
     * Replaces every alias of the preset with the given array, creating the preset without a port
     * if needed, then saves. A null array changes nothing, while an empty array clears all
     * aliases. Two entries with the same name leave only the later one, because putObject replaces
     * an existing field.
     */
    public void setAliasList(@Nullable String presetName, @Nullable AliasHandler.AliasEntry[] aliasList) {
        if (aliasList == null)
            return;

        if (presetName == null)
            presetName = DEFAULT_PRESET;

        ObjectNode presetNode = getPresetNode(presetName);
        if (presetNode == null) {
            // addPreset saves once here, and the method saves again after the aliases are
            // rewritten.
            addPreset(presetName, null);
            presetNode = getPresetNode(presetName);
        }
        ObjectNode aliases = (ObjectNode) presetNode.get(ALIASES);

        if (aliases == null)
            aliases = presetNode.putObject(ALIASES);

        // Clearing first makes aliases that are absent from the new list disappear instead of
        // lingering.
        aliases.removeAll();

        for (AliasHandler.AliasEntry aliasEntry : aliasList) {
            ObjectNode aliasNode = aliases.putObject(aliasEntry.getName());

            aliasNode.put(ALIAS_COMMAND, aliasEntry.getCommand());
            if (aliasEntry.getDescription() != null)
                aliasNode.put(ALIAS_DESCRIPTION, aliasEntry.getDescription());
            aliasNode.put(ALIAS_INDEX, aliasEntry.getIndex());
        }

        saveConfig();
    }

    public String getLastAlias(String presetName) {
        return getString(presetName, LAST_ALIAS);
    }

    /**
     * A null preset name reaches setString, which returns without storing or saving; unlike the
     * getter, null is not mapped to the default preset.
     */
    public void setLastAlias(String presetName, String aliasName) {
        setString(presetName, LAST_ALIAS, aliasName);
    }

    // presets handling
    @Override
    public String[] getPresets() {
        // Lists preset names in JSON field order, hiding the default preset, and returns an empty
        // array when there is no presets object. It reads rootNode directly, so a parsed tree is
        // required.
        JsonNode presetsNode = rootNode.get(PRESETS);
        List<String> presetNames = new ArrayList<>();

        if (presetsNode != null) {
            Iterator<String> presetsIt = presetsNode.fieldNames();
            while (presetsIt.hasNext()) {
                String presetName = presetsIt.next();
                if (!presetName.equals(DEFAULT_PRESET))
                    presetNames.add(presetName);
            }
            return presetNames.toArray(new String[presetNames.size()]);
        }
        return new String[]{};
    }


    /**
     * Returns null unless the preset exists and its parsed PresetEntry yields an adapter port.
     * Each serial field missing from comm_settings gets a fixed default: 9600 baud, 8 data bits, 1
     * stop bit, parity and flow control "None", line break "\\r" and frame timeout 0. If
     * comm_settings itself is absent, the fields keep the SerialDriverSettings constructor values.
     */
    @Override
    public SerialDriverSettings getCommunicationPreset(String presetName) {
        if (presetName == null)
            return null;

        SerialDriverSettings retPreset = null;
        String adapterName = null;
        int lbIdx = presetName.indexOf("(");

        // Strips a display suffix starting at '(' together with the character before it. For
        // example, "Lab (x)" has '(' at index 4, so substring(0, 3) gives "Lab". A '(' at index 0
        // is not stripped.
        if (lbIdx > 0)
            presetName = presetName.substring(0, lbIdx - 1);

        ObjectNode presetNode = getPresetNode(presetName);

        PresetEntry preset = getPreset(presetName);
        // The port is taken from the PresetEntry adapter, not read directly from comm_settings
        // here.
        if (preset != null)
            adapterName = preset.getAdapter().getParameter(PORT);

        if (presetNode != null && (adapterName != null)) {
            retPreset = new SerialDriverSettings(adapterName, presetName);

            JsonNode commSettingsNode = presetNode.get(COMM_SETTINGS);
            if (commSettingsNode != null) {
                JsonNode baudNode = commSettingsNode.get(BAUD_RATE);
                retPreset.baudRate = SerialDriverSettings.BaudRate.parseValue((baudNode != null) ? baudNode.asInt(9600) : 9600);

                JsonNode dataBitsNode = commSettingsNode.get(DATA_BITS);
                retPreset.dataBits = SerialDriverSettings.DataBits.parseValue((dataBitsNode != null) ? dataBitsNode.asInt(8) : 8);

                JsonNode stopBitsNode = commSettingsNode.get(STOP_BITS);
                retPreset.stopBits = SerialDriverSettings.StopBits.parseValue((stopBitsNode != null) ? stopBitsNode.asInt(1) : 1);

                JsonNode parityNode = commSettingsNode.get(PARITY);
                retPreset.parity = SerialDriverSettings.Parity.parseValue((parityNode != null) ? parityNode.asText() : "None");

                JsonNode flowControlNode = commSettingsNode.get(FLOW_CONTROL);
                retPreset.flowControl = SerialDriverSettings.FlowControl.parseValue((flowControlNode != null) ? flowControlNode.asText() : "None");

                JsonNode lineBreakNode = commSettingsNode.get(LINE_BREAK);
                // "\\r" in Java source is a backslash followed by r (two characters), not a
                // carriage return.
                retPreset.lineBreak = SerialDriverSettings.LineBreak.parseValue((lineBreakNode != null) ? lineBreakNode.asText() : "\\r");

                JsonNode frameTimeoutNode = commSettingsNode.get(FRAME_TIMEOUT);
                retPreset.frameTimeout = (frameTimeoutNode != null) ? frameTimeoutNode.asInt(0) : 0;
            }
        }
        return retPreset;
    }

    @Override
    public PresetEntry getPreset(String presetName) {
        ObjectNode presetNode = getPresetNode(presetName);
        // Null when the preset is missing or its entry is not a JSON object.
        return (presetNode != null) ? PresetEntry.parseEntry(presetName, presetNode) : null;
    }

    @Override
    public void setCommunicationPreset(SerialDriverSettings commPresetDefinition) {
        if ((commPresetDefinition == null) || (commPresetDefinition.preset == null) || (commPresetDefinition.port == null))
            return;
        String presetName = commPresetDefinition.preset;
        ObjectNode presetNode = getPresetNode(presetName);

        if (presetNode == null) {
            addPreset(presetName, commPresetDefinition.port);
            presetNode = getPresetNode(presetName);
        }
        ObjectNode commSettingsNode = (ObjectNode) presetNode.get(COMM_SETTINGS);

        commSettingsNode.put(BAUD_RATE, commPresetDefinition.baudRate.getValue());
        commSettingsNode.put(DATA_BITS, commPresetDefinition.dataBits.getValue());
        commSettingsNode.put(STOP_BITS, commPresetDefinition.stopBits.getValue());
        commSettingsNode.put(PARITY, commPresetDefinition.parity.toString());
        commSettingsNode.put(FLOW_CONTROL, commPresetDefinition.flowControl.toString());
        commSettingsNode.put(LINE_BREAK, commPresetDefinition.lineBreak.toString());
        commSettingsNode.put(FRAME_TIMEOUT, commPresetDefinition.frameTimeout);

        saveConfig();
    }

    @Override
    public void addPreset(String presetName, String defaultPort) {
        // Reuses any existing presets object, preset and comm_settings, so calling this on an
        // existing preset keeps its settings and overwrites only the port when defaultPort is
        // non-null.
        ObjectNode presetsNode = rootNode.has(PRESETS) ? (ObjectNode) rootNode.get(PRESETS) : rootNode.putObject(PRESETS);
        ObjectNode presetNode = !presetsNode.has(presetName) ? presetsNode.putObject(presetName) :
                (ObjectNode) presetsNode.get(presetName);

        ObjectNode commSettingsNode = presetNode.has(COMM_SETTINGS) ? (ObjectNode) presetNode.get(COMM_SETTINGS) :
                presetNode.putObject(COMM_SETTINGS);

        if (defaultPort != null)
            commSettingsNode.put(PORT, defaultPort);

        saveConfig();
    }

    /**
     * Flag setters go through setBoolean, which ignores a null preset name; the getters read the
     * default preset for null.
     */
    @Override
    public void setDumpSNPmode(String presetName, boolean enabled) {
        setBoolean(presetName, DUMP_SNP_MODE, enabled);
    }

    @Override
    public boolean getDumpSNPmode(String presetName) {
        return getBoolean(presetName, DUMP_SNP_MODE, false);
    }

    @Override
    public void setDumpDataMode(String presetName, boolean enabled) {
        setBoolean(presetName, DUMP_PHY_MODE, enabled);
    }

    @Override
    public boolean getDumpDataMode(String presetName) {
        return getBoolean(presetName, DUMP_PHY_MODE, false);
    }

    @Override
    public void setEchoMode(String presetName, boolean enabled) {
        setBoolean(presetName, ECHO_MODE, enabled);
    }

    @Override
    public boolean getEchoMode(String presetName) {
        return getBoolean(presetName, ECHO_MODE, false);
    }

    @Override
    public void setCRCMode(String presetName, boolean enabled) {
        setBoolean(presetName, CRC_MODE, enabled);
    }

    /**
     * CRC mode and heartbeat ping default to true when unset, while the other flags default to
     * false.
     */
    @Override
    public boolean getCRCMode(String presetName) {
        return getBoolean(presetName, CRC_MODE, true);
    }

    @Override
    public void setHeartbeatPingMode(String presetName, boolean enabled) {
        setBoolean(presetName, HEARTBEAT_PING_MODE, enabled);
    }

    @Override
    public boolean getHeartbeatPingMode(String presetName) {
        return getBoolean(presetName, HEARTBEAT_PING_MODE, true);
    }

    @Override
    public void setAttachStreamProtocol(String presetName, boolean enabled) {
        setBoolean(presetName, ATTACH_STREAM_PROTOCOL, enabled);
    }

    @Override
    public boolean getAttachStreamProtocol(String presetName) {
        return getBoolean(presetName, ATTACH_STREAM_PROTOCOL, false);
    }

    @Override
    public void setMiscIntegerValue(String name, int newVal) {
        // getMiscNode creates "misc" if absent, so the misc setters always have a target; each
        // call rewrites the file.
        ObjectNode miscNode = getMiscNode();
        miscNode.put(name, newVal);
        saveConfig();
    }

    @Override
    public int getMiscIntegerValue(String name, int defaultValue) {
        ObjectNode miscNode = getMiscNode();
        JsonNode valNode = miscNode.get(name);
        // A stored value that cannot be converted to an int yields defaultValue.
        return (valNode != null) ? valNode.asInt(defaultValue) : defaultValue;
    }

    @Override
    public void setMiscStringValue(String name, String newVal) {
        ObjectNode miscNode = getMiscNode();
        miscNode.put(name, newVal);
        saveConfig();
    }

    @Override
    public String getMiscStringValue(String name, String defaultValue) {
        ObjectNode miscNode = getMiscNode();
        JsonNode valNode = miscNode.get(name);
        // asText means a stored number or boolean comes back in its text form instead of
        // defaultValue.
        return (valNode != null) ? valNode.asText() : defaultValue;
    }

    @Override
    public void setMiscArrayValue(String name, @Nonnull String[] newVal) {
        ObjectNode miscNode = getMiscNode();
        // putArray replaces any value already stored under the name with a fresh array, so the old
        // contents are not merged.
        ArrayNode arrayNode = miscNode.putArray(name);
        for (String str : newVal) {
            arrayNode.add(str);
        }
        saveConfig();
    }

    @Override
    public void setMiscArrayValue(String name, @Nonnull List<String> newVal) {
        ObjectNode miscNode = getMiscNode();
        ArrayNode arrayNode = miscNode.putArray(name);
        for (String str : newVal) {
            arrayNode.add(str);
        }
        saveConfig();
    }

    @Override
    public String[] getMiscArrayValue(String name, String[] defaultValue) {
        ObjectNode miscNode = getMiscNode();
        JsonNode valNode = miscNode.get(name);
        // A value that is not an array falls back to defaultValue; elements are converted with
        // asText, so numbers come back as text.
        if ((valNode != null) && (valNode.isArray())) {
            ArrayNode arrayNode = (ArrayNode) valNode;
            List<String> values = new ArrayList<>();
            for (Iterator<JsonNode> it = arrayNode.elements(); it.hasNext(); ) {
                String str = it.next().asText();
                values.add(str);
            }
            return values.toArray(new String[values.size()]);
        }
        return defaultValue;
    }

    /**
     * Returns the stored value as raw JSON text, or null; setMiscNode is the counterpart and
     * stores parsed JSON text as-is.
     */
    @Override
    public String getMiscNode(String name) {
        ObjectNode miscNode = getMiscNode();
        JsonNode valNode = miscNode.get(name);
        return (valNode != null) ? valNode.toString() : null;
    }

    @Override
    public void setMiscNode(String name, String jsonStr) throws IOException {
        ObjectNode miscNode = getMiscNode();
        // Invalid JSON throws here, before the misc section or file is touched.
        JsonNode valNode = new ObjectMapper().readValue(jsonStr, JsonNode.class);
        miscNode.set(name, valNode);
        saveConfig();
    }

    @Override
    public void setMiscBooleanValue(String name, boolean newVal) {
        ObjectNode miscNode = getMiscNode();
        miscNode.put(name, newVal);
        saveConfig();
    }

    @Override
    public boolean getMiscBooleanValue(String name, boolean defaultValue) {
        ObjectNode miscNode = getMiscNode();
        JsonNode valNode = miscNode.get(name);
        return (valNode != null) ? valNode.asBoolean(defaultValue) : defaultValue;
    }

    @Override
    public void setTimestamp(String presetName, long timeInMillis) {
        // Here a null preset maps to the default preset, unlike setBoolean, setInteger and
        // setString. A missing preset stores nothing, but the file is still saved.
        ObjectNode presetNode = getPresetNode((presetName == null) ? DEFAULT_PRESET : presetName);
        if (presetNode != null)
            presetNode.put(TIMESTAMP, timeInMillis);
        saveConfig();
    }

    @Override
    public long getTimestamp(String presetName) {
        ObjectNode presetNode = getPresetNode((presetName == null) ? DEFAULT_PRESET : presetName);

        if (presetNode != null) {
            JsonNode timeStampNode = presetNode.get(TIMESTAMP);
            return (timeStampNode != null) ? timeStampNode.asLong(0) : 0;
        } else
            return 0;
    }

    /**
     * Collects names first and removes them afterwards, since removing fields while iterating the
     * same node's field names could throw ConcurrentModificationException. The default preset is
     * kept. removePreset does not save, so the single save at the end persists all removals.
     */
    @Override
    public void clearPresets() {
        if (rootNode != null) {
            JsonNode presetsNode = rootNode.get(PRESETS);
            List<String> presetNames = new ArrayList<>();

            if (presetsNode != null) {
                Iterator<String> presetsIt = presetsNode.fieldNames();
                while (presetsIt.hasNext()) {
                    String presetName = presetsIt.next();
                    if (!presetName.equals(DEFAULT_PRESET))
                        presetNames.add(presetName);
                }
                for (String presetName : presetNames) {
                    removePreset(presetName);
                }
            }
        }
        saveConfig();
    }

    /**
     * Does not save, so the removal reaches disk only with the next save.
     */
    @Override
    public void removePreset(String presetName) {
        if ((rootNode != null) && (presetName != null)) {
            ObjectNode presetsNode = (ObjectNode) rootNode.get(PRESETS);
            if ((presetsNode != null) && (presetsNode.has(presetName))) {
                presetsNode.remove(presetName);
            }
        }
    }

    /**
     * A null preset returns without saving; a missing preset stores nothing, but saveConfig still
     * rewrites the file from the current tree.
     */
    @Override
    public void setBoolean(String presetName, String param, boolean val) {
        if (presetName == null)
            return;

        ObjectNode presetNode = getPresetNode(presetName);
        if (presetNode != null) {
            presetNode.put(param, val);
        }
        saveConfig();
    }

    @Override
    public boolean getBoolean(String presetName, String param, boolean defaultValue) {
        // asBoolean(defaultValue) falls back to the default for values that cannot be read as a
        // boolean.
        ObjectNode presetNode = getPresetNode((presetName == null) ? DEFAULT_PRESET : presetName);
        if (presetNode != null) {
            JsonNode valNode = presetNode.get(param);
            if (valNode != null)
                return valNode.asBoolean(defaultValue);
        }
        return defaultValue;
    }

    @Override
    public void setInteger(String presetName, String param, int val) {
        if (presetName == null)
            return;

        ObjectNode presetNode = getPresetNode(presetName);
        if (presetNode != null) {
            presetNode.put(param, val);
        }
        saveConfig();
    }

    @Override
    public int getInteger(String presetName, String param, int defaultValue) {
        // Values that cannot be read as an int give defaultValue.
        ObjectNode presetNode = getPresetNode((presetName == null) ? DEFAULT_PRESET : presetName);
        if (presetNode != null) {
            JsonNode valNode = presetNode.get(param);
            if (valNode != null)
                return valNode.asInt(defaultValue);
        }
        return defaultValue;
    }

    protected void setString(String presetName, String param, String val) {
        if (presetName == null)
            return;

        ObjectNode presetNode = getPresetNode(presetName);
        if (presetNode != null) {
            presetNode.put(param, val);
        }
        saveConfig();
    }

    /**
     * Order matters here: the path is fixed first, a missing file is created and filled with
     * defaults, and a backup file is ensured. Only then is the file parsed, falling back to the
     * backup if allowed, and the backup refreshed from the result.
     */
    protected void initialize(String configFile, boolean ignoreMissingOrInvalidFile) throws IOException {
        setFilename(configFile);

        File configFileHandler = new File(getFilename());

        // For a missing file, an empty file is created and the default tree is written, so the
        // read below finds content. createDefaultConfig sets validFile, which lets this save
        // write.
        if (!configFileHandler.exists()) {
            configFileHandler.createNewFile();
            createDefaultConfig();
            saveConfig();
        }

        // The ".bak" file is created empty if missing, so the fallback read and the later copy
        // have a target.
        String backupFileName = getFilename() + BACKUP_FILE_SUFFIX;

        File backupFileHandler = new File(backupFileName);
        if (!backupFileHandler.exists()) {
            backupFileHandler.createNewFile();
        }

        ObjectMapper objMapper = new ObjectMapper();

        // Cleared so that a root that is not an object leaves rootNode null and marks the file
        // invalid below.
        rootNode = null;

        JsonNode newRootNode;
        try {
            newRootNode = objMapper.readValue(configFileHandler, JsonNode.class);
        } catch (IOException e) {
            // Only with ignoreMissingOrInvalidFile does a parse failure fall back to the backup,
            // which is then copied over the broken file. An exception from reading the backup
            // propagates instead of the original one.
            if (ignoreMissingOrInvalidFile) {
                newRootNode = objMapper.readValue(backupFileHandler, JsonNode.class);

                if (newRootNode != null) {
                    copyFile(backupFileHandler, configFileHandler);
                    Notification.report(this.toString(), Severity.INFO,"Recovered configuration from backup file: " + backupFileName);
                }
                else
                    throw e;
            }
            else
                throw e;
        }

        if (newRootNode.isObject()) {
            rootNode = (ObjectNode) newRootNode;
        }

        // Runs after every successful parse, object root or not, so ".bak" holds a copy of what
        // the config file contained at load.
        copyFile(configFileHandler, backupFileHandler);

        // With validFile false, saveConfig and getConfigString do nothing, so the unreadable file
        // is not overwritten by later setters.
        if (rootNode == null) {
            validFile = false;
            logger.error("Invalid Configuration  file " + getFilename());
        } else {
            validFile = true;
            // Adds the default USB filter list to a loaded file that lacks one, which saves the
            // file.
            createDefaultUsbFilter();
        }

    }

    protected void createDefaultConfig() {
        ObjectMapper objMapper = new ObjectMapper();

        this.rootNode = objMapper.createObjectNode();
        // PRESETS is created here before addPreset runs.
        this.rootNode.putObject(PRESETS);
        this.rootNode.putObject(MISC);

        // On a fresh instance validFile is still false, so the save inside addPreset writes
        // nothing; writes start once validFile is set below.
        addPreset(DEFAULT_PRESET, null);

        validFile = true;
        createDefaultAutoConnectList();
        createDefaultUsbFilter();
    }

    /**
     * Stores the listed IDs as misc "auto" = {"usb": [...]} by serializing the node to text and
     * reparsing it through setMiscNode, whose IOException is only logged.
     */
    private void createDefaultAutoConnectList() {
        List<String> defaultList = new ArrayList<>();

        defaultList.add("1CED:4001");
        defaultList.add("5726:1502");
        defaultList.add("1CED:8001");
        defaultList.add("1CED:8002");

        ObjectMapper objMapper = new ObjectMapper();
        ObjectNode autoNode = objMapper.createObjectNode();
        ArrayNode usbArray = autoNode.putArray("usb");

        for (String str : defaultList) {
            usbArray.add(str);
        }

        try {
            setMiscNode("auto", autoNode.toString());
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * Fills usb_filter_id_list only when no array is stored under that name; an existing list,
     * even an empty one, is kept, while a non-array value is replaced.
     */
    private void createDefaultUsbFilter() {
        List<String> defaultList;
        String[] curValue = getMiscArrayValue("usb_filter_id_list", null);
        if (curValue == null) {
            defaultList = new ArrayList<>();

            defaultList.add("1CED:4001");
            defaultList.add("5726:1502");
            defaultList.add("5726:1500");
            defaultList.add("1CED:8000");
            defaultList.add("1CED:8001");
            defaultList.add("1CED:8002");

            setMiscArrayValue("usb_filter_id_list", defaultList);
        }
    }

    /**
     * Copies the current file to a sibling with "_net_backup" inserted before the extension. For
     * example, "/cfg/idm.conf" becomes "/cfg/idm_net_backup.conf", and "/cfg/idm" becomes
     * "/cfg/idm_net_backup". A missing or empty file is not copied, and failures are reported as
     * warnings rather than thrown.
     */
    protected void backupNetworkFile() {
        try {
            File configFileHandler = new File(filename);
            if (!configFileHandler.exists() || (configFileHandler.length() == 0))
                return;

            int lastDotPos = filename.lastIndexOf('.');
            // Both '/' and the platform separator are checked, so a dot in a directory name such
            // as "/a.b/cfg" is not taken as the extension.
            int nameStart = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf(File.separatorChar));
            String fileBackupName = ((lastDotPos > 0) && (lastDotPos > nameStart)) ?
                    filename.substring(0, lastDotPos) + BACKUP_NETWORK_FILE_SUFFIX + filename.substring(lastDotPos, filename.length()) :
                    filename + BACKUP_NETWORK_FILE_SUFFIX;

            File backupFileHandler = new File(fileBackupName);
            if (!backupFileHandler.exists()) {
                boolean created = backupFileHandler.createNewFile();
                if (!created)
                    return;
            }
            copyFile(configFileHandler, backupFileHandler);
        } catch (Exception e) {
            Notification.report(this.toString(), Severity.WARNING,"Unable to make backup configuration file: " + e.getMessage());
        }
    }

    private static String getFilename() {
        return filename;
    }

    /**
     * Every instance shares this static path; it is stored in absolute form and logged.
     */
    private static void setFilename(@Nonnull String configFile) {
        filename = resolve(configFile);
        logger.info("CONFIG PATH: " + filename);
    }

    /**
     * Absolute paths are returned unchanged, and relative ones are resolved against user.dir. For
     * example, "idm.conf" with user.dir "/home/u" gives "/home/u/idm.conf".
     */
    private static String resolve(@Nonnull String configFile) {
        if (new File(configFile).isAbsolute()) {
            return configFile;
        } else {
            return new File(System.getProperty("user.dir"), configFile).getAbsolutePath();
        }
    }

    @Nullable
    private String getString(@Nullable String presetName, @Nonnull String param) {
        // A null preset reads from the default preset; any stored value is returned as text via
        // asText.
        Objects.requireNonNull(param);

        ObjectNode presetNode = getPresetNode((presetName == null) ? DEFAULT_PRESET : presetName);

        if (presetNode != null) {
            JsonNode val = presetNode.get(param);
            if (val != null)
                return val.asText();
        }
        return null;
    }

    /**
     * Creates "misc" if absent, so even a getter can add an empty misc object that is persisted
     * with the next save.
     */
    @Nonnull
    private ObjectNode getMiscNode() {
        return !rootNode.has(MISC) ? rootNode.putObject(MISC) : (ObjectNode) rootNode.get(MISC);
    }

    /**
     * Returns null for a missing presets object, a null name, a missing preset or an entry that is
     * not an object; unlike getMiscNode, it never creates anything.
     */
    private ObjectNode getPresetNode(@Nullable String presetName) {
        JsonNode backupPresets = rootNode.get(PRESETS);
        ObjectNode presetNode;

        if ((backupPresets == null) || (presetName == null))
            return null;

        JsonNode presetNodeNoCast = backupPresets.get(presetName);
        presetNode = (presetNodeNoCast != null) && presetNodeNoCast.isObject() ?
                (ObjectNode) presetNodeNoCast : null;

        return presetNode;
    }

    /**
     * The whole tree is serialized to a string before the file is opened, so a serialization error
     * leaves the file untouched. The file is then truncated and written as UTF-8, and errors are
     * logged, not thrown.
     */
    protected void saveConfig() {
        if ((rootNode == null) || !validFile)
            return;

        try {

            String nodeStr = new ObjectMapper().writerWithDefaultPrettyPrinter().
                    writeValueAsString(rootNode);

            try (BufferedWriter outStream = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"))) {
                outStream.write(nodeStr);
                outStream.flush();
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * Copies in 1 KB chunks, truncating outFile first; the loop ends when read returns -1 at end
     * of file.
     */
    private static void copyFile(File inFile, File outFile) throws IOException {
        byte[] buffer = new byte[1024];
        int readBytes;

        try (
                InputStream inStream = new FileInputStream(inFile);
                OutputStream outStream = new FileOutputStream(outFile)
        ) {
            while ((readBytes = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, readBytes);
            }
        }
    }

    @Override
    public String toString() {
        return "Configuration Handler";
    }

    /**
     * Null until initialize parses a JSON object; setConfigString replaces it wholesale.
     */
    @Nullable
    private ObjectNode rootNode;
    private static ConfigHandler instance = null;
    /**
     * Set by initialize and createDefaultConfig; gates saveConfig and getConfigString.
     */
    private boolean validFile;
    /**
     * Static and shared by all instances; setFilename replaces it with an absolute path.
     */
    private static String filename = ConfigHandler.DEFAULT_FILENAME;
    private final static Logger logger = LogManager.getLogger(ConfigHandler.class);
    private static final String TAG = "Configuration Utility";

    // configuration names
    private static final String DEFAULT_FILENAME = "idm.conf";
    private static final String PRESETS = "presets";
    private static final String MISC = "misc";
    private static final String COMM_SETTINGS = "comm_settings";
    private static final String PORT = "port";
    private static final String DEFAULT_PRESET = "default_preset";
    private static final String BAUD_RATE = "baud_rate";
    private static final String DATA_BITS = "data_bits";
    private static final String STOP_BITS = "stop_bits";
    private static final String PARITY = "parity";
    private static final String FLOW_CONTROL = "flow_control";
    private static final String LINE_BREAK = "line_break";
    private static final String FRAME_TIMEOUT = "frame_timeout";
    private static final String DUMP_SNP_MODE = "dump_snp";
    private static final String DUMP_PHY_MODE = "dump_phy";
    private static final String LINE_DELAY = "line_delay";
    private static final String CHAR_DELAY = "char_delay";
    private static final String ECHO_MODE = "echo_input";
    private static final String CRC_MODE = "crc_mode";
    private static final String HEARTBEAT_PING_MODE = "heartbeat_ping";
    private static final String ATTACH_STREAM_PROTOCOL = "attach_stream_protocol";
    private static final String SENDFILE_DIR = "sendfile_dir";
    private static final String DESCRIPTION_DIR = "description_dir";
    private static final String SCRIPT_DIR = "script_dir";
    private static final String BACKUP_FILE_SUFFIX = ".bak";
    private static final String BACKUP_NETWORK_FILE_SUFFIX = "_net_backup";
    private static final String TIMESTAMP = "timestamp";
    private static final String ALIASES = "aliases";
    private static final String ALIAS_COMMAND = "command";
    private static final String ALIAS_DESCRIPTION = "description";
    private static final String ALIAS_INDEX = "index";
    private static final String LAST_ALIAS = "last_alias";

}
