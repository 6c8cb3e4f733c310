package org.melnolin.utilities;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static number formatting helpers. The DecimalFormat instances are built lazily by initFormats.
 * They are rebuilt whenever LocaleUtil's local-settings flag differs from the one they were built
 * with.
 */
public class NumUtil
{
    private static final int MAX_DECIMAL = 20;
    private static final String DEFAULT_HEX_FORMAT = "0x%X";
    /**
     * Index i gives i fraction digits. df_zeros[2] is "#0.00" and always prints two, while
     * df_hashes[2] is "#0.##" and prints up to two. Index 0 is "#0" in both tables.
     */
    private static DecimalFormat df_zeros[] = new DecimalFormat[MAX_DECIMAL];
    private static DecimalFormat df_hashes[] = new DecimalFormat[MAX_DECIMAL];
    private static DecimalFormat df_prec1;
    private static DecimalFormat df_prec2;
    private static DecimalFormat df_sci;
    private static DecimalFormat df;
    private static Locale locale;
    /**
     * Selects the rounding rule used in getDecimals.
     */
    private static boolean preciseDecimals = true;
    /**
     * Maps a byte count to a zero-padded hex pattern. Filled by initFormats.
     */
    private static HashMap<Integer, String> hexFormats = new HashMap<Integer, String>();

    private static boolean initialized = false;
    private static boolean useLocale = true;

    private NumUtil()
    {
    }

    public static void setPreciseDecimals(boolean preciseDecimals)
    {
        NumUtil.preciseDecimals = preciseDecimals;
    }

    /**
     * Accepts an optional lowercase "0x" prefix, an optional leading '-', hex digits, and any
     * number of '.' after the first character. Empty input, "0x" alone and a lone "-" give false.
     * Null throws.
     */
    public static boolean isNumeric(String str)
    {
        if (str.startsWith("0x"))
            str = str.substring(2);

        if (str.length() == 0)
            return false;

        // '.' is not accepted as the first character.
        if (str.charAt(0) != '-' && Character.digit(str.charAt(0), 16) == -1)
            return false;

        if (str.length() == 1 && str.charAt(0) == '-')
            return false;

        for (int i = 1; i < str.length(); i++) {
            if (Character.digit(str.charAt(i), 16) == -1 && str.charAt(i) != '.') {
                return false;
            }
        }

        return true;
    }

    /**
     * Parses up to four hex digits. Values from 0x8000 to 0xFFFF wrap to negative shorts, so
     * "FFFF" gives -1. Empty input throws NumberFormatException from parseInt.
     */
    public static short parseShortID(String id)
    {
        if (id.length() > 4)
            throw new NumberFormatException("Invalid input size: " + id.length() + " : " + id);

        return Integer.valueOf(Integer.parseInt(id, 16)).shortValue();
    }

    /**
     * Format USB ID to standard string format
     *
     * @param vid
     * @param pid
     * @return combines vid and pid to "0000:0000"
     */
    public static String formatUSBID(short vid, short pid)
    {
        // %X prints a negative short as its 16-bit unsigned value, so -1 becomes "FFFF".
        return String.format("%04X:%04X", vid, pid);
    }

    public static String formatUSBID(short id)
    {
        return String.format("%04X", id);
    }

    /**
     * Parse timestamp value from a string
     *
     * @param value timestamp as a human readable String ("100ms", "0.5")
     * @param name  name of property
     * @return long timestamp in milliseconds
     */
    public static long parseTimestamp(String value, String name) throws IllegalArgumentException
    {
        // A trailing "ms" means milliseconds; anything else is read as seconds. A comma is taken
        // as the decimal separator, so "0,5" gives 500 and "100ms" gives 100.
        int multi;
        if (value.contains(",")) {
            value = value.replace(',', '.');
        }

        double dtimeout;

        try {
            if (value.endsWith("ms")) {
                multi = 1;
                value = value.substring(0, value.length() - 2);
            }
            else
                multi = 1000;

            dtimeout = Double.parseDouble(value);
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unable to process parameter '" + name + "', '" + value + "' is not a valid timestamp value.");
        }
        // The cast truncates toward zero, so "1.5ms" gives 1.
        return (long) (dtimeout * multi);
    }

    /**
     * Round to nearest step value
     *
     * @param x
     * @param step
     * @return
     */
    public static double roundNum(double x, double step)
    {
        // Example: x = 7.3 and step = 0.5 give round(14.6) = 15, times 0.5 = 7.5.
        double ret = Math.round(x / step) * step;
        // Also true for -0.0, so a negative result that rounds to zero comes back as +0.0 and does
        // not format as "-0".
        if (ret == 0d)
            return 0d;
        return ret;
    }

    /**
     * Calculates the max precision within a value range of 1.
     *
     * @param x      - value to calculate precision for
     * @param capped - precision is capped to 0.05
     * @return precision, at most 0.05 if capped
     */
    public static double getPrecision(double x, boolean capped)
    {
        // Equals 2x / (x² - 0.25). x = 10 gives about 0.2 and x = 100 about 0.02. x = 0 gives 0,
        // and x = ±0.5 gives infinity.
        Double ret = Math.abs(1.0 / (x + 0.5) + 1.0 / (x - 0.5));
        if (capped) {
            // Written as !(> 0.05) so that NaN is passed through rather than capped.
            return (!(ret.doubleValue() > 0.05) ? ret.doubleValue() : 0.05d);
        }
        return ret;
    }

    /**
     * Round a double value to given precision
     *
     * @param value
     * @param precision
     * @return Double with rounded decimals according to precision
     */
    public static Double getRoundedDecimal(Double value, Double precision)
    {
        return Round(value, getDecimals(precision));
    }

    /**
     * Round a long value to given precision
     *
     * @param value
     * @param precision
     * @return rounded Long value
     */
    public static Long getRoundedLong(Long value, Double precision)
    {
        // For precision above 1, getDecimals returns 0, so Round only passes the value through a
        // double with no scaling.
        if(precision <= 1)
            return value;

        return Long.valueOf(((long) (Round(value.longValue(), getDecimals(precision)))));
    }

    /**
     * Round an integer value to given precision
     * @param value
     * @param precision
     * @return rounded Integer value
     */
    public static Integer getRoundedInteger(Integer value, Double precision)
    {
        if(precision <= 1)
            return value;

        return Integer.valueOf(((int) (Round(value.intValue(), getDecimals(precision)))));
    }

    /**
     * Round the precision (if any) of a serializable
     *
     * @param value     - values to be rounded
     * @param precision - precision calculated or assumed
     * @return rounded Serializable value
     */
    public static Serializable getRoundedValue(Serializable value, Double precision)
    {
        // Only Double, Long and Integer are rounded. Any other type, such as Float or String, is
        // returned unchanged.
        if (value == null)
            return null;

        if (value instanceof Double)
            return getRoundedDecimal((Double) value, precision);
        if (value instanceof Long)
            return getRoundedLong((Long)value, precision);
        if (value instanceof Integer)
            return getRoundedInteger((Integer)value, precision);

        return value;
    }

    /**
     * Format a serializable with given precision.
     *
     * @param value     - value to be formatted
     * @param precision - precision is used to calculate decimals
     * @param hexBytes  - number of bytes representation (1, 2, 4 or 8) of data when value is parsable.
     * @return formatted string (used for displaying value)
     */
    public static String getFormattedValue(Object value, Double precision, int hexBytes)
    {
        return getScienceFormattedValue(value, precision, hexBytes);
    }


    /**
     * Hex output applies only to String values when hexBytes > 0. "ff" with hexBytes 2 gives
     * "0x00FF", and "10" is read as hex 0x10. Strings that are not hex fall through and are
     * returned as they are.
     */
    public static String getScienceFormattedValue(Object value, Double precision, int hexBytes)
    {
        if (!initialized || useLocale != LocaleUtil.isUsingLocalSettings())
            initFormats();

        if (value == null)
            return null;

        if (hexBytes > 0 && value instanceof String) {
            try {
                // The unsigned parse accepts up to 16 hex digits, covering the full 8-byte range.
                long l = Long.parseUnsignedLong(value.toString(), 16);
                return String.format(getHexFormat(hexBytes), l);
            }
            catch (Exception|Error e) {
                // Exception passed, value was not hex
            }
        }

        Double tmpDouble;
        // precision is unboxed here and below, so it must not be null.
        int decimals = getDecimals(precision);
        if (value instanceof Double) {
            tmpDouble = Round((Double) value, decimals);
            // Checked on the original value because Round turns NaN into 0.
            if (Double.isNaN(((Double) value).doubleValue()))
                return "---";
        }
        else if (value instanceof Long) {
            tmpDouble = Round(((long) (Long) value), decimals);
        }
        else if (value instanceof Integer) {
            tmpDouble = Round(((int) (Integer) value), decimals);
        }
        else {
            return value.toString();
        }

        // With precision 1 or more the value was rounded to 0 decimals, so 12.7 prints as "13",
        // without locale formatting.
        if (precision >= 1) // precision of 1 or more needs no decimals
            return Long.valueOf(tmpDouble.longValue()).toString();

        return formatNumberScience(tmpDouble, decimals, true);
    }

    /**
     * This method is ONLY used to format the precision strings, it rounds the number to significant decimals
     * and pads it with zeros depending on decimals
     *
     * @return formatted string (used to display precision)
     */
    public synchronized static String getFormattedPrecision(Double prec)
    {
        // Whole numbers print as plain longs, so 5.0 gives "5". Values above 1 get up to two
        // decimals. Below 1, decs counts multiplications by ten until the fraction reaches 10:
        // 0.25 gives 2 and "0.25", and 0.05 gives 3 and "0.05". Around 0.000001, decs exceeds 6
        // and "0.#E0" is used.
        if (prec == null)
            return "";
        if (Double.isNaN(prec))
            return "NaN";

        // normal case
        if ((prec.doubleValue() - prec.longValue()) == 0d)
            return new Long(prec.longValue()).toString();

        // Builds the formats only if none exist. A later locale change is picked up by the next
        // formatNumber or getScienceFormattedValue call.
        if (!initialized)
            initFormats();

        long intNbr = prec.longValue();
        double fracNbr = prec - intNbr;

        if (prec.doubleValue() > 1)
            return df_prec1.format(prec.doubleValue());

        int decs = 0;
        while (!(fracNbr >= 10)) {
            fracNbr *= 10;
            decs++;
        }

        if (decs > 6)
            return df_prec2.format(prec.doubleValue());

        return formatNumber(prec.doubleValue(), decs, false);
    }

    /**
     * Format a number with given decimals into a decimal format string (for display only)
     *
     * @param value       - value to format
     * @param decimals    - max decimal count for number (trailing zeros are also padded)
     * @param forceZeroes - if the padding should be force
     * @return formatted string (used to display value)
     */
    public synchronized static String formatNumber(double value, int decimals, boolean forceZeroes)
    {
        if (!initialized || useLocale != LocaleUtil.isUsingLocalSettings())
            initFormats();

        // The tables hold indices 0 to 19, so larger counts are capped. decimals must not be
        // negative.
        if (decimals >= MAX_DECIMAL)
            decimals = MAX_DECIMAL - 1;

        if (forceZeroes)
            return df_zeros[decimals].format(value);
        else
            return df_hashes[decimals].format(value);
    }

    /**
     * Format a number using Science standard format if number is large (>= 100.000)
     * or its fraction is very small
     *
     * @param value       - value to format
     * @param decimals    - max decimal count for number (trailing zeros are also padded)
     * @param forceZeroes - if the padding should be force
     * @return formatted string (used to display value)
     */
    public synchronized static String formatNumberScience(Double value, int decimals, boolean forceZeroes)
    {
        // Expects initFormats to have run already; this method does not build the formats itself.
        if (decimals >= MAX_DECIMAL)
            decimals = MAX_DECIMAL - 1;

        long intNbr = value.longValue();
        double fracNbr = Math.abs(value.doubleValue() - intNbr);

        int dec = 0;
        //large number, use science format
        if (Math.abs(value.doubleValue()) >= 100000) {
            return df_sci.format(value);
        }
        if (fracNbr != 0d) {
            double tmpFrac = fracNbr;
            // Counts multiplications by ten until the fraction reaches 10. A fraction of 0.5 gives
            // 2 and 0.001 gives 4; anything below 0.001 gives more than 4. The NaN and infinity
            // checks end the loop on non-finite input.
            while (!Double.isNaN(tmpFrac) && !Double.isInfinite(tmpFrac) && tmpFrac < 10 && tmpFrac != 0) {
                tmpFrac *= 10;
                dec++;
            }
        }
        if (dec > 4) {
            // tiny fraction, use science format unless it has no exponent
            String sci = df_sci.format(value);
            // A value between 1 and 1000 formats with exponent E0, such as 12.0004 giving
            // "12.0004E0", and plain formatting is used instead. 0.0004 gives "400E-6".
            if (!sci.endsWith("E0"))
                return sci;
        }
        if (forceZeroes)
            return df_zeros[decimals].format(value);
        else
            return df_hashes[decimals].format(value);
    }

    /**
     * Math.round rounds halves up. Round(3.14159, 2) gives 3.14 and Round(-2.5, 0) gives -2.0. NaN
     * becomes 0.
     */
    public static double Round(double value, int decimals)
    {
        double ps = Math.pow(10, decimals);
        return (double) Math.round(value * ps) / ps;
    }

    /**
     * Get the number of decimals to round off to when using precision<br>
     * Uses round of log10 value to get the number of decimals most fitting.
     *
     * @param precision
     * @return number of decimals to round to.
     */
    public static int getDecimals(double precision)
    {
        // In precise mode d = -floor(log10(p) + 0.0001), the position of the first significant
        // digit: 0.05 and 0.01 give 2, and 0.0099 gives 3. Otherwise log10 is rounded to the
        // nearest integer: 0.05 gives 1 and 0.03 gives 2. A precision of 1 or more, zero,
        // infinite, NaN or negative gives 0.
        int d = 0;
        if (precision == 0.0 || Double.isInfinite(precision) || Double.isNaN(precision)) {
            return d;
        }
        if (preciseDecimals) {
            if (precision < 1)
                d = (int) (Math.round(Math.log10(precision) - 0.4999) * -1);
        }
        else if (precision < 1) {
            d = (int) (Math.round(Math.log10(precision)) * -1);
        }
        return d;
    }

    /**
     * Checks if tstamp2 is later than the start of the day of tstamp1
     *
     * @param tstamp1
     * @param tstamp2
     * @return true if tstamp2 is after the start of the day of tstamp1, otherwise false.
     */
    public static boolean isSameDay(long tstamp1, long tstamp2)
    {
        // Uses the default time zone. Also true for any later day, and false when tstamp2 is at or
        // before the start of tstamp1's day.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(tstamp2);
        Date test = c.getTime();

        c.setTimeInMillis(tstamp1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date last = c.getTime();

        return (test.compareTo(last) > 0);
    }

    /**
     * Byte counts other than 1, 2, 4 and 8 use the unpadded "0x%X".
     */
    private static String getHexFormat(int numBytes)
    {
        if (hexFormats.containsKey(numBytes)) {
            return hexFormats.get(numBytes);
        }
        return DEFAULT_HEX_FORMAT;
    }

    /**
     * The condition is checked again under the lock because callers test it unsynchronized.
     * initialized is set last.
     */
    private static synchronized void initFormats()
    {
        if (!initialized || useLocale != LocaleUtil.isUsingLocalSettings()) {
            useLocale = LocaleUtil.isUsingLocalSettings();
            // use system locale or EN (US)
            locale = useLocale ? LocaleUtil.getLocalSystemLocale() : Locale.US;
            // Patterns without a grouping separator turn grouping off, so large numbers print
            // without thousands separators.
            df_prec1 = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            df_prec1.applyPattern("#0.##");
            df_prec2 = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            df_prec2.applyPattern("0.#E0");
            df_sci = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            df_sci.applyPattern("##0.#####E0");
            StringBuilder sb = new StringBuilder(22);
            sb.append("#0");
            StringBuilder sbh = new StringBuilder(22);
            sbh.append("#0");

            // Builds "#0", then "#0.0" and "#0.#", then "#0.00" and "#0.##", and so on up to 19
            // fraction digits.
            for (int i = 0; i < MAX_DECIMAL; i++) {
                df_zeros[i] = (DecimalFormat) NumberFormat.getNumberInstance(locale);
                df_hashes[i] = (DecimalFormat) NumberFormat.getNumberInstance(locale);
                if (i == 0) {
                    df_hashes[i].applyPattern(sbh.toString());
                    df_zeros[i].applyPattern(sb.toString());
                    sb.append(".");
                    sbh.append(".");
                }
                else {
                    sb.append('0');
                    sbh.append('#');
                    df_hashes[i].applyPattern(sbh.toString());
                    df_zeros[i].applyPattern(sb.toString());
                }
            }
            hexFormats.put(1, "0x%02X");
            hexFormats.put(2, "0x%04X");
            hexFormats.put(4, "0x%08X");
            hexFormats.put(8, "0x%016X");
            initialized = true;
        }
    }

}
