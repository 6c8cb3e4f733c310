/*
 * Points the shared ConfigHandler at an idm.conf inside a JUnit temporary folder, writes a
 * communication preset with its heartbeat flag and alias list, and reads them back through a fresh
 * handler. ConfigHandler.getInstance keeps one handler per file, so switching to another file and
 * back is what forces a reread from disk. After each test the handler is pointed at idm.conf under
 * Stack.DIR again, so later tests do not keep a file the temporary folder deletes.
 */
package org.melnolin.sn;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melnolin.sn.io.AliasHandler.AliasEntry;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.utilities.config.ConfigHandler;

/** Presets written to idm.conf in a temporary directory and read back from the file. */
public class ConfigPresetJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restoreConfig() throws Exception {
        // the shared handler goes back to the test user.dir
        ConfigHandler.getInstance(new File(Stack.DIR, "idm.conf").getPath(), false);
    }

    /** Job 4: a preset with settings, flags and aliases survives a reload of idm.conf. */
    @Test
    public void presetsWrittenAndReadBack() throws Exception {
        File conf = new File(tmp.getRoot(), "idm.conf");
        ConfigHandler config = ConfigHandler.getInstance(conf.getPath(), false);
        // Opening a file that does not exist yet writes default content to it and leaves an
        // idm.conf.bak next to it.
        assertTrue(conf.length() > 0);
        assertTrue(new File(tmp.getRoot(), "idm.conf.bak").exists());

        SerialDriverSettings settings = new SerialDriverSettings("/dev/ttyUSB0", "bench");
        settings.baudRate = SerialDriverSettings.BaudRate.BAUD_115200;
        config.setCommunicationPreset(settings);
        config.setHeartbeatPingMode("bench", false);
        AliasEntry alias = new AliasEntry("on", "set out.mode=on", "switch on");
        alias.setIndex(3);
        config.setAliasList("bench", new AliasEntry[]{alias});

        // Switching to another file and then back drops the first handler, so the values below are
        // read from disk and not from memory.
        ConfigHandler.getInstance(new File(tmp.getRoot(), "other.conf").getPath(), false);
        ConfigHandler reread = ConfigHandler.getInstance(conf.getPath(), false);
        assertNotSame(config, reread);
        assertArrayEquals(new String[]{"bench"}, reread.getPresets());
        // getPresets lists the bare preset name, but the lookup key adds the port in parentheses.
        SerialDriverSettings back = reread.getCommunicationPreset("bench (/dev/ttyUSB0)");
        assertEquals("/dev/ttyUSB0", back.port);
        assertEquals(SerialDriverSettings.BaudRate.BAUD_115200, back.baudRate);
        assertFalse(reread.getHeartbeatPingMode("bench"));
        // CRC mode was never set, so this checks the default that is stored for a new preset.
        assertTrue(reread.getCRCMode("bench"));
        AliasEntry[] aliases = reread.getAliasList("bench");
        assertEquals(1, aliases.length);
        assertEquals("set out.mode=on", aliases[0].getCommand());
        assertEquals("switch on", aliases[0].getDescription());
        assertEquals(3, aliases[0].getIndex());
    }

    /** Job 4: idm.conf named relative to the working directory keeps the handler the protocol layers hold. */
    @Test
    public void sameFileKeepsItsHandler() throws Exception {
        // Stack.DIR is the working directory the tests run in, so the relative name resolves to
        // the same file and has to return the same instance.
        ConfigHandler config = ConfigHandler.getInstance(new File(Stack.DIR, "idm.conf").getPath(), false);
        assertSame(config, ConfigHandler.getInstance("idm.conf", false));
    }

    /** Job 4: an idm.conf without presets takes a new communication preset. */
    @Test
    public void presetAddedToFileWithoutPresets() throws Exception {
        File conf = new File(tmp.getRoot(), "idm.conf");
        // The file holds a misc section and no preset section, so the preset section has to be
        // created when the first preset is added.
        Files.writeString(conf.toPath(), "{\"misc\":{}}");
        ConfigHandler config = ConfigHandler.getInstance(conf.getPath(), false);
        config.setCommunicationPreset(new SerialDriverSettings("/dev/ttyUSB0", "bench"));
        assertArrayEquals(new String[]{"bench"}, config.getPresets());
    }
}
