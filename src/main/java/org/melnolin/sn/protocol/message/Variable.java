package org.melnolin.sn.protocol.message;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.melnolin.utilities.LocaleUtil;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.UnitUtil;

/**
 * The Class Variable implements the basic datatype which is returned by the SN
 * data objects.
 *
 * A Variable object knows about the value, the type (parameter, structure or
 * text), the access, the manufacturer unit and the time stamp.
 */
public class Variable implements Serializable {

	/**
	 * Changing this stops instances serialized under the current value from being read back.
	 */
	private static final long		serialVersionUID		= 8538700774083876865L;

	public static final int HEX_DISABLED = 0;



	/**
	 * Different type definitions for a variable.
	 */
	public enum Type {
		PARAMETER,
		STRUCTURE,
		TEXT
	}

	public enum Access {
		READ_WRITE,
		READ_ONLY,
		WRITE_ONLY
	}

	private Serializable	value;
	private String			unit;
	private Type			type;

	private final String			name;

	/** Precision of the value. */
	private double					precision;

	private Access							access;

	/** custom precision that overrides the precision when rounding */
	private double 							accuracy = Double.NaN;

	private boolean							hidden;

	/** The possible values of the variable */
	private String							listValues[];
	private String							argValues[];

	/** index of the actual value in the listValues array */
	private Number							listIndex;

	/** the standard deviation of the value. */
	private double							deviation;

	/** Timestamp for the value. */
	private long							timestamp;

	private MessageStatus			status;

	/**
	 * flag for a soft value, can be changed after the object creation.
	 */
	private boolean soft;

	private int hex = HEX_DISABLED;

	private boolean nanPossible = false;

	private boolean streamSection = false;

	/** if set, a single list value is shown next to the value */
	private boolean	masked = false;

	/** variable references a vector that holds more values */
	private boolean vector = false;

	/**
	 * Create a variable object setting the status as MessageStatus
	 *
	 * @param rawName The name of the variable
	 * @param value The value of the variable
	 * @param unit The unit of the variable
	 * @param timestamp The timestamp of the variable value
	 * @param messageStatus The MessageStatus of the variable
	 * @param type The type of the variable (Parameter, Structure or Text)
	 * @param acc The access of the variable (read/write)
	 */
	public Variable(@Nonnull String rawName, @Nullable Serializable value, @Nullable String unit, final long timestamp, @Nonnull MessageStatus messageStatus, @Nonnull Type type, final @Nonnull Access acc) {
		// Only one leading dot is dropped: ".a.b" becomes "a.b", "..a" becomes ".a".
		name = rawName.startsWith(".") ? rawName.substring(1) : rawName;
		this.setValue(value, timestamp);
		// The stored unit is the form returned by UnitUtil.formatUnit, not the raw argument.
		this.setUnit(unit);
		this.timestamp = timestamp;
		this.status = messageStatus;
		this.type = type;
		this.access = acc;
	}

	/**
	 * Access defaults to READ_WRITE.
	 */
	public Variable(java.lang.String rawName, java.io.Serializable value, java.lang.String unit, final long timestamp, MessageStatus messageStatus, Type type) {
		this(rawName, value, unit, timestamp, messageStatus, type, Access.READ_WRITE);
	}

	/**
	 * Instantiates a new variable. Use the MessageStatus.NORMAL as status.
	 *
	 * @param rawName the name of the variable
	 * @param value the actual value of the variable
	 * @param unit the manufacturer unit of the variable
	 * @param timestamp the timestamp of the variable value
	 * @param type The type of the variable (Parameter, Structure or Text)
	 */
	public Variable (java.lang.String rawName, java.io.Serializable value, java.lang.String unit, final long timestamp, Type type) {
		this(rawName, value, unit, timestamp, MessageStatus.NORMAL, type);
	}

	/**
	 * Instantiates a new variable. Use the current System.currentTimeMillis() as timestamp and the MessageStatus.NORMAL as status.
	 *
	 * @param rawName the name of the variable
	 * @param value the actual value of the variable
	 * @param unit the manufacturer unit of the variable
	 * @param type The type of the variable (Parameter, Structure or Text)
	 */
	public Variable (java.lang.String rawName, java.io.Serializable value, java.lang.String unit, Type type) {
		// The timestamp is the construction time.
		this(rawName, value, unit, System.currentTimeMillis(), type);
	}

	/**
	 * internal replace for '.' and '_' to spaces ' ' in character strings.
	 *
	 * @param what the string which should be formated
	 * @return the string with replaced characters
	 */
	private static String replaceDotUnderscore (@Nullable String what) {
		String s;
		if (what != null) {
			s = what.replace('.', ' ').replace('_', ' ');
		} else {
			s = null;
		}
		return s;
	}

	public static boolean isNaNValue(String s) {
		// Case-sensitive: "nan" does not match; null throws NullPointerException.
		return s.equals("NaN") || s.equals("---");
	}



	public void setMasked(boolean masked) {
		this.masked = masked;
	}

	public boolean isMasked() {
		return this.masked;
	}

	/**
	 * Variable references a vector that represents a field of values.
	 *
	 * @param isVector is variable a vector
	 */
	public void setVector(boolean isVector) {
		this.vector = isVector;
	}

	/**
	 * Variable references a vector that represents a field of values.
	 *
	 * @return is variable a vector
	 */
	public boolean isVector() {
		return this.vector;
	}

	/**
	 * compares two string values with each other, numerically within a tolerance if possible.
	 *
	 * @param s1 value 1
	 * @param s2 value 2
	 * @param tolerance the allowed range
	 * @return true if the values are equal otherwise false
	 */
	public static boolean compareValues (@Nonnull String s1, @Nonnull String s2,
			double tolerance) {
		Objects.requireNonNull(s1);
		Objects.requireNonNull(s2);

		// A single leading transit marker is ignored on each side, so "~5" equals "5".
		if (s1.startsWith("~")) {
			s1 = s1.substring(1);
		}
		if (s2.startsWith("~")) {
			s2 = s2.substring(1);
		}

		if (s1.equalsIgnoreCase(s2))
		{
			return true;
		}

		// NaN and "---" count as the same missing value, in any pairing.
		if(isNaNValue(s1) && isNaNValue(s2)) {
			return true;
		}

		// Decimals are compared only when both strings start with a digit or '-', and a difference
		// equal to the tolerance still matches: "1.04" against "1.00" with tolerance 0.05 differs
		// by 0.04, so true. Empty strings, parse errors and a NaN or infinite tolerance
		// (BigDecimal.valueOf throws) all end in the catch and fall through to the radix check.
		try {
			if (Character.isDigit(s1.charAt(0)) || s1.charAt(0) == '-') {
				if (Character.isDigit(s2.charAt(0)) || s2.charAt(0) == '-') {
					BigDecimal bd1 = LocaleUtil.parseBigDecimalWithLocaleAndRadix(s1);
					BigDecimal bd2 = LocaleUtil.parseBigDecimalWithLocaleAndRadix(s2);
					BigDecimal diff = bd1.subtract(bd2);
					if (diff.abs().compareTo(BigDecimal.valueOf(tolerance)) <= 0) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// do nothing if error occurs
		}

		// Covers hex against decimal: "0x1F" and "31" both parse to 31. Only a lowercase "0x"
		// prefix is read as hex, and anything Long cannot parse gives false.
		return Variable.compareWithRadix(s1, s2);
	}

	private static boolean compareWithRadix(@Nonnull String s1, @Nonnull String s2) {
		try {
			long v1 = Variable.parseRadixLong(s1);
			long v2 = Variable.parseRadixLong(s2);
			return v1 == v2;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static long parseRadixLong(String s) {
		long v;
		if (s.startsWith("0x")) {
			v = Long.parseLong(s.substring(2), 16);
		} else {
			v = Long.parseLong(s);
		}
		return v;
	}


	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName () {
		return this.name;
	}

	/**
	 * Gets the short name. Returns everything behind the last dot of the name.
	 *
	 * @return the short name
	 */
	public String getShortName () {
		// Example: "ch1.temp.max" gives "max"; a name with no dot is returned whole and a trailing
		// dot gives an empty string.
		int pos = this.name.lastIndexOf('.');
		String s;
		if (pos < 0) {
			s = this.name;
		} else {
			s = this.name.substring(pos+1,this.name.length());
		}
		return s;
	}

	/**
	 * Return the name formatted to represent the indices of the variable.
	 *
	 * @return the string
	 */
	public String getPrintName () {
		// Example: "temp.max_value" prints as "temp max value".
		return Variable.replaceDotUnderscore(this.name);
	}

	/**
	 * Gets the value rounded to precision.
	 *
	 * @return the value as serializable
	 */
	public synchronized Serializable getValue () {
		// Precision 0 means no rounding; the raw value is returned.
		if(this.precision != 0) {
			return NumUtil.getRoundedValue(this.value, this.precision);
		}
		else
			return this.value;
	}

	/**
	 * Gets the value rounded to accuracy
	 * returns the raw value if no accuracy is set
	 *
	 * @return this.value or roundedValue with accuracy
	 */
	public Serializable getAccuracyValue() {
		// use accuracy if set, otherwise fall back to precision
		if(this.accuracy != 0 && !Double.isNaN(this.accuracy))
			return NumUtil.getRoundedValue(this.value, this.accuracy);
		else if (this.precision !=0)
			return NumUtil.getRoundedValue(this.value, this.precision);
		else
			return this.value;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value as serializable
	 */
	public Serializable getRawValue () {
		return this.value;
	}

	/**
	 * Checks if is value is an number.
	 *
	 * @return true, if is numeric
	 */
	public boolean isNumeric () {
		return (this.value instanceof Number);
	}

	/**
	 * Is the value an integer type?.
	 *
	 * @return true, if is numeric integer
	 */
	public boolean isNumericInteger () {
		return (this.value instanceof Long || this.value instanceof Integer);
	}

	/**
	 * Gets the unit.
	 *
	 * @return the unit
	 */
	public String getUnit () {
		return this.unit;
	}

	/**
	 * Sets the unit.
	 *
	 * @param unit the new unit
	 */
	public void setUnit (String unit) {
		this.unit = UnitUtil.formatUnit(unit);
	}

	/**
	 * Gets the time of the value.
	 */
	public long getTimestamp () {
		return this.timestamp;
	}

	/**
	 * Sets the time of the value.
	 *
	 * @param timestamp the new timestamp
	 */
	public void setTimestamp (long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Gets the standard deviation of the value.
	 *
	 * @return the standard deviation of the value
	 */
	public double getStandardDeviation () {
		return this.deviation;
	}

	/**
	 * Sets the standard deviation of the value.
	 *
	 * @param deviation the new standard deviation
	 */
	public void setStandardDeviation (double deviation) {
		this.deviation = deviation;
	}

	/**
	 * @return the status
	 */
	public synchronized MessageStatus getStatus () {
		return this.status;
	}

	/**
	 * Check if NaN is a possible value.
	 *
	 * @return true if NaN is possible
	 */
	public boolean isNanPossible(){
		return nanPossible;
	}

	/**
	 * @param status the status to set
	 */
	public synchronized void setStatus(MessageStatus status) {
		// Null is ignored, so the status given at construction is never cleared.
		if (status != null) {
			this.status = status;
		}
	}

	/**
	 * Sets NaN as possible response value
	 * @param nanPossible yes or not to define
	 */
	public void setNaNPossible(boolean nanPossible) {
		this.nanPossible = nanPossible;
	}


	/**
	 * @return the type
	 */
	public Type getType() {
		return this.type;
	}

	/**
	 * @return the access
	 */
	public synchronized Access getAccess() {
		return this.access;
	}

	/**
	 * @param access the access to set
	 */
	public synchronized void setAccess(Access access) {
		// Null is ignored, so the access given at construction is never cleared.
		if (access != null) {
			this.access = access;
		}
	}

	/**
	 * @return the precision
	 */
	public synchronized double getPrecision() {
		// if the value is infinite or NaN we return 0 as precision
		return isValueInfinity(this.value) ? 0.0 : this.precision;
	}

	/**
	 * @param precision the precision to set
	 */
	public synchronized void setPrecision(Double precision) {
		// Stored as an absolute value, so precision is never negative; a null argument throws
		// NullPointerException on unboxing.
		this.precision = Math.abs(precision);
	}

	/**
	 * @return the accuracy
	 */
	public synchronized double getAccuracy() {
		return this.accuracy;
	}

	/**
	 * @param accuracy the accuracy to set
	 */
	public synchronized void setAccuracy(Double accuracy) {
		// The clamp against precision runs only here, so a later setPrecision does not raise an
		// accuracy already set; set precision first. Example: precision 0.1, then accuracy 0.01,
		// stores 0.1. An accuracy of 0 or NaN is kept as is and means none.
		this.accuracy = Math.abs(accuracy);
		// accuracy should not be smaller than precision, if it is we just change the accuracy to precision
		if( this.accuracy !=0 && !Double.isNaN(accuracy) && this.accuracy < this.precision)
			this.accuracy = this.precision;
	}

	/**
	 * @return the optionNames
	 */
	public String[] getListValues() {
		// Returns the stored array itself, not a copy; changes by the caller show here.
		return this.listValues;
	}

	/**
	 * @return the formatted optionNames
	 */
	public String[] getFormattedListValues() {
		return Variable.formatListValues(listValues);
	}

	/**
	 * @param optionNames the optionNames to set
	 */
	public void setListValues(String[] optionNames) {
		this.listValues = optionNames;
	}

	/**
	 * @return the argument values
	 */
	public String[] getArgValues() {
		return this.argValues;
	}

	/**
	 * @param values the argument values to set
	 */
	public void setArgValues(String[] values) {
		this.argValues = values;
	}

	/**
	 * @return the index
	 */
	public Number getListRawInx() {
		return this.listIndex;
	}

	/**
	 * @param index the index to set
	 */
	public void setListRawInx(Number index) {
		this.listIndex = index;
	}

	public synchronized void setValue (Serializable newvalue, long time) {
		this.value = newvalue;
		this.timestamp = time;
	}

	/**
	 * Gets the science formated value of the variable.
	 *
	 * @return the value of the variable formated to precision without modifiers
	 */
	public String getScienceFormattedValueString(){
		if (this.value == null) {
			return "";
		} else {
			return Variable.removeModifiers(NumUtil.getScienceFormattedValue(this.value, this.precision, this.getHexMode()));
		}
	}
	public String getFormattedValueString() {
		if (this.value == null) {
			return "";
		} else {
			return Variable.removeModifiers(NumUtil.getFormattedValue(this.value, this.precision, this.getHexMode()));
		}
	}

	/**
	 * Gets the value of the Variable formated to decimal
	 *
	 * @return String formatted to decimal.
	 */
	public String getFormattedValueDecimalString(){
		if (this.value == null) {
			return "";
		} else {
			// 0 is HEX_DISABLED, forcing decimal output whatever the hex mode.
			return Variable.removeModifiers(NumUtil.getFormattedValue(this.value, this.precision, 0));
		}
	}


	/**
	 * Gets the value of the Variable with its modifiers
	 *
	 * @return String formatted with modifier
	 */
	public String getFormattedValueStringWithModifier(){
		if (this.value == null) {
			return "";
		} else {
			return NumUtil.getFormattedValue(this.value, this.precision, this.getHexMode());
		}
	}

	/**
	 *  Adds the get value to variable if its masked, else it returns the normal formatted variable Strig
	 *
	 */
	public String getFormattedValueWithPush(){
		String ret = this.getFormattedValueString();

		// The pushed value is shown only when masked and the list holds exactly one entry.
		if(this.masked && this.listValues != null) {
			if(listValues.length==1){
				ret = Variable.formatWithPushValue(ret, listValues[0]);
			}
		}
		return ret;

	}

	/**
	 * get value is added to the variable, it is very simple, if get is the same as variable, it doesn't add the get otherwise it will
	 * show as value (get)
	 *
	 * @param variable the the formated value of the variable
	 * @param get the get value
	 * @return the formatted value of the variable with the get in side the ()
	 */
	public static String formatWithPushValue(String variable, String get) {
		String ret= variable;
		// Examples: ("5", "7") gives "5 (7)" and ("NaN", "7") gives "(7)"; a null or NaN get, or
		// one equal after stripping modifiers, leaves the value as is.
		if (get != null)
			if (!Variable.removeModifiersAndFormatCharacters(variable).equals(Variable.removeModifiersAndFormatCharacters(get))) {
				if(!isNaNValue(get)) {
					if (isNaNValue(variable)) {
						ret = String.format("(%s)", get);
					} else {
						ret = String.format("%s (%s)", variable, get);
					}
				}
		}
		return ret;
	}


	/**
	 * is StreamSection.
	 *
	 * @return is StreamSection
	 */
	public boolean isStreamSection() {
		return streamSection;
	}

	/**
	 * StreamSection.
	 *
	 * @param streamSection use StreamSection
	 */
	public void setStreamSection(boolean streamSection) {
		this.streamSection = streamSection;
	}

	/**
	 * Gets the default string representation of the object.
	 *
	 * @return the default string representation of the object
	 */
	public String getDebug(){
		return super.toString();
	}

	/**
	 * Gets the decimal or hex mode.
	 *
	 * @return the hexMode
	 */
	public int getHexMode() {
		return this.hex;
	}

	/**
	 * Sets the decimal or hex mode.
	 *
	 * @param hexMode the hexMode
	 */
	public void setHexMode(int hexMode) {
		this.hex = hexMode;
	}



	/**
	 * @return the hidden
	 */
	public boolean isHidden() {
		return this.hidden;
	}

	/**
	 * @param hidden the hidden to set
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Checks if the value is soft, either by flag or by a leading transit marker.
	 *
	 * @return true if the value is soft
	 */
	public boolean isSoftValue() {
		// The leading '~' survives getFormattedValueString because removeModifiers strips only
		// trailing markers. A null value formats to "" and so is soft only by the flag.
		return this.soft || getFormattedValueString().startsWith("~");
	}

	/**
	 * Sets if the value is soft or not
	 *
	 * @param isSoft is the value soft
	 */
	public void setSoftValue(boolean isSoft){
		this.soft = isSoft;
	}

	@Override
	public String toString() {
		// Returns the short name; getDebug gives the Object identity form.
		return this.getShortName();
	}

	public static String removeTransitMarker(String s) {
		return s.startsWith("~") ? s.substring(1) : s;
	}



	/**
	 * General method to strip all modifiers off a stock value.
	 *
	 * @param value All values where modifiers have to be removed
	 * @return cleaned stock value
	 */
	private static String removeModifiers(String value) {

		String formattedValue = value;
		int len = formattedValue.length();
		// Example: "12.5#!" gives "12.5", while "~12.5" keeps its leading '~'. Empty input is
		// returned unchanged.
		if (len > 0) {
			if (formattedValue.contains("#")) {
				formattedValue = formattedValue.replace("#", "");
			}
			// only trailing modifiers are removed, '#' is removed anywhere
			char lastChar = formattedValue.charAt(formattedValue.length() - 1);
			if (lastChar == '!' || lastChar == '~' || lastChar == '_') {
				formattedValue = formattedValue.substring(0, formattedValue.length() - 1);
			}
		}
		return formattedValue;
	}

	/**
	 * General method to strip all modifiers and format characters off a stock value.
	 *
	 * @param value All values where modifiers have to be removed
	 * @return cleaned stock value
	 */
	public static String removeModifiersAndFormatCharacters(String value) {

		String formattedValue = value;
		int len = formattedValue.length();
		if (len > 0) {
			if (formattedValue.contains("#")) {
				formattedValue = formattedValue.replace("#", "");
			}
			// Lets "1+-0.1" and "1±0.1" compare equal in formatWithPushValue.
			if (formattedValue.contains("+-")) {
				formattedValue = formattedValue.replace("+-", "\u00B1");
			}
			// only trailing modifiers are removed, '#' is removed anywhere
			char lastChar = formattedValue.charAt(formattedValue.length() - 1);
			if (lastChar == '!' || lastChar == '~' || lastChar == '_') {
				formattedValue = formattedValue.substring(0, formattedValue.length() - 1);
			}
		}
		return formattedValue;
	}

	/**
	 * General method to check for modifiers in a stock value.
	 *
	 * @param value All values where modifiers have to be checked
	 * @return does stock value contain modifiers
	 */
	public static boolean hasModifiers(String value) {

		int len = value.length();
		// Strings of one character or less never count as having modifiers, so a lone "~" or "#"
		// is a plain value.
		if (len > 1) {
			if (value.contains("#")) {
				return true;
			}
			// get last character of stock value
			char lastChar = value.charAt(value.length() - 1);

			if (lastChar == '!' || lastChar == '~' || lastChar == '_') {
				return true;
			}
		}

		return false;
	}

	public static boolean isBeep(String value) {
		// A '#' anywhere marks a beep, but only in strings longer than one character.
		int len = value.length();
		if (len > 1) {
			if (value.contains("#")) {
				return true;
			}
		}

		return false;
	}


	public static boolean equalsEnumValue(String v1, String v2) {
		// Example: "ON!" matches "ON".
		return v1.equals(v2) || Variable.removeModifiers(v1).equals(Variable.removeModifiers(v2));
	}

	/**
	 * streamline list values
	 * @param listValues to be formatted
	 * @return formatted values as String array
	 */
	private static String[] formatListValues(String[] listValues) {

		// Null in gives null out; otherwise one formatted entry per input entry, in the same
		// order.
		if (listValues == null) {
			return null;
		}

		String[] formattedValues = new String[listValues.length];

		for (int i = 0; i < listValues.length; i++) {
			String stockValue = listValues[i];
			formattedValues[i] = Variable.formatListValue(stockValue);
		}

		return formattedValues;
	}

	private static String formatListValue(String stockValue) {
		// '+-' becomes '±' before the modifier check; removeformatFromListValue turns it back.
		if(stockValue.contains("+-")){
			stockValue=stockValue.replace("+-", "\u00B1");
		}
		// A trailing modifier is dropped and described: "OK~" becomes "OK (Warning)", "Fail!"
		// becomes "Fail (Error)".
		if (Variable.hasModifiers(stockValue)) {

			stockValue = stockValue.replace("#", "");
			// get last character of stock value
			char lastChar = stockValue.isEmpty() ? '#' : stockValue.charAt(stockValue.length() - 1);

			String formattedValue = stockValue;
			if (lastChar == '~' || lastChar == '!' || lastChar == '_') {
				formattedValue = stockValue.substring(0, stockValue.length() - 1);
			}
			if(lastChar == '~'){
				formattedValue += " (Warning)";
			} else if(lastChar == '!'){
				formattedValue += " (Error)";
			} else if(lastChar == '_'){
				formattedValue += " (Prompt)";
			}

			return formattedValue;

		} else {
			return stockValue;
		}

	}

	/**
	 * removes the list value formatting
	 * @param formattedValue the formatted list value
	 * @return the value without the appended modifier description
	 */
	public static String removeformatFromListValue(String formattedValue){
		if(formattedValue.contains("\u00B1")){
			formattedValue=formattedValue.replace("\u00B1","+-");
		}
		// Cuts at the last space, which is the one before the label because the labels hold none:
		// "OK (Warning)" gives "OK". The modifier character dropped by formatting is not restored.
		if(formattedValue.endsWith(" (Warning)")||formattedValue.endsWith(" (Error)")||formattedValue.endsWith(" (Prompt)")){
			int lastspaceindex=formattedValue.lastIndexOf(' ');
			formattedValue=formattedValue.substring(0, lastspaceindex);
		}
		return formattedValue;
	}

	/**
	 * NaN or infinite doubles and the texts "NaN" and "---" are treated alike, so getPrecision
	 * reports 0 for them.
	 */
	private boolean isValueInfinity(Object value) {
		if (value != null && value instanceof Double) {
			Double c = ((Double)value);
			if (c.isInfinite() // value is infinity
					|| c.isNaN()) {
				return true;
			}
		} else
			if (value instanceof String) { // value is string so we check about NaN or ---
				String c = (String) value;
				if (c.equals("NaN") || c.equals("---") ) {
					return true;
				}
			}
		return false;
	}
}
