/*
 * Renders parsed message elements as HTML fragments: text parts, headings, hyperlinks,
 * descriptions, expressions, units, declarations, assignments and tables. Each format overload
 * returns a string for the caller to join. Two flags shape the markup. addTags is fixed at
 * construction and switches assignments and values from b/font markup to span elements with
 * data-param attributes. streamMode is set through setStreamMode and enlarges fonts.
 * freeTextWritten is shared between calls: text formatting sets it, and the next uppercase-T
 * heading consumes it, so output depends on call order. prepend and append wrap a whole document
 * on a stream.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.IOException;
import java.io.OutputStream;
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
import org.melnolin.utilities.NumUtil;

public class HTMLFormat implements Format {
    /**
     * Set by format(TRTextPart) and format(TRTextEntry); read and cleared by an uppercase-T
     * heading in format(TRTextFormat).
     */
    private boolean freeTextWritten = false;
	boolean streamMode=false;

    private boolean addTags;
    private String pStart = "<p>";
    private String pEnd = "</p>";
    /**
     * Appended inside style attributes only while streamMode is on.
     */
    private String cssFont="; font-size: 250%";
	/**
	 * This initial span is used in tag mode only until setStreamMode runs, which replaces it.
	 */
	String cssAssign="<span style=\"font-size: 250%\">=</span>";
	String fontSizeModifier = "";
	protected String assign="=";
	
	/**
	 * With wtag true, both paragraph separators become <br>, so a heading after free text is
	 * preceded by a line break instead of a closing paragraph.
	 */
	public HTMLFormat(boolean wtag) {
	    this.addTags = wtag;
        if (wtag){
            this.pStart="<br>";
            this.pEnd="<br>";
        }
	}
	
	@Override
	public void setStreamMode(boolean s) {
		streamMode=s;
		// Turning stream mode off resets all three strings, so afterwards cssAssign is a bare "="
		// rather than its initial span.
		fontSizeModifier=s ? " size=\"+3\"" : "";
		assign=s ? "<font size=\"+3\">=</font>" : "=";
		cssAssign=s ? "<font size=\"+3\">=</font>" : "=";
	}
	
	@Override
	public String formatTable(List<TableEntry> entries, boolean htable) {
		// Entries go through TableEntry.removeNaNEntries first, and both layouts render the list
		// as that call leaves it.
		TableEntry.removeNaNEntries(entries, htable);

		StringBuilder t=new StringBuilder("<table style=\"width:100%\">");

		// htable true gives one header row with every name and each entry's values as a column;
		// false gives each entry as a row, its header cell followed by its values.
		if(htable)	formatVertical(entries, t); 
		else formatHorizontal(entries, t);

		return t.append("</table>").toString();
	}
	
	private void formatHorizontal(List<TableEntry> entries, StringBuilder t){
		for (TableEntry e : entries) {
			t.append("<tr>");
			t.append(formatHeaderValue(e));
			
			int count=0;
			for (TableEntry.TableValueEntry entry : e.getTableValues()) {
				t.append("<td>");
				// The cell is keyed by the full name, with the value index appended for vector
				// variables; for example, the third value of "x" gives "x2".
				t.append(formatExpressionValue(String.format("%s%s", e.getFullName(), (e.isVectorVariable() ? Integer.toString(count) : "")), entry.value, entry.readOnly, entry.pushOption));
				count++;
				t.append("</td>");
			}
			t.append("</tr>");
		}
	}
	
	private void formatVertical(List<TableEntry> entries, StringBuilder t){
		boolean found;
		int count=0;
		
		t.append("<tr>");
		for (TableEntry e : entries) {
			t.append(formatHeaderValue(e));
		}
		t.append("</tr>");
		
		// Row count takes the count-th value of each entry, and entries with fewer values get an
		// empty right-aligned cell. For entries with 3 and 1 values, rows 0 to 2 are emitted and
		// rows 1 and 2 have an empty second cell. Row 3 finds no value, so it is dropped and the
		// loop ends.
		do {
			StringBuilder s = new StringBuilder();
			s.append("<tr>");

			found=false;
			for (TableEntry entry : entries) {
				if(entry.getTableValues().size()>count){
					TableEntry.TableValueEntry tableEntry = entry.getTableValues().get(count);
					
					// getAlignment supplies only the opening td; the shared closing tag follows
					// the if/else.
					s.append(getAlignment( tableEntry.value, tableEntry.listValue));
					s.append(formatExpressionValue(String.format("%s%s", entry.getFullName(), (entry.isVectorVariable() ? Integer.toString(count) : "")), tableEntry.value, tableEntry.readOnly, tableEntry.pushOption));
					found=true;
				}
				else {
					s.append("<td align=\"right\">");
				}
				
				s.append("</td>");
			}

			s.append("</tr>");

			if(found) t.append(s.toString());
			count++;
		} while(found);
	}

	/**
	 * Numeric values that are not list values are right-aligned; everything else is centered.
	 */
	private String getAlignment(String data, boolean listValue) {
		if (!listValue && NumUtil.isNumeric(data))
			return "<td align=\"right\">";
		else
			return "<td align=\"center\">";
	}

	@Override
	public String format(TRTextSegment data, String header) {
		// An empty or null header yields nothing, "%th" in any case yields a horizontal rule, and
		// any other header yields a line break.
		if (header == null || header.length() == 0)
			return "";
		if (header.equalsIgnoreCase("%th"))
			return "<hr>";
		else
			return "<br>";
	}

	@Override
	public String format(TRTextFormat formatText, String originalText, int alarms, int warnings) {
		// The content is everything between the first '{' and the last character. For
		// "%T1{Title}", bracket is 3 and data is "Title"; character 1 is 'T' and character 2 is
		// '1', so the result is "<h2>Title</h2>", preceded by pEnd if free text was written. Texts
		// not matching this shape are returned unchanged.
		int bracket = originalText.indexOf('{');
		String data = originalText.substring(bracket+1, originalText.length()-1);
		if(originalText.length()>3) {
			// Uppercase T maps levels 3 to 0 onto h4 to h1; lowercase t maps them onto font sizes
			// 4 to 7. startTag is filled only for 'T', so lowercase output never carries a
			// trailing separator.
			if((bracket>1) && (originalText.charAt(1)=='t' || originalText.charAt(1)=='T')) {
                String endTag = "";
                String startTag = "";
				if(freeTextWritten && originalText.charAt(1)=='T') {
                    endTag = pEnd;
				}
				if(freeTextWritten && originalText.charAt(1)=='T') {
                    startTag = pStart;
				}
				// Cleared for every uppercase T, including the 'b', 'i' and unknown-level cases.
				if(originalText.charAt(1)=='T') freeTextWritten = false;
					
				switch(originalText.charAt(2)) {
					case '3': return (originalText.charAt(1)=='T') ? endTag+"<h4>"+data+"</h4>" : "<font size=\"4\">"+data+"</font>"+startTag;
					case '2': return (originalText.charAt(1)=='T') ? endTag+"<h3>"+data+"</h3>" : "<font size=\"5\">"+data+"</font>"+startTag;
					case '1': return (originalText.charAt(1)=='T') ? endTag+"<h2>"+data+"</h2>" : "<font size=\"6\">"+data+"</font>"+startTag;
					// Only the level-0 uppercase heading is coloured by the alarm and warning
					// counts.
					case '0': return (originalText.charAt(1)=='T') ? endTag+"<h1>"+getHeaderFontColor(data, alarms, warnings)+"</h1>" : "<font size=\"7\">"+data+"</font>"+startTag;
					case 'b': return "<b>"+data+"</b>";
					case 'i': return "<i>"+data+"</i>";
				}
				// An unknown level character returns the bare content without braces.
				return data;
			}
		}
		return originalText;
	}

	/**
	 * Alarms take priority over warnings (crimson before goldenrod); with neither, the text is
	 * returned unstyled.
	 */
	protected String getHeaderFontColor(String data, int alarms, int warnings) {
		if(alarms>0) return "<font color=\"#DC143C\""+fontSizeModifier+">"+data+"</font>";
		if(warnings>0) return "<font color=\"#DAA520\""+fontSizeModifier+">"+data+"</font>";
		return data;
	}

	@Override
	public String format(TRHyperLink formatText, String originalText) {
		int index = originalText.indexOf(':', originalText.startsWith("http://") || originalText.startsWith("https://") ? 6 : 0);
		String url = originalText;
		String linkText = originalText;

		if (index >= 0 && originalText.length() > index + 1) {
			url = originalText.substring(0, index);
			linkText = originalText.substring(index + 1);
		}
		
		return "<a href=\""+url+"\">"+linkText+"</a>";
	}

	@Override
	public String format(TRDescription data, String data2) {
	    StringBuilder writer = new StringBuilder();
		writer.append(data2);
		writer.append("<br>");
		return writer.toString();
	}

	@Override
	public String format(TRGeneralExpression data, String data2) {
		// The colour comes from the value's last character (push value, '!', '~', read-only); the
		// helper opens <b><font>, which is closed here.
		String tag = getFontColorTag(data2,true,null);
		return tag + data2 + "</font></b>";
	}

	@Override
	public String format(TRUnit data, String data2) {
		return "<font color=\"#191970\""+fontSizeModifier+">" + data2+"</font>";
	}

	@Override
	public String format(TRDeclaration data, String data2) {
		return "<i><b><font color=\"#228B22\""+fontSizeModifier+">"+data2+"</font></b></i>";
	}

	@Override
	public String format(TRAssignment data, String varName, String value, String unit, String fullvarName, boolean readOnly, String pushValue) {
	    // In tag mode the whole assignment becomes nested spans; otherwise b/i/font markup is
	    // built below.
	    if (this.addTags){
	        return formatAssignmentTag(data, varName, value, unit, fullvarName, readOnly, pushValue);
        }
		StringBuilder s = new StringBuilder();
		s.append("<i><b><font color=\"#228B22\"");
		s.append(fontSizeModifier);
		s.append(">");
		s.append(varName);
		s.append("</font></b></i>");
		s.append(assign);
		// The colour is taken from the raw value, before the modifier characters that decide it
		// are stripped on the next line.
		s.append(getFontColorTag(value,readOnly, pushValue));
		s.append(Variable.formatWithPushValue(Variable.removeModifiersAndFormatCharacters(value), pushValue));
		s.append("</font></b>");
		if(unit!=null) {
			s.append(" <font color=\"#191970\"");
			s.append(fontSizeModifier);
			s.append(">");
			s.append(unit);
			s.append("</font>");
		}
		return s.toString();
	}

    /**
     * The outer span carries fullvarName so a client can locate the parameter; the name, value,
     * optional accuracy and unit are inner spans.
     */
    private String formatAssignmentTag(TRAssignment data, String varName, String value, String unit, String fullvarName, boolean readOnly, String pushValue) {
        StringBuilder s= new StringBuilder();
        s.append("<span data-param-url=\"");
        s.append(fullvarName);
        s.append("\">");
        // print parametername
        s.append("<span data-param-name style=\"font-weight: bold; font-style: italic; color: #228B22");
        if(streamMode) s.append(cssFont);
        s.append("\">");
        s.append(varName);
        s.append("</span>");

        //print assign-sign
        s.append(cssAssign);

        // print parameter value
        s.append(getValueTag(value, readOnly, pushValue));

        // print unit
        if(unit!=null) {
            s.append(getUnitTag(unit));
        }
        s.append(" </span>");
        return s.toString();
    }

    @Override
	public String format(TRTextPart textPart, String originalText) {
		// Marks free text so that the next uppercase-T heading first closes the paragraph.
		freeTextWritten = true;
		return formatText(originalText);
	}

	@Override
	public String format(TRTextEntry text, String originalText) {
		freeTextWritten = true;
		return formatText(originalText);
	}

	@Override
	public String format(TRDevice device, String data) {
		return data;
	}
	
	@Override
	public void prepend(OutputStream out, String pType, int subType){
		// IOExceptions are ignored; the bytes use the platform default charset.
		try {
			out.write("<html><head>".getBytes());
			out.write("</head><body>".getBytes());
		} catch (IOException e) {}
	}

	@Override
	public void append(OutputStream out, String pType, int subType){
		try {
			out.write("<br>".getBytes());
			out.write("</body></html>".getBytes());
		} catch (IOException e) {}
	}
	
    /**
     * Without tags, getParameterTag returns the empty prefix and getValueTag returns its input, so
     * the result is the colour tag, the stripped value and the closing tags.
     */
    protected String formatExpressionValue(String fullvarName, String value, boolean readOnly, String pushValue) {
        if (this.addTags){
            return formatExpressionTag(fullvarName, value, readOnly, pushValue);
        }
        return new StringBuilder(getParameterTag("", fullvarName)).append(getFontColorTag(value, readOnly, pushValue)).append(
                getValueTag(Variable.removeModifiersAndFormatCharacters(value), readOnly, pushValue)).append("</font></b>").toString();
    }

    /**
     * Receives the unstripped value; getValueTag strips it and splits off the accuracy.
     */
    protected String formatExpressionTag(String fullVarName, String value, boolean readOnly, String pushValue) {
	    return "<span data-param-url=\"" + fullVarName + "\">" + getValueTag(value, readOnly, pushValue) + " </span>";
    }
	
	/**
	 * Uses only the name here; MenuLinkFormat overrides this to build a link from fullvarName and
	 * value.
	 */
	protected String formatDeclarationValue(String fullvarName, String name, String value, boolean readOnly) {
		return "<i><b><font color=\"#228B22\""+fontSizeModifier+">"+name+"</font></b></i>";
	}	

	/**
	 * Builds the optional header text, the green name and, if present, the unit in brackets; both
	 * table layouts call this for their header cells.
	 */
	protected String formatHeaderValue(TableEntry e) {
		StringBuilder t=new StringBuilder("<th>");
		
		if(e.getHeader()!=null) t.append(e.getHeader()+" ");
		
		String name = e.getName();
		t.append("<i><b><font color=\"#228B22\"");
		t.append(fontSizeModifier);
		t.append(">");
		t.append(name);
		t.append("</font></b></i>");
		
		if(e.getUnit()!=null) {
			t.append("<font color=\"#191970\"");
			t.append(fontSizeModifier);
			t.append("> [");
			t.append(e.getUnit());
			t.append("]</font>");
		}
		
		return t.append("</th>").toString();
	}
	
	protected String formatText(String originalText) {
		if(streamMode) return "<font size=\"+4\">"+originalText+"</font>";  	
		else return originalText;
	}
	
	/**
	 * The precedence is a push value (purple), then a trailing '!' (crimson), then '~'
	 * (goldenrod), then read-only (black). "<b><font color=" is 15 characters, so if no colour was
	 * appended the length stays below 16 and the default blue is added without quotes. An empty
	 * value always gets blue.
	 */
	protected String getFontColorTag(String value, boolean readOnly, String pushValue) {
        StringBuilder s = new StringBuilder();
        s.append("<b><font color=");

        if (value.length() > 0) {
            char c = value.charAt(value.length() - 1);
            if (pushValue != null) {
                s.append("\"#800080\"");
            } else {
                if (c == '!')
                    s.append("\"#DC143C\"");
                else if (c == '~')
                    s.append("\"#DAA520\"");
                else if (readOnly)
                    s.append("\"#000000\"");
            }
        }
        if (s.length() < 16)
            s.append("#0000CD");
        s.append(fontSizeModifier);
        s.append(">");
        return s.toString();
	}
	
	/**
	 * Applies the same precedence as getFontColorTag but returns a bare hex colour for use in
	 * style attributes.
	 */
	protected String getFontColor(String value, boolean readOnly, String pushValue) {
        if(value.length()>0) {
            char c = value.charAt(value.length()-1);
            if(pushValue!=null) {
                return "#800080";
            }
            else if(c=='!') {
                return "#DC143C";
            }
            else if(c=='~') {
                return "#DAA520";
            }
            else if(readOnly) {
                return "#000000";
            }
        }
        return "#0000CD";
    }

    protected String getValueTag(String value, boolean readOnly, String pushValue) {
	    if (!this.addTags)
	        return value;

	    String accuracy = null;
        int tIdx = value.indexOf(" \u00b1"); // find first index of "accuracy" - char (plus minus).
        if (tIdx > 0){
            accuracy = value.substring(tIdx);
            value = value.substring(0, tIdx);
        }

        String fontColor = getFontColor(value, readOnly, pushValue);

        StringBuilder s = new StringBuilder();
        s.append("<span data-param-value style=\"font-weight: bold; color: ");
        s.append(fontColor);
        if(streamMode)
            s.append(cssFont);
        s.append("\">");
        s.append(Variable.formatWithPushValue(Variable.removeModifiersAndFormatCharacters(value), pushValue));
        s.append("</span>");
        if (accuracy != null){
            s.append("<span data-param-accuracy style=\"font-weight: bold; color: ");
            s.append(fontColor);
            if (streamMode)
                s.append(this.cssFont);
            s.append("\">");
            s.append(accuracy);
            s.append("</span>");
        }

        return s.toString();
    }

    private String getUnitTag(String unit) {
        StringBuilder s = new StringBuilder();
        s.append(" <span data-param-unit style=\"color: #191970 ");
        if(streamMode) s.append(cssFont);
        s.append("\">");
        s.append(unit);
        s.append("</span>");
        return s.toString();
    }

    /**
     * Wraps the content in a param element carrying data-url only in tag mode; otherwise it is
     * returned unchanged.
     */
    protected String getParameterTag(String value, String fullvarName) {
        if (this.addTags)
            value = "<param data-url=\"" + fullvarName + "\">" + value + "</param>";
        return value;
    }
}
