/*
 * These tests check how device descriptions are parsed. Each test loads a virtual device from a
 * set of descriptions and hex argument bytes, then checks variable values, accuracy, units,
 * access, list values, plain-text and HTML output, write-back of set values, and parse-error
 * counts. setUp must run before any load, because it registers one DeviceManager with both the
 * protocol and the file message store.
 */
package org.melnolin.sn.protocol.message.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.javacc.ParseException;
import org.melnolin.sn.protocol.message.virtual.VirtualMessageHandler;
import org.melnolin.utilities.ByteUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Descriptions parsed by DefaultDevice (DefaultMessageParser with the generated Parser) of a
 * virtual device, which answers a set request by echoing it as the new arguments.
 */
public class DescriptionLanguageTest {

	/**
	 * With arguments 393000002C, %lu takes 39 30 00 00 little endian, giving 0x3039 = 12345, and
	 * the leftover 0x2C = 44 becomes firmware 0.44.
	 */
	private static final String MSG0 = "%T0{Power supply PS-1}\nSerial {:serial}={%lu}\nFirmware {:fw}={%hu/100}\n";
	/**
	 * With arguments F4FA0100, voltage is 0xF4 = 244 * 0.01 = 2.44 and current is 0xFA = 250 /
	 * 1000 = 0.25. Mode is 01 00 = 1, which selects "on"; the tests show that the %< field is
	 * read-only.
	 */
	private static final String MSG1 = "%T1{Settings}\nout{{:voltage}={%hu*0.01}+-0.05[V]\t{:current}={%<hu/1000}[A]\n"
			+ "{:mode}={%u}{off,on,auto}\n}";
	/**
	 * #raw defines a value that temp reads through %v:raw. The closing line stays as written in
	 * text output and becomes a link in HTML.
	 */
	private static final String MSG2 = "%e{#raw}={%i}{:temp}={round(%v:raw*0.1)}[oC]{:alarm}={%<b:0x07}{low;high;over}\n"
			+ "More info at http://example.com:Manual\n";

	/**
	 * Empty properties shared by every lookup and output call in the instance tests.
	 */
	private final Properties all = new Properties();

	@BeforeClass
	public static void setUp() throws Exception {
		// Anything resolved against the working directory lands in a fresh temporary directory.
		System.setProperty("user.dir", Files.createTempDirectory("parser").toString());
		DeviceManager deviceManager = new DeviceManager(null);
		SNMessageProtocol.registerDeviceManager(deviceManager);
		FileMessageStore.setDeviceManager(deviceManager);
	}

	/** Pairs of description and hex arguments (or null), for messages 0, 1, ... */
	private static Device load(String... descriptionsAndArgs) throws Exception {
		ObjectNode json = new ObjectMapper().createObjectNode();
		ObjectNode messages = json.putObject("messages");
		// An odd number of arguments fails at index i + 1; the message key is i / 2, so i = 4
		// becomes message "2".
		for (int i = 0; i < descriptionsAndArgs.length; i += 2) {
			ObjectNode msg = messages.putObject(Integer.toString(i / 2));
			msg.put("description", descriptionsAndArgs[i]);
			// A null leaves out "args", so that message has no argument bytes.
			if (descriptionsAndArgs[i + 1] != null) msg.put("args", descriptionsAndArgs[i + 1]);
		}
		return VirtualMessageHandler.loadNewVirtualDevice(json, "test");
	}

	private double number(Device device, String name) {
		return ((Number) device.getVariable(name, all).getValue()).doubleValue();
	}

	@Test
	public void valuesTextAndHtml() throws Exception {
		Device device = load(MSG0, "393000002C", MSG1, "F4FA0100", MSG2, "FF0602");
		// Zero means all three descriptions parsed.
		assertEquals(0, device.getMessageParser().getParseErrorNum(false));

		assertEquals(12345, number(device, "serial"), 0);
		assertEquals(0.44, number(device, "fw"), 1e-9);
		Variable voltage = device.getVariable("out.voltage", all);
		assertEquals(2.44, ((Number) voltage.getValue()).doubleValue(), 1e-9);
		assertEquals(0.05, voltage.getAccuracy(), 1e-9);
		assertEquals("V", voltage.getUnit());
		assertEquals(Variable.Access.READ_WRITE, voltage.getAccess());
		assertEquals(Variable.Access.READ_ONLY, device.getVariable("out.current", all).getAccess());
		Variable mode = device.getVariable("out.mode", all);
		assertEquals("on", mode.getValue());
		assertArrayEquals(new String[] {"off", "on", "auto"}, mode.getListValues());
		// big endian after %e: FF06 = -250, referenced by name and rounded
		assertEquals(-25, number(device, "temp"), 0);
		// 02 under mask 0x07 is the third entry of a ';' list (0, 1, 2)
		assertEquals("over", device.getVariable("alarm", all).getValue());

		String text = device.outputDevice(null, all, 0, 10);
		assertTrue(text, text.startsWith("Power supply PS-1"));
		assertTrue(text, text.contains("serial=12345"));
		assertTrue(text, text.contains("voltage=2.44 ±0.05 [V]"));
		// The [oC] unit is printed as °C.
		assertTrue(text, text.contains("temp=-25 [°C] alarm=over"));
		assertTrue(text, text.contains("More info at http://example.com:Manual"));
		String html = device.outputHTML(null, all, false);
		assertTrue(html, html.contains("<h1>Power supply PS-1</h1>"));
		assertTrue(html, html.contains("<h2>Settings</h2>"));
		assertTrue(html, html.contains("<a href=\"http://example.com\">Manual</a>"));
	}

	@Test
	public void setValueGivesArgumentBytes() throws Exception {
		Device device = load(MSG0, "393000002C", MSG1, "F4FA0100");
		// 2.0 / 0.01 = 200 = 0xC8 replaces only the first byte, while the current and mode bytes
		// keep FA 01 00.
		device.getTextAccess().setValue("out.voltage", "2.0");
		assertArrayEquals(ByteUtil.hexStringToByte("C8FA0100"), device.get(1, null).getArgs());
		// auto is list index 2, written little endian as 02 00.
		device.getTextAccess().setValue("out.mode", "auto");
		assertArrayEquals(ByteUtil.hexStringToByte("C8FA0200"), device.get(1, null).getArgs());
		assertEquals("auto", device.getVariable("out.mode", all).getValue());
	}

	@Test
	public void structureAcrossMessagesAndMalformedDescription() throws Exception {
		// grp opens in message 1 and closes in message 2, so b (from 09) still belongs to it.
		// Message 3 lacks its closing brace, which gives the single parse error, stored under key
		// 3.
		Device device = load("Device", null, "grp{{:a}={%hu}", "07", "{:b}={%hu}}", "09", "{:c}={%u", "0100");
		assertEquals(9, number(device, "grp.b"), 0);
		assertEquals(1, device.getMessageParser().getParseErrorNum(false));
		assertTrue(device.getMessageParser().getParseExceptions().get(3) instanceof ParseException);
	}

	/** Cross references to a same-named parameter, repeated names around a nested structure, wide %u and a lone '<'. */
	@Test
	public void referencesDuplicatesAndWideArguments() throws Exception {
		// b.x = 7, so a.x = 7 * 2 = 14. The two x names differ only by their group.
		Device device = load("b{{:x}={%hu}}a{{:x}={%v:b.x*2}}", "07");
		assertEquals(14, number(device, "a.x"), 0);

		// The two x parameters of s, read from 01 and 03, are numbered x_0 and x_1; 02 goes to
		// t.y.
		device = load("s{{:x}={%hu} t{{:y}={%hu}} {:x}={%hu}}", "010203");
		assertEquals(1, number(device, "s.x_0"), 0);
		assertEquals(3, number(device, "s.x_1"), 0);

		// little endian 01 02 03 04 05; only the low 32 bits are kept
		assertEquals(0x04030201, number(load("{:big}={%u40}", "0102030405"), "big"), 0);

		// %e reads 16-bit words low word first, each big-endian, at any width
		device = load("%e{:a}={%i32}{:b}={%u32}", "0102030401020304");
		assertEquals(0x03040102, number(device, "a"), 0);
		assertEquals(0x03040102, number(device, "b"), 0);

		// A '<' in plain text is not taken as a field marker, so the line parses without error and
		// t reads 04.
		device = load("Limit: value < 5\n{:t}={%hu}", "04");
		assertEquals(0, device.getMessageParser().getParseErrorNum(false));
		assertEquals(4, number(device, "t"), 0);
	}

	/** A unit above ASCII, a pseudo vector whose name ends in a digit under a vector expression, and round's accuracy. */
	@Test
	public void expansionAndRoundingAccuracy() throws Exception {
		Device device = load("{:t}={round(%hu+-3)}[\u00b0C]", "1900", "{:v1[2]}={3@4}{:w[2]}={%v:v1[]*2}", null);
		assertEquals(0, device.getMessageParser().getParseErrorNum(false));
		// the shifted values are rounded to the step, not raised by it
		assertEquals(3, device.getVariable("t", all).getAccuracy(), 0);
		assertEquals(8, number(device, "w1"), 0);
	}

	/** An excluded subheading inside an excluded section does not end the exclusion early. */
	@Test
	public void nestedExcludedHeadings() throws Exception {
		// The bytes give p = 1, q = 2, r = 3, s = 4. The %T2 heading lies under the excluded %T1a,
		// so r stays hidden; only %T1 Main ends the exclusion.
		Device device = load("%T1a{Adv}\n{:p}={%hu}\n%T2a{Sub}\n{:q}={%hu}\n%T2{Plain}\n{:r}={%hu}\n%T1{Main}\n{:s}={%hu}\n",
				"01020304");
		String text = device.outputDevice(null, new Properties(), 0, 10);
		assertTrue(text, text.contains("s=4"));
		assertTrue(text, !text.contains("r="));
		StringBuilder names = new StringBuilder();
		// The variable list follows the same exclusion as the text output.
		for (Variable[] group : device.getVariableList(new Properties(), false))
			for (Variable v : group) names.append(v.getName()).append(' ');
		assertTrue(names.toString(), names.toString().contains("s "));
		assertTrue(names.toString(), !names.toString().contains("r "));
	}
}
