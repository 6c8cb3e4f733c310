package org.melnolin.utilities;

import java.io.Serializable;

import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.message.Variable;

/**
 * Methods for converting (Celsius/Fahrenheit) for temperature<br>
 */
public class UnitUtil
{
    public static final String FAHRENHEIT_DISPLAY_KEY = "display_temperature_fahrenheit";
    public static final String CONVERT_UNIT_KEY = "convertUnit";
    /**
     * Conversion happens only when both this flag and fahrenheit are set.
     */
    private static boolean enableConversion = true;
    private static boolean fahrenheit = false;

    private static final String CELSIUS_PLAIN = "oC";
    private static final String CELSIUS_FORMATTED = "\u00B0C";
    private static final String FAHRENHEIT_PLAIN = "oF";
    private static final String FAHRENHEIT_FORMATTED = "\u00B0F";

    /**
     * @param enableConversion {@code true} to enable unit conversion, otherwise disabled
     */
    public static void setEnableConversion(boolean enableConversion)
    {
        UnitUtil.enableConversion = enableConversion;
    }

    /**
     * @return {@code true} if unit conversion is enabled, otherwise disabled
     */
    public static boolean isConversionEnabled()
    {
        return enableConversion;
    }

    /**
     * Enable display of Fahrenheit temperature units.
     * <p/>
     * If set to {@code false} Celsius units are displayed
     *
     * @param fahrenheit set to true to display Fahrenheit temperature
     */
    public static void setFahrenheitDisplay(boolean fahrenheit)
    {
        UnitUtil.fahrenheit = fahrenheit;
    }

    /**
     * Is set to display temperature in fahrenheit
     *
     * @return {@code true} if display Fahrenheit, otherwise Celsius
     */
    public static boolean isFahrenheitDisplay()
    {
        return UnitUtil.fahrenheit;
    }

    /**
     * Process value and convert to Fahrenheit if displaying a Celsius temperature in Fahrenheit
     *
     * @param value raw value
     * @param unit  unit of the value
     * @return converted temperature or raw value, depending on settings
     * @throws SNException if a temperature value is not a number
     */
    public static Serializable processValue(Serializable value, String unit) throws SNException
    {
        // Converts only when conversion and Fahrenheit display are both on and the unit is "oC" or
        // "°C". All other units pass through.
        if (enableConversion && isTemperatureModifier(unit)) {
            return convertTemperatureValue(value, unit);
        }

        return value;
    }

    /**
     * Process unit to match the value converted in processValue
     *
     * For temperature, conversion is from "oC" or "°C" to "°F".
     *
     * @param value raw value
     * @param unit
     * @return new unit
     */
    public static String processUnit(Serializable value, String unit)
    {

        // The value is not used. The unit changes under the same conditions as in processValue, so
        // a converted value and its unit stay consistent.
        if (enableConversion && isTemperatureModifier(unit)) {
            return convertTemperatureUnit(unit);
        }

        return unit;
    }

    public static Variable processVariable(Variable variable)
    {
        String unit = variable.getUnit();
        Serializable value = variable.getValue();
        if (enableConversion && isTemperatureModifier(unit)) {
            try {
                // The value is converted before the unit is changed, so if conversion throws, the
                // variable keeps both its original value and unit. The existing timestamp is
                // passed back, so only the value changes.
                Serializable newVal = convertTemperatureValue(value, unit);
                variable.setValue(newVal, variable.getTimestamp());
                variable.setUnit(convertTemperatureUnit(unit));
            }
            catch (SNException e) {
                // value is not numeric, variable is left unchanged
            }
        }

        return variable;
    }

    /**
     * Format unit, mainly for temperature to use correct symbol.
     *
     * @param unit
     * @return Special characters for some units
     */
    public static String formatUnit(String unit)
    {
        if (unit != null) {
            // Only "oC" is mapped. "oF" and other units are returned as given.
            if (unit.equals(CELSIUS_PLAIN))
                return CELSIUS_FORMATTED;
        }

        return unit;
    }

    /**
     * Detects if unit is a Celsius temperature to be displayed in Fahrenheit
     *
     * @param unit
     * @return
     */
    private static boolean isTemperatureModifier(String unit)
    {
        return (unit != null) && (fahrenheit && (unit.equals(CELSIUS_FORMATTED) || unit.equals(CELSIUS_PLAIN)));
    }

    /**
     * Replace "oC" or "°C" with "°F" when displaying Fahrenheit.
     *
     * @param unit
     * @return new formatted (unicode: \u00b0) unit
     */
    private static String convertTemperatureUnit(String unit)
    {
        if (unit != null) {
            if (fahrenheit && (unit.equals(CELSIUS_FORMATTED) || unit.equals(CELSIUS_PLAIN)))
                return FAHRENHEIT_FORMATTED;
        }

        return unit;
    }

    /**
     * Convert Celsius into Fahrenheit
     *
     * @param value raw temperature value
     * @param unit
     * @return converted Fahrenheit value for any Number, otherwise the value as is
     * @throws SNException if value not a number, e.g. string
     */
    private static Serializable convertTemperatureValue(Serializable value, String unit) throws SNException
    {
        if (unit != null) {
            double val = getNumeric(value);
            if (fahrenheit && (unit.equals(CELSIUS_FORMATTED) || unit.equals(CELSIUS_PLAIN))) {
                // 25 °C gives 77 °F and 100 °C gives 212 °F. The result is always a Double, even
                // for Integer input.
                val = (val * 1.8) + 32.0;
                return val;
            }
        }
        return value;
    }


    private static double getNumeric(Serializable numValue) throws SNException
    {
        // Any Number subtype is accepted, including Integer and Long.
        if (numValue instanceof Number)
            return ((Number) numValue).doubleValue();

        throw new SNException("Invalid fpormat, not a number: " + numValue.getClass());
    }
}
