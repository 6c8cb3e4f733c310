/*
 * Renders parsed messages as HTML for a dark page: a black body with light-grey text, green
 * declaration names, wheat-coloured units, and value colours picked by data type and a value's
 * last character. It overrides the colour hooks and the page header and footer of its HTML
 * superclass, and inherits the other formatting. setStreamMode rebuilds the shared size modifier
 * and the equals-sign markup, and every fragment built afterwards embeds that modifier. Non-local
 * names and values become "param:" links whose target is the entry name and the value.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.IOException;
import java.io.OutputStream;

import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;

public class HTMLDarkFormat extends HTMLFormat {

    /** Constructor */
    public HTMLDarkFormat(boolean stream) {
        super(stream);
    }


    @Override
    public void setStreamMode(boolean stream) {
        streamMode = stream;
        // Stream mode enlarges text by three font steps; otherwise the modifier is empty, so it
        // can be appended to any font tag unconditionally.
        fontSizeModifier = streamMode ? " size=\"+3\"" : "";
        assign = streamMode ? "<font color=\"#D3D3D3\" size=\"+3\">=</font>" : "<font color=\"#D3D3D3\">=</font>";
        cssAssign = streamMode ?
        "<font  color=\"#D3D3D3\" size=\"+3\">=</font>" : "<font color=\"#D3D3D3\">=</font>";
    }

    /**
     * Formats an Assignment
     */
    @Override
    public String format(TRAssignment node, String str1, String str2, String str3,
            String str4, boolean local, String dataType) {
        // Output is the declaration, the equals-sign markup, then the value; str4 is the entry
        // name used in links, str2 the value, str1 the displayed name.
        StringBuilder sb = new StringBuilder(formatDeclarationValue(str4, str1, str2, local));

        sb.append("</font></b></i>");
        sb.append(assign);
        sb.append(formatExpressionValue(str4, str2, local, dataType));

        // str3 is optional trailing text, shown in the unit colour after a space.
        if (str3 != null) {
            sb.append(" <font color=\"#F5DEB3\"");
            sb.append(fontSizeModifier);
            sb.append(">");
            sb.append(str3);
            sb.append("</font>");
        }
        return sb.toString();
    }

    /**
     * formats an expressionValue
     */
    @Override
    protected String formatExpressionValue(String entry, String value, boolean local,
            String dataType) {
        // Local values keep the superclass rendering; only non-local ones become links, whose
        // target carries the value formatted for its data type while the visible text has
        // modifiers and format characters removed.
        if (local) {
            return super.formatExpressionValue(entry, value, local, dataType);
        } else {
            return new StringBuilder(getFontColorTag(value, local, dataType))
            .append("<a href=\"param:").append(entry)
            .append("=").append(Variable.formatWithPushValue(value, dataType)).append("\" ")
            .append("style=\"text-decoration:none\">").append(
                    Variable.removeModifiersAndFormatCharacters(value)).append("</a>")
                    .append("</font></b>").toString();
        }
    }

    /**
     * Formats an declarationValue
     */
    @Override
    protected String formatDeclarationValue(String entry, String str, String arg, boolean loc) {
        // Local names are plain green text; others are wrapped in a param link that carries the
        // raw argument.
        if (loc == true) {
            return "<i><b>"
            + "<font color=\"#00FF00\""
            + fontSizeModifier
            + ">"
            + str
            + "</font>" +
            "</b></i>";
        } else
            return "<i><b>" +
                    "<a href=\"param:" + entry + "=" + arg + "\" style=\"text-decoration:none\">" +
                    "<font color=\"#00FF00\""
                    + fontSizeModifier
                    + ">"
                    + str
                    + "</font></a>" +
                    "</b></i>";
    }

    /**
     * Formats a Unit
     */
    @Override
    public String format(TRUnit node, String str) {
        return "<font color=\"#F5DEB3\""
        + fontSizeModifier
        + ">"
        + str
        + "</font>";
    }

    @Override
    protected String getFontColorTag(String value, boolean loc, String dataType) {
        StringBuilder sb = new StringBuilder("<b><font color=");

        // Checks run in order: an enum data type wins over the last-character markers, '!' over
        // '~', and the local grey applies only when none of these hold.
        if (value.length() > 0) {
            char endChar = value.charAt(value.length() - 1);

            if (dataType != null) { // ENUM
                sb.append("\"#800080\"");
            }

            else if (endChar == '!') { // INVALID VALUE
                sb.append("\"#DC143C\"");
            }

            else if (endChar == '~') { // RELIABILITY ERROR VALUE
                sb.append("\"#DAA520\"");
            }

            else if (loc == true) {
                sb.append("\"#D3D3D3\"");
            }
        }

        // The opening "<b><font color=" is 15 characters, so a length under 16 means no colour was
        // chosen; an empty value or a non-local "12.5" thus gets the relevant-value colour,
        // written without quotes.
        if (sb.length() < 16) {
            sb.append("#87CEEB"); // RELEVANT VALUE
        }

        return sb.append(fontSizeModifier).append(">").toString();
    }

    @Override
    protected String getFontColor(String value, boolean local, String dataType) {
        if (value.length() > 0) {
            char endChar = value.charAt(value.length() - 1);

            if (dataType != null) { // ENUM
                return "#800080";
            }

            else if (endChar == '!') { // INVALID VALUE
                return "#DC143C";
            }

            else if (endChar == '~') { // RELIABILITY ERROR VALUE
                return "#DAA520";
            }

            else if (local == true) {
                return "#D3D3D3";
            }
        }

        // Unlike getFontColorTag, an empty or unmatched value falls back to light grey here rather
        // than the relevant-value colour.
        return "#D3D3D3";
    }

    @Override
    protected String getHeaderFontColor(String str, int errorCount, int warningCount) {

        // Errors take precedence, so a header with 2 errors and 3 warnings is shown in the error
        // colour.
        if (errorCount > 0) {
            return "<font color=\"#DC143C\"" + fontSizeModifier + ">" + str + "</font>";
        }

        if (warningCount > 0) {
            return "<font color=\"#DAA520\"" + fontSizeModifier + ">" + str + "</font>";
        }

        return "<font color=\"#D3D3D3\"" + fontSizeModifier + ">" + str + "</font>";
    }

    /**
     * Defines a stub for some extra text at the beginning of a SNP message. For instance in HTML
     * format this defines the header.
     */
    @Override
    public void prepend(OutputStream htmlOut, String msgName, int line) {
        try {
            // getBytes() encodes with the platform default charset; an IOException is caught here
            // and not passed on to the caller.
            htmlOut.write("<html><head>".getBytes());
            htmlOut
            .write(("</head><body bgcolor=\"black\" text=\"LightGray\" "
                    + "link=\"SkyBlue\" vlink=\"SkyBlue\" alink=\"SkyBlue\">")
                    .getBytes());
        } catch (IOException ioe) {
        }
    }

    /**
     * Defines a stub for some extra text at the ending of a SNP message. For instance in HTML
     * format this defines the body end and the html end.
     */
    @Override
    public void append(OutputStream htmlOut, String msgName, int line) {
        try {
            // Closes the body and document opened by prepend, after a final line break.
            htmlOut.write("<br>".getBytes());
            htmlOut.write("</body></html>".getBytes());
        } catch (IOException ioe) {
        }
    }

}
