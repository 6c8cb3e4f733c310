/*
 * Writes a small C source that holds description strings, parses it with
 * DescriptionParser.parseFile into DescriptionWrapper entries, and loads those into a device from
 * Stack.DM. The device's message parser compares the MD5 written after the last description with a
 * sum over the descriptions themselves. One test embeds the matching sum, and the other embeds a
 * foreign one.
 */
package org.melnolin.sn;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.DescriptionParser;
import org.melnolin.utilities.DescriptionParser.DescriptionWrapper;

/** Descriptions in a C source become a virtual device whose MD5 sum is checked. */
public class DescriptionSourceJobTest {

    /**
     * The last description. In the source it is followed by the MD5 text and a closing %!, and the
     * sum is computed without them.
     */
    private static final String LAST = "{:mode}={%hu}{off,on}%!0001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The source mixes line and block comments, string literals split over several lines,
     * terminator macros with escaped bytes, and a second array that must be ignored.
     */
    private File source(String md5) throws Exception {
        File source = tmp.newFile("descriptions.c");
        Files.write(source.toPath(), String.join("\n",
                "#include \"snp.h\"",
                "const char snp_message_description[] = {",
                "    // device name",
                "    \"SrcDev \"",
                "    \"v1\"",
                "    SGMSG_DESC_TERMINATOR \"\\x0\\x0\\x0\"",
                "    /* level in mV",
                "       \"not a description\" */",
                "    \"{:level}={%u}[mV]\"",
                "    SGMSG_DESC_TERMINATOR \"\\x0\\x1\\x2\"",
                "    \"" + LAST + md5 + "%!\"",
                "    STRING_END \"\\x0\\x2\\x1\"",
                "};",
                "const char other[] = { \"x\" STRING_END \"\\x0\\x3\\x1\" };").getBytes(StandardCharsets.US_ASCII));
        return source;
    }

    /** Job 3: parse the source, load a device from it; the embedded MD5 matches the descriptions. */
    @Test
    public void sourceBecomesVirtualDeviceWithMatchingMD5() throws Exception {
        // The sum is taken over the parsed descriptions joined together, with the split literals
        // "SrcDev " and "v1" already merged, and written as uppercase hex.
        String md5 = ByteUtil.bytesToHexNoSpaces(MessageDigest.getInstance("MD5").digest(
                ("SrcDev v1" + "{:level}={%u}[mV]" + LAST).getBytes(StandardCharsets.US_ASCII))).toUpperCase();
        DescriptionWrapper[] wrappers = DescriptionParser.parseFile(source(md5).getPath());
        // Three entries: the string inside the block comment is skipped and the array named other
        // yields none.
        assertEquals(3, wrappers.length);
        assertEquals("SrcDev v1", wrappers[0].description);
        // The message number and argument length are read from the escaped bytes after the second
        // terminator.
        assertEquals(1, wrappers[1].msgNumber);
        assertEquals(2, wrappers[1].argLength);
        // The stored description keeps the embedded sum and the closing %!.
        assertEquals(LAST + md5 + "%!", wrappers[2].description);

        Device device = Stack.DM.createDevice();
        assertTrue(DescriptionParser.loadVirtualDevice(device, wrappers, false));
        assertTrue(device.isFinishedLoading());
        assertEquals("SrcDev v1", device.getMsgZeroOutput().trim());
        // The checksum the parser read from the last description equals the sum computed above.
        assertEquals(md5, device.getMessageParser().getStaticChecksum());
        assertTrue(device.getMessageParser().isMatchingChecksum());
        assertEquals(1, device.getMessageParser().getMinimumVersion());
    }

    /** A sum that does not belong to the descriptions is detected. */
    @Test
    public void foreignMD5DoesNotMatch() throws Exception {
        Device device = Stack.DM.createDevice();
        // A foreign sum does not stop loading; the device still finishes and only reports a
        // checksum mismatch.
        DescriptionParser.loadVirtualDevice(device, DescriptionParser.parseFile(source("0123456789ABCDEF0123456789ABCDEF").getPath()), false);
        assertTrue(device.isFinishedLoading());
        assertFalse(device.getMessageParser().isMatchingChecksum());
    }
}
