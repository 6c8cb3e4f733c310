/*
 * Specialises HTMLFormat so that parameter names, values and table headers become links with a
 * "param:" target carrying the full variable name, shown without underline. Its
 * format(TRAssignment) always builds these links and does not take the parent's addTags branch.
 * The inherited table rendering calls the overridden formatExpressionValue and formatHeaderValue,
 * so table cells and headers become links too.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;

public class MenuLinkFormat extends HTMLFormat {
    public MenuLinkFormat(boolean addTags) {
        super(addTags);
    }

    @Override
    public String format(TRAssignment data, String varName, String value, String unit, String fullvarName, boolean readOnly, String pushValue) {
        StringBuilder s= new StringBuilder();
        // print parametername
        s.append(formatDeclarationValue(fullvarName, varName, value, readOnly));
        s.append("</font></b></i>");

        //print assign-sign
        s.append(assign);

        // print parameter value
        s.append(formatExpressionValue(fullvarName, value, readOnly, pushValue));

        // print unit
        if(unit!=null) {
            s.append(" <font color=\"#191970\"");
            s.append(fontSizeModifier);
            s.append(">");
            s.append(unit);
            s.append("</font>");
        }
        return s.toString();
    }

    @Override
    protected String formatExpressionValue(String fullvarName, String value, boolean readOnly, String pushValue) {
        // The link target passes the value only through formatWithPushValue, so its modifier
        // characters stay in the href. The visible text is stripped first, and the colour is
        // chosen from the raw value.
        return new StringBuilder(getFontColorTag(value, readOnly, pushValue)).append("<a href=\"param:").
                append(fullvarName).
                append("=").
                append(Variable.formatWithPushValue(value, pushValue)).
                append("\" style=\"text-decoration:none\">").
                append(Variable.formatWithPushValue(Variable.removeModifiersAndFormatCharacters(value), pushValue)).
                append("</a></font></b>").toString();
    }

    @Override
    protected String formatDeclarationValue(String fullvarName, String name, String value, boolean readOnly) {
        // fontSizeModifier still applies, so stream mode enlarges linked names as well.
        return "<i><b><font color=\"#228B22\""+fontSizeModifier+"><a href=\"param:"+fullvarName+"="+value+"\" style=\"text-decoration:none\">"+name+"</a></font></b></i>";
    }

    @Override
    protected String formatHeaderValue(TableEntry e) {
        StringBuilder t=new StringBuilder("<th>");

        if(e.getHeader()!=null) t.append(e.getHeader()+" ");

        String name = e.getName();

        t.append("<i><b><font color=\"#228B22\"");
        t.append(fontSizeModifier);
        t.append("><a href=\"param:");
        t.append(e.getFullName());
        t.append("\" style=\"text-decoration:none\">");
        t.append(name);
        t.append("</a></font></b></i>");

        if(e.getUnit()!=null) {
            t.append("<font color=\"#191970\"");
            t.append(fontSizeModifier);
            t.append("> [");
            t.append(e.getUnit());
            t.append("]</font>");
        }

        return t.append("</th>").toString();
    }

}
