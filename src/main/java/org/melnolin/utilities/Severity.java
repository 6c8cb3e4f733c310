/*
 * Defines thirteen severity levels, with a text form for each and a case-insensitive lookup from
 * text back to a level. toString and toSeverity mirror each other for every level except INVALID,
 * which prints as a single space and is returned for unrecognised text.
 */
package org.melnolin.utilities;

public enum Severity
{
    /**
     * The trailing numbers match each constant's ordinal, so inserting or reordering constants
     * shifts those values.
     */
    INFO,       //0
    PROGRESS,   //1
    WARNING,    //2
    ALARM,      //3
    ERROR,      //4
    FATAL,      //5
    DEBUG,      //6
    TRACE,      //7
    FLOW,       //8
    INVALID,    //9
    API,        //10
    SYSLOG,     //11
    CRITICAL;   //12


    public String toString()
    {
        switch (this) {
            case INFO:
                return "INFO";
            case PROGRESS:
                return "PROGRESS";
            case WARNING:
                return "WARNING";
            case ALARM:
                return "ALARM";
            case ERROR:
                return "ERROR";
            case FATAL:
                return "FATAL";
            case DEBUG:
                return "DEBUG";
            case TRACE:
                return "TRACE";
            case FLOW:
                return "FLOW";
            case API:
                return "API";
            case SYSLOG:
                return "SYSLOG";
            case CRITICAL:
                return "CRITICAL";
            // Only INVALID reaches this branch.
            default:
                return " ";
        }
    }

    /**
     * Matching ignores case, so "warning" gives WARNING; a null str throws NullPointerException on
     * the first comparison.
     */
    public static Severity toSeverity(String str)
    {
        if (str.equalsIgnoreCase("INFO"))
            return INFO;
        if (str.equalsIgnoreCase("PROGRESS"))
            return PROGRESS;
        if (str.equalsIgnoreCase("WARNING"))
            return WARNING;
        if (str.equalsIgnoreCase("ALARM"))
            return ALARM;
        if (str.equalsIgnoreCase("ERROR"))
            return ERROR;
        if (str.equalsIgnoreCase("FATAL"))
            return FATAL;
        if (str.equalsIgnoreCase("DEBUG"))
            return DEBUG;
        if (str.equalsIgnoreCase("TRACE"))
            return TRACE;
        if (str.equalsIgnoreCase("FLOW"))
            return FLOW;
        if (str.equalsIgnoreCase("API"))
            return API;
        if (str.equalsIgnoreCase("SYSLOG"))
            return SYSLOG;
        if (str.equalsIgnoreCase("CRITICAL"))
            return CRITICAL;

        // Any other text, including "INVALID" itself, ends here rather than throwing.
        return INVALID;
    }
}
