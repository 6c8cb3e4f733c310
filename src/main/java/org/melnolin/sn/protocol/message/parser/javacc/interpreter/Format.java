package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.OutputStream;
import java.util.List;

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

/**
 * Defines the operations for printing (nicely) formatted text of parsed snp text structures.
 * Formatting has to do with placing markers (HTML tags or other...) around the displayed text.
 * Usually the format is applied on the parsed text structures (Node arguments).
 */
public interface Format {

    /**
     * Switches between normal output and stream output; HTMLDarkFormat enlarges fonts in stream
     * mode.
     */
    public void setStreamMode(boolean stream);

    /**
     * Writes the text placed before a message, such as an HTML header.
     */
    public void prepend(OutputStream htmlOut, String msgName, int line);

    /**
     * Writes the text placed after a message; it closes what prepend opened.
     */
    public void append(OutputStream htmlOut, String msgName, int line);

    public String format(TRGeneralExpression node, String str);

    public String format(TRDeclaration node, String str);

    public String format(TRDescription node, String str);

    public String format(TRDevice node, String str);

    public String format(TRHyperLink node, String str);

    public String format(TRTextPart node, String str);

    public String format(TRTextEntry node, String str);

    public String format(TRTextFormat node, String str, int key, int errorCode);

    public String format(TRTextSegment node, String str);

    public String format(TRUnit node, String str);

    /**
     * HTMLDarkFormat reads the fourth string as the entry name and the third as trailing unit
     * text. It treats the boolean as a local flag and the last string as a data type, whatever the
     * parameter names here.
     */
    public String format(TRAssignment node, String str, String str1, String str2, String str3,
            boolean reverse, String sign);

    public String formatTable(List<TableEntry> entries, boolean isLarge);

}
