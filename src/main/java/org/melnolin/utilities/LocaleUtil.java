/*
 * Locale helpers: logging and reading the default locale, a stored on/off flag for local
 * formatting, and number parsing that accepts a comma as the decimal separator. None of the parse
 * methods consult the flag.
 */
package org.melnolin.utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

public class LocaleUtil {
	public static final String LOCALE_ENABLED = "local_settings_formatting_enabled";
	private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(LocaleUtil.class);
	private static boolean useLocale = true;
	
	public static void printLocale() {
		Locale locale = Locale.getDefault();
		logger.debug("Locale settings - Language <{}> Country <{}> Language settings <{} {}> System settings <{} {}>", locale.getDisplayLanguage(), locale.getDisplayCountry(), locale.getLanguage(), locale.getCountry(), System.getProperty("user.language"), System.getProperty("user.country"));
	}
	
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static Locale getLocalSystemLocale() {
		// On Java 1.7 the FORMAT category default locale is looked up by reflection.
		Locale loc = Locale.US;

		// Any Java version other than 1.7.x uses Locale.getDefault(). On 1.7 the FORMAT category
		// default is looked up by reflection, and if one of the caught reflection exceptions
		// occurs, its trace is printed and Locale.US is returned.
		if(!(System.getProperty("java.version").startsWith("1.7."))) {
			loc = Locale.getDefault();
		} else {
			try {
				Class<?> localeClass = null;
				localeClass = Class.forName("java.util.Locale");
				Class<?> category = Class.forName("java.util.Locale$Category");
				Object[] enums = category.getEnumConstants();
				Object formatEnum = null;

				for(Object o: enums) {
					if(o.toString().equals("FORMAT")) {
						formatEnum = o;
					}
				}

				Method getMethod = localeClass.getMethod("getDefault", new Class[] {category});
				// getDefault is static, so the receiver passed to invoke is ignored.
				loc = (Locale) getMethod.invoke(Locale.getDefault(), new Object[] {formatEnum});
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return loc;
	}

	public static boolean isUsingLocalSettings() {
		return useLocale;
	}
	
	public static void setUseLocalSettings(boolean val) {
		useLocale = val;
	}
	
	public static double parseDoubleWithLocale(String val) {
		// Every comma becomes a dot, so 3,5 gives 3.5, while 1.234,5 becomes 1.234.5 and throws
		// NumberFormatException.
		return Double.parseDouble(val.replace(',', '.'));
	}
	
	public static BigDecimal parseBigDecimalWithLocale(String val) {
		val = val.replace(',', '.');
		return new BigDecimal(val);
	}
	
	public static double parseDoubleWithLocaleAndRadix(String val) {
		val = val.replace(',', '.');
		// Only a lowercase 0x prefix selects hex, read as a long and widened; for example, 0x1F
		// gives 31.0. Commas are replaced before the check.
		if(val.startsWith("0x")) return Long.parseLong(val.substring(2), 16);
		else return Double.parseDouble(val);
	}
	
	public static BigDecimal parseBigDecimalWithLocaleAndRadix(String val) {
		val = val.replace(',', '.');
		// Hex goes through BigInteger, so it has no long range limit.
		if(val.startsWith("0x")) return new BigDecimal(new BigInteger(val.substring(2), 16));
		else return new BigDecimal(val);
	}
	
	public static boolean isDecimal(String val) {
		// Any comma or dot counts, so 0x1F gives false.
		return (val.contains(",") || val.contains("."));
	}

    
}
