/*
 * Renders interpreter output as plain text. Device names end with a newline, assignments become
 * "name=value [unit]", text headings start a new line holding their inner text, and most other
 * nodes pass their text through unchanged. Tables are drawn with '|'-separated cells, either one
 * row per entry or one column per entry, with all cells padded to one width. The stream and mode
 * methods do nothing, so this format writes nothing to the stream itself.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRDeclaration;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRHyperLink;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextEntry;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextPart;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextSegment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;

public class PlainFormat implements Format {

	/**
	 * Minimum cell content width, before the one-character margin is added.
	 */
	private static final int REASONABLE_THRESHOLD = 3;

	@Override
	public String format(TRDevice node, String name) {
		// Trims the name and adds a newline to any non-empty result; an empty name stays empty.
		String s = name.trim();
		if (s.length() > 0) {
			char last = s.charAt(s.length() - 1);
			if (last != '\n' && last != '\r') {
				s += "\n";
			}
		}
		return s;
	}

	@Override
	public void append(OutputStream os, String result, int deltaLength) {

	}

	@Override
	public void prepend(OutputStream os, String result, int offset) {
	}

	@Override
	public String format(TRAssignment node, String loaded, String value, String unit, String desc, boolean explicitDesc, String relId) {
		// Builds "name=value [unit]"; for example "rate", "5", "Hz" gives "rate=5 [Hz]". The
		// description and reference arguments are not used, and a null unit drops the bracket.
		StringBuilder res = new StringBuilder(loaded);
		res.append("=");
		res.append(Variable.removeModifiersAndFormatCharacters(value));
		if (unit != null){
			res.append(" [").append(unit).append("]");
		}
		return res.toString();
	}

	@Override
	public String format(TRTextSegment node, String text) {
		return text;
	}

	@Override
	public String format(TRTextEntry node, String text) {
		return text;
	}

	@Override
	public String format(TRHyperLink node, String name) {
		return name;
	}

	@Override
	public String format(TRDeclaration node, String text) {
		return text;
	}

	@Override
	public String format(TRUnit node, String highlighted) {
		return highlighted;
	}

	@Override
	public String format(TRTextPart node, String text) {
		return text;
	}

	@Override
	public String format(TRDescription node, String name) {
		return name;
	}

	@Override
	public String format(TRTextFormat node, String name, int elementId,
			int stopElementId) {
		// Takes the text between the first '{' and the final character, so "T1{Intro}" gives
		// "\nIntro". Without a brace, the whole name minus its last character is used, and an
		// empty name throws.
		int start = name.indexOf('{') + 1;
		int end = name.length() - 1;
		return "\n" + name.substring(start, end);
	}

	@Override
	public void setStreamMode(boolean streamMode) {
	}

	@Override
	public String format(TRGeneralExpression node, String prefix) {
		// Only the value cleaning applies; no layout is added.
		return Variable.removeModifiersAndFormatCharacters(prefix);
	}

	@Override
	public String formatTable(List<TableEntry> tableEntries, boolean verticalTable) {
		// NaN entries are pruned first, so a table with nothing left renders as an empty string
		// instead of blank lines.
		TableEntry.removeNaNEntries(tableEntries, verticalTable);
		if (tableEntries.isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		sb.append("\n\n");
		if (verticalTable) {
			formatVertical(tableEntries, sb);
		} else {
			formatHorizontal(tableEntries, sb);
		}
		return sb.append("\n").toString();
	}

	private void formatHorizontal(List<TableEntry> tableEntries, StringBuilder sb) {
		final int maxValueLength = getMaxValueLength(tableEntries);
		// Value cells are padded to the maximum length and header cells to two more; for example,
		// width 6 gives "%1$-6s|" and "%1$-8s|".
		final String valueFormat = "%1$-" + maxValueLength + "s|";
		final String paramFormat = "%1$-" + (maxValueLength + 2) + "s|";
		for (final TableEntry entry: tableEntries) {
			sb.append("|");
			sb.append(String.format(paramFormat, getHeader(entry)));
			for (TableEntry.TableValueEntry v: entry.getTableValues()) {
				sb.append(String.format(valueFormat, v.value));
			}
			sb.append("\n");
		}
	}

	private void formatVertical(List<TableEntry> tableEntries, StringBuilder sb) {
		final int maxValueLength = getMaxValueLength(tableEntries);
		// A single width shared by the header, separator and value cells keeps the columns
		// aligned.
		final String format = "%1$-" + maxValueLength + "s|";
		sb.append("|");
		for (final TableEntry entry: tableEntries) {
			sb.append(String.format(format, getHeader(entry)));
		}
		sb.append("\n");
		sb.append(fillLine('-', maxValueLength, tableEntries.size(), format));

		// Rows are emitted by value index, and an entry with fewer values gets a blank cell. The
		// first index at which no entry has a value ends the loop, and that empty row is not
		// appended.
		int rowId = 0;
		while (true) {
			final StringBuilder rowSb = new StringBuilder();
			rowSb.append("|");
			boolean validValueFound = false;
			for (final TableEntry entry: tableEntries) {
				if (entry.getTableValues().size() > rowId) {
					final String value = entry.getTableValues().get(rowId).value;
					validValueFound = true;
					rowSb.append(String.format(format, value));
				} else {
					rowSb.append(String.format(format, fill(' ', maxValueLength)));
				}
			}
			rowSb.append("\n");
			if (validValueFound) {
				sb.append(rowSb.toString());
			}
			rowId++;
			if (!validValueFound) {
				break;
			}
		}
	}

	/**
	 * Joins the optional header value, the name and the optional unit, for example "Max Voltage
	 * [V]".
	 */
	private String getHeader(TableEntry entry) {
		String header = entry.getName();
		final String headerValue = entry.getHeader();

		if (headerValue != null) {
			header = String.format("%s %s", headerValue, header);
		}

		final String unit = entry.getUnit();
		if (unit != null) {
			header = String.format("%s [%s]", header, unit);
		}

		return header;
	}

	private String fill(final char c, final int len) {
		final char[] carray = new char[len];
		Arrays.fill(carray, c);
		return new String(carray);
	}

	/**
	 * Builds the separator row: one dash cell per entry, each the same width as a value cell.
	 */
	private String fillLine(final char c, final int valueLen, final int count, final String format) {
		final StringBuilder sb = new StringBuilder("|");
		final String fillString = fill(c, valueLen);
		for (int i = 0; i < count; i++) {
			sb.append(String.format(format, fillString));
		}
		return sb.append("\n").toString();
	}

	/**
	 * Takes the length of the longest header or value, never below the threshold, plus one for a
	 * trailing space; for example, "Voltage [V]" (11 characters) gives 12.
	 */
	private int getMaxValueLength(List<TableEntry> tableEntries) {
		int len = REASONABLE_THRESHOLD;
		for (final TableEntry entry: tableEntries) {
			final String nameStr = getHeader(entry);
			if (nameStr.length() > len) {
				len = nameStr.length();
			}
			for (TableEntry.TableValueEntry value: entry.getTableValues()) {
				if (value.value.length() > len) {
					len = value.value.length();
				}
			}
		}
		return len + 1;
	}
}
