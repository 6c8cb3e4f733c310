package org.melnolin.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil
{

    /**
     * Checks if input is a number of the form x-n or x-n-c, or plain digits (up to 32)<br>
     * x - 1 to 3 digits, n - 1 to 6 digits (left padded to 6 digits), c - 1 to 2 digits (left padded to 2 digits, "00" if missing)<br>
     *
     * @param input
     * @return correctly formated String (x n[6] c[2]), the plain digits, or null if invalid
     */
    public static String checkInputNumber(String input)
    {
        // "12-345-6" gives "1200034506" and "12-345" gives "1200034500". "0042" is returned
        // unchanged. Null input throws.
        Pattern p = Pattern.compile("([0-9]{1,3}-[0-9]{1,6}(-[0-9]{1,2})?)|([0-9]{1,32})");
        Matcher m = p.matcher(input);

        // Requiring the match to equal the whole input rejects partial matches such as "a12" or
        // "1234-5".
        if (m.find() && m.group().equals(input)) {
            String[] list = m.group().split("-");

            StringBuffer sb = new StringBuffer(list[0]);
            // parseInt drops leading zeros before padding, so "007" becomes "000007".
            if (list.length > 1)
                sb.append(String.format("%06d", Integer.parseInt(list[1])));

            if (list.length > 2)
                sb.append(String.format("%02d", Integer.parseInt(list[2])));
            else if (list.length == 2)
                sb.append("00");


            return sb.toString();
        }
        return null;
    }    //End method checkInputNumber

    /**
     * Method Name: unEscapeString
     * Description: Replaces newline, carriage return and tab characters with their escape sequences
     *
     * @param input
     * @return
     */
    public static String unEscapeString(String input)
    {

        // Only newline, carriage return and tab are replaced; backslashes are left as they are.
        // Text already containing a backslash followed by n therefore does not come back unchanged
        // through escapeString.
        StringBuilder output = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            switch (input.charAt(i)) {
                case '\n':
                    output.append("\\n");
                    break;
                case '\r':
                    output.append("\\r");
                    break;
                // The case label is a literal tab character.
                case '	':
                    output.append("\\t");
                    break;
                default:
                    output.append(input.charAt(i));
            }
        }

        return output.toString();
    }    //End method unEscapeString

    /**
     * Method Name: escapeString
     * Description: Replaces the escape sequences \n, \r and \t with the characters they stand for
     *
     * @param input
     * @return
     */
    public static String escapeString(String input)
    {

        // Each replace works on the previous result. The last one inserts a literal tab.
        String output = input.replace("\\n", "\n");
        output = output.replace("\\r", "\r");
        output = output.replace("\\t", "	");
        return output;
    }    //End method escapeString

}
