/*
 * Loads per-device message descriptions from JSON template files under a "templates" folder,
 * trying the subfolder named after the locale language first and then "default". The single shared
 * instance reads the language once, and its constructor creates those folders under the base
 * folder. The base folder is the custom directory if one is set, or else the working directory,
 * and it is looked up again on every call. Call setCustomTemplateDirectory before the first
 * getInstance if the folders should be created there. A template file matches when its name,
 * without extension, is a prefix of the device template or label, and its "messages" object
 * becomes a map from message id to description bytes.
 */
package org.melnolin.sn.io.record;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.LocaleUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 *
 * This class is mainly responsible for retrieving information from description templates and
 * creating the template directories when necessary.
 *
 */
public class TemplateManager {

    private static final Logger logger = LogManager.getLogger(TemplateManager.class);


    /**
     * Name of the fallback subfolder, searched only when the language subfolder yields no
     * template.
     */
    private final static String DEFAULT_TEMPLATE = "default";
    private static final String DESCRIPTION_NODE = "description";
    /**
     * Only used by indexOfExtension, so that a dot inside a directory part of a path is not taken
     * as an extension.
     */
    private static final char DIRECTORY_SEPARATOR = '/';
    private static final char EXTENSION_SEPARATOR = '.';
    private static final String LANG_EN_TEMPLATE = "en";
    private static final String MESSAGE_NODE = "messages";
    private static final String TEMPLATE_FOLDER = "templates";
    private static TemplateManager instance = null;
    /**
     * Null means the working directory is used; being static, a change affects every later lookup
     * but not folders already created.
     */
    private static String customDirectory = null;
    /**
     * Fixed at construction, so a locale change later does not move lookups to another subfolder.
     */
    private final String language;


    /**
     * The first call runs the constructor, which creates the template folders as a side effect.
     */
    public static TemplateManager getInstance() {
        if (instance == null) {
            instance = new TemplateManager();
        }
        return instance;
    }

    /**
     * Returns false and keeps the previous setting when the path is missing or is not a directory.
     * One trailing separator is stripped, e.g. "/opt/tpl/" becomes "/opt/tpl" on a system whose
     * separator is '/'.
     */
    public static boolean setCustomTemplateDirectory(String customDir) {
        File customDirFolder = new File(customDir);
        if (!customDirFolder.exists() || !customDirFolder.isDirectory()) {
            return false;
        }

        customDirectory = customDir.endsWith(File.separator) ?
                customDir.substring(0, customDir.length() - 1) :
                customDir;

        return true;
    }

    /**
     * Never returns null: the map is empty when no template is found or when the ids fail the
     * range check. Entries whose "description" is missing or not text are skipped.
     */
    public Map<Integer, byte[]> getParsedDescriptionTemplate(String deviceTemplate, String deviceLabel) {
        var templateDescription = new HashMap<Integer, byte[]>();

        var messageTemplate = getDescriptionTemplate(deviceTemplate, deviceLabel);
        if (messageTemplate != null) {
            var msgIter = messageTemplate.fields();
            while (msgIter.hasNext()) {
                var msgField = msgIter.next();
                // Every key under "messages" must be a decimal integer; otherwise the
                // NumberFormatException from parseInt propagates to the caller.
                var messageId = Integer.parseInt(msgField.getKey());
                var descriptionNode = msgField.getValue().get(DESCRIPTION_NODE);

                if (descriptionNode != null && descriptionNode.isTextual()) {
                    // getBytes() encodes with the platform default charset.
                    templateDescription.put(messageId, descriptionNode.textValue().getBytes());
                }
            }

            // message ids must form a continuous range starting at 0
            for (var i = 0; i < templateDescription.size(); i++) {
                // Checking 0 up to size-1 means ids {0,1,2} pass, while ids {0,1,3} (size 3) fail
                // at i=2. An id skipped for lacking a text description also counts as a gap, e.g.
                // {0,2} fails at i=1.
                if (!templateDescription.containsKey(i)) {
                    logger.error("Inconsistent device template " + deviceTemplate + " detected, missing msg " + i);
                    templateDescription.clear();
                    return templateDescription;
                }
            }

            logger.debug("Loaded device template for: " + deviceTemplate);
        }

        return templateDescription;
    }

    /**
     * The language folder is checked by parsing (getTemplate), so a matching file there counts
     * only if it has a "messages" node. The default folder is only checked for a matching file
     * name, without parsing.
     */
    public boolean hasDescriptionTemplate(String deviceTemplate, String deviceLabel) {
        var templateDir = new File(
                getTemplateFolder(),
                String.format("%s%s%s", TEMPLATE_FOLDER, File.separator, language));
        if (getTemplate(deviceTemplate, deviceLabel, templateDir) != null) {
            return true;
        }

        templateDir = new File(
                getTemplateFolder(),
                String.format("%s%s%s", TEMPLATE_FOLDER, File.separator, DEFAULT_TEMPLATE));

        return templateExists(deviceTemplate, deviceLabel, templateDir);
    }

    /**
     * Returns null when neither folder gives a parsed "messages" node.
     */
    private JsonNode getDescriptionTemplate(String deviceTemplate, String deviceLabel) {
        var templateDir = new File(
                getTemplateFolder(),
                String.format("%s%s%s", TEMPLATE_FOLDER, File.separator, language));
        var messageTemplate = getTemplate(deviceTemplate, deviceLabel, templateDir);
        if (messageTemplate != null) {
            return messageTemplate;
        }

        templateDir = new File(
                getTemplateFolder(),
                String.format("%s%s%s", TEMPLATE_FOLDER, File.separator, DEFAULT_TEMPLATE));

        return getTemplate(deviceTemplate, deviceLabel, templateDir);
    }

    private static String getTemplateFolder() {
        String folder = customDirectory;
        if (folder == null) {
            folder = System.getProperty("user.dir");
        }
        return folder;
    }

    /**
     * listFiles gives null when the folder is missing or unreadable, and then this returns null.
     * The first matching file decides the result, even if parsing it gives null. Which of several
     * matching files comes first depends on the order listFiles returns.
     */
    private JsonNode getTemplate(String deviceTemplate, String deviceLabel, File templateDir) {
        File[] templates = templateDir.listFiles();
        if (templates != null) {
            for (File temp : templates) {
                String name = removeExtension(temp.getName());
                // Subdirectories never match, even if their names do.
                if (temp.isFile() && isMatching(deviceTemplate, deviceLabel, name)) {
                    Notification.report("Template Manager", Severity.INFO,
                            String.format("Loading template for <%s> from file: %s",
                                    deviceTemplate, getRelative(temp)));
                    return parseFile(temp);
                }
            }
        }
        return null;
    }

    /**
     * E.g. with base /work, the file /work/templates/en/x.json is reported as templates/en/x.json.
     */
    private static String getRelative(File file) {
        Path current = Paths.get(new File(getTemplateFolder()).getAbsolutePath());
        Path relative = Paths.get(file.getAbsolutePath());
        return current.relativize(relative).toString();
    }

    /**
     * Uses the same matching as getTemplate but only tests that a file exists, without reading it.
     */
    private boolean templateExists(String deviceTemplate, String deviceLabel, File templateDir) {
        File[] templates = templateDir.listFiles();
        if (templates != null) {
            for (File temp : templates) {
                String name = removeExtension(temp.getName());
                if (temp.isFile() && isMatching(deviceTemplate, deviceLabel, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The file name must be a prefix of the label or template, e.g. file "Sensor" matches label
     * "Sensor 12". The second pass replaces characters that cannot appear in file names with '_',
     * so label "A/B" matches file "A_B". Both arguments must be non-null.
     */
    private boolean isMatching(String deviceTemplate, String deviceLabel, String fileName) {
        final String RESERVED_FILENAME_CHARS =  "[\\\\/:*?\"<>|.]";
        if (deviceLabel.startsWith(fileName) || deviceTemplate.startsWith(fileName)) {
            return true;
        }

        String defTemplate = deviceLabel.replaceAll(RESERVED_FILENAME_CHARS, "_");
        if (defTemplate.startsWith(fileName)) {
            return true;
        }

        defTemplate = deviceTemplate.replaceAll(RESERVED_FILENAME_CHARS, "_");
        return defTemplate.startsWith(fileName);
    }

    /**
     * Returns the "messages" node, or null when the root is not a JSON object, the node is absent,
     * or reading fails. Errors are logged, not thrown. JsonMappingException and JsonParseException
     * are subclasses of IOException, so they must be caught before it.
     */
    private JsonNode parseFile(File temp) {
        try {
            var root = new ObjectMapper().readValue(temp, JsonNode.class);
            if (root.isObject()) {
                var messageTemplate = root.get(MESSAGE_NODE);
                if (messageTemplate == null) {
                    logger.warn("Unable to load descriptions from template file: " + temp.getName());
                }
                return messageTemplate;
            }
        } catch (JsonMappingException e) {
            logger.error("JsonMappingException while parsing device template file: " + e.getMessage());
        } catch (JsonParseException e) {
            logger.error("JsonParseException while parsing device template file: " + e.getMessage());
        } catch (IOException e) {
            logger.error("IOException while parsing device template file: " + e.getMessage());
        }

        return null;
    }

    /**
     * Cuts at the last dot, e.g. "sensor.v2.json" becomes "sensor.v2"; a name with no dot is
     * returned unchanged.
     */
    private static String removeExtension(final String filename) {
        if (filename == null) {
            return null;
        }

        final int index = indexOfExtension(filename);
        if (index == -1) {
            return filename;
        }

        return filename.substring(0, index);
    }

    /**
     * Returns -1 when there is no dot or when a '/' follows the last dot, e.g. "a.b/c" gives -1.
     */
    private static int indexOfExtension(final String filename) {
        if (filename == null) {
            return -1;
        }

        final int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        final int lastDirSeparator = filename.lastIndexOf(DIRECTORY_SEPARATOR);
        if (lastDirSeparator > extensionPos) {
            logger.warn("A directory separator appears after the file extension, assuming there is no file extension");
            return -1;
        }
        return extensionPos;
    }

    /**
     * Resolves dir against the current base folder and returns true if it exists or was created;
     * callers here ignore the result.
     */
    private static boolean checkDir(String dir, boolean createNew) {
        File file = new File(getTemplateFolder(), dir);
        if (!file.exists()) {
            if (createNew) {
                if (file.mkdirs()) {
                    return true;
                }
                logger.error("Unable to create access storage for device " + dir);
                return false;
            }
            logger.error("Unable to access storage for device  " + dir);
            return false;
        }
        return true;
    }

    /**
     * Creates templates, templates/default and templates/<language>; mkdirs also creates missing
     * parents.
     */
    private void checkTemplateDirectories() {
        checkDir(TEMPLATE_FOLDER, true);
        checkDir(String.format("%s%s%s", TEMPLATE_FOLDER, File.separator, DEFAULT_TEMPLATE), true);
        checkDir(String.format("%s%s%s", TEMPLATE_FOLDER, File.separator, language), true);
    }

    /**
     * The language must be set before checkTemplateDirectories, because the third folder name is
     * built from it.
     */
    private TemplateManager() {
        language = LocaleUtil.getLanguage();
        checkTemplateDirectories();
    }
}
