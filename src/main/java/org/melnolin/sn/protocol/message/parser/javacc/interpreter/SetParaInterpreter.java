package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.zip.DataFormatException;

import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRCrossReference;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TREquation;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRList;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;

public class SetParaInterpreter extends ParaInterpreter {
	// Tolerance used in the inverse calculation to compare values
	private static final double ARG_TOLERANCE = 1.0E-10;
	// Maximum number of iterations used in the inverse calculation
	private static final int MAX_ITERATION = 200;

	/** Store the contents of AST as an Object */
	private Object value;
	// The lowest value that can be presented with given argument type
	private BigDecimal argMinValue = BigDecimal.valueOf(Long.MIN_VALUE);
	// The highest value that can be presented with given argument type
	private BigDecimal argMaxValue = BigDecimal.valueOf(Long.MAX_VALUE);
	// Argument type of the current argument
	private String argType = "";
	// The correct argument index for current ISO message that is being set
	private int setArgInx = 0;
	// true if the argument is currently being visited and set, otherwise false
	private boolean setMode = false;
	// The current value of the argument, used as a starting point
	private BigDecimal argumentValue = null;
	// true if a transit value was given without the ~ identifier
	private boolean transitError = false;
	// true if soft set mode is activated
	private boolean softSet = false;
	// Label used in notifications
	private final String label;


	public SetParaInterpreter(String label) {
		// A null label falls back to "Set Parameter" in notifications.
		this.label = label == null ? "Set Parameter" : label;
	}


	/**
	 * Resets the per-call state; each set starts at argument 0, with no scope and with invalid
	 * arguments included.
	 */
	public void init(DeviceCallable sessionCB, String parameter, Object value,
		boolean softSet) {
		this.sessionCB = sessionCB;
		this.parameter = parameter;
		this.value = value;
		this.argIndex = 0;
		this.parameterScope = null;
		this.includeInvalidArgs = true;
		this.softSet = softSet;
		this.transitError = false;
		this.limitSensitivity = false;
		this.writeCache = false;
	}


	@Override
	public Object visit(TRDescription node, Object data) {
		int id = node.getID();

		int i = 0;
		initArgs(id, false, true, true);

		while (i < node.jjtGetNumChildren()) {
			if (node.jjtGetChild(i) instanceof TRAssignment ||
				node.jjtGetChild(i) instanceof TRDataStructure) {
				Object result = node.jjtGetChild(i).jjtAccept(this, data);
				// The first non-null result from an assignment or data structure ends the
				// traversal.
				if (result != null)
					return result;
			} else {
				node.jjtGetChild(i).jjtAccept(this, data);
			}
			i = i + 1;
		}
		return null;
	}


	@Override
	public Object visit(TRAssignment node, Object data) {
		Object r;
		if (node.jjtGetNumChildren() > 0) {
			r = node.jjtGetChild(0).jjtAccept(this, data);
			if ((r instanceof String) && (node.jjtGetNumChildren() > 1)) {
				String scope = getParameterScope(parameter);
				// A label matches in any of these cases: it equals data, data equals the
				// parameter, an undotted parameter equals it, a parameter with leading dots
				// matches the current scope, or the current scope contains the parameter scope and
				// the names are equal.
				if (data instanceof String && (r.equals(data) || data.equals(parameter))
					|| parameter != null && (!parameter.contains(".")) &&
					r.equals(parameter) || parameter != null && (leadingDots(parameter) > 0) &&
					isMatchingScope(parameter, currentScope, parameterScope, (String)r)
					|| (scope != null && scope.length() > 0) && currentScope != null &&
					currentScope.contains(scope) && r.equals(getParameterName(parameter))) {
					initArgs(currentMsg, true, false, true);
					// A message without arguments has nothing to set.
					if (arguments == null)
						return null;
					// Wrapping the value switches the descendant visits from reading to inverse
					// calculation.
					data = new DataWrapper(value);
					r = node.jjtGetChild(1).jjtAccept(this, data);
					// Only a set result stops the traversal; other values are dropped.
					if ((r != null && (r instanceof byte[] || r instanceof SetValueRequest)))
						return r;
				} else {
					// A non-matching right side is still visited, but with null data so nothing is
					// set.
					node.jjtGetChild(1).jjtAccept(this, null);
				}
			}
		}
		return null;
	}


	@Override
	public Object visit(TRGeneralExpression node, Object data) {
		Object op;
		if (node.jjtGetNumChildren() > 0) {
			if (data instanceof DataWrapper) {
				if (node.jjtGetChild(0) instanceof TRExpression) {
					if (node.jjtGetNumChildren() > 1 && node.jjtGetChild(1) instanceof TRList) {
						// An enumerated list first maps the given label to its raw value; the
						// expression then inverts that raw value instead of the label.
						op = node.jjtGetChild(1).jjtAccept(this, data);
						if (transitError) {
							Notification.report(label, Severity.WARNING,
								"Unable to set " + parameter + " because transit " +
									"value was given without ~ identifier");
							// Null data signals a failed set without attempting the inverse.
							return new SetValueRequest(currentMsg, null);
						} else if (op instanceof Operand) {
							op = node.jjtGetChild(0).jjtAccept(this, new DataWrapper(
								((Operand)op).getRawValue()));
							return op;
						}
					}
					op = node.jjtGetChild(0).jjtAccept(this, data);
					return op;
				}
			} else {
				node.jjtGetChild(0).jjtAccept(this, data);
			}
		}
		return null;
	}


	@Override
	public Object visit(TRCrossReference node, Object data) {
		processingParameter = true;
		Object r = super.visit(node, data);
		processingParameter = false;
		return r;

	}


	@Override
	public Object visit(TRExpression node, Object data) {
		Object r;

		if (node.jjtGetNumChildren() > 0) {
			// Only a wrapped value triggers the inverse; a plain visit traverses both children and
			// always returns null.
			if (data != null && data instanceof DataWrapper) {
				r = calculateInverse(node, ((DataWrapper) data).getData());
				return r;
			} else {
				r = node.jjtGetChild(0).jjtAccept(this, data);
			}
			if (node.jjtGetNumChildren() > 1) {
				r = node.jjtGetChild(1).jjtAccept(this, data);
			}
		}
		return null;
	}


	@Override
	public Object visit(TREquation node, Object data) {
		Object r, l;
		String no = data.toString();

		if (node.jjtGetNumChildren() < 2) {
			// Special case where no equation was given
			r = node.jjtGetChild(0).jjtAccept(this, data);
			return r;
		}

		// The right side is visited before the left. The right side is returned when the left side
		// matches the value as an enum label.
		r = node.jjtGetChild(1).jjtAccept(this, data);
		l = node.jjtGetChild(0).jjtAccept(this, data);
		if (matchesEnumValue(no, l.toString(), softSet))
			return r;
		else if (l.toString().startsWith("~") &&
			no.equals(l.toString().substring(1)))
			transitError = true;
		return null;
	}


	@Override
	public Object visit(TRList node, Object data) {
		Object l;

		if (node.jjtGetNumChildren() > 0 && data != null &&
			data instanceof DataWrapper) {
			String no = ((DataWrapper) data).getData().toString();
			int[] indexs = calculateListIndex(node);

			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				l = node.jjtGetChild(i).jjtAccept(this, no);
				// A child with more than one node whose numeric result is computed is returned
				// directly.
				if (node.jjtGetChild(i).jjtGetNumChildren() > 1 && l != null &&
					l instanceof Operand && ((Operand) l).getRawValue()
					instanceof Number)
					// Check if calculated value is used
					return l;
				if (l != null && matchesEnumValue(no, l.toString(), softSet))
					return new Operand(Integer.valueOf(indexs[i]), 0.0);
				else if (l != null && l.toString().startsWith("~") &&
					l.toString().substring(1).equals(no))
					transitError = true;
			}
		}
		return null;
	}


	@Override
	public synchronized Object visit(TRArgument node, Object data) {
		Object r;
		Operand op;
		// The index is read before super.visit, so setArgInx is the position on entry to this
		// argument.
		int index = argIndex;
		r = super.visit(node, null);
		op = (Operand) r;

		// Types containing "<" are returned unchanged. In DEFAULT mode they also become
		// lastArgValue, which calculateInverse can use as a mask.
		if (node.toString().contains("<")) {
			if (processMode == MessageInterpreter.ProcessMode.DEFAULT)
				lastArgValue = new Operand(op.getValue(), op.getSensitivity(),
					op.getAccuracy());
			return op;
		}

		if (setMode) {
			// save the argument type and data for later use
			argType = node.toString();
			setArgInx = index;
			setArgumentRange(node.toString());
			if (processMode == MessageInterpreter.ProcessMode.DEFAULT) {
				try {
					argumentValue = new BigDecimal(op.getValue().toString());
				} catch (NumberFormatException e) {
					argumentValue = null;
				}
			}
		}

		if (data != null && data instanceof DataWrapper) {
			Object d = ((DataWrapper) data).getData();
			// Integer is widened to long, so integral values always reach Operand as Long.
			if (d instanceof Long || d instanceof Integer) {
				Long v;
				if (d instanceof Integer)
					v = (long) ((Integer)d).intValue();
				else
					v = ((Long)d).longValue();
				return new Operand(v);
			} else if (d instanceof Double) {
				return new Operand((Double)d);
			} else if (d instanceof BigDecimal) {
				return new Operand((BigDecimal)d);
			} else if (d instanceof BigInteger) {
				return new Operand((BigInteger)d);
			} else {
				Notification.report(label, Severity.WARNING,
					"Detected unsupported argument type ");
				return null;
			}
		}
		return op;
	}


	/**
	 * Convert Number to byte[] array for given argument type.
	 * @param v         the object value to be packaged
	 * @param type      the used argument type
	 * @param endianess the used endianess
	 * @return the value of given object packaged to byte[] array
	 * @throws DataFormatException thrown if unsupported type
	 */
	private static byte[] getArgByteArray(Number v, String type,
		EndianMode endianess) throws DataFormatException {
		final int len = argLength(type);
		final byte[] arg = new byte[len];
		final boolean floating = isFloat(type);
		long val;
		Number nval = v;
		int i = 0;
		int step = 1;
		
		type = removeRW(type);

		// Integer types are rounded before encoding. A Double uses Math.round, so -2.5 gives -2. A
		// BigDecimal uses HALF_UP, so -2.5 gives -3.
		if (!floating) {
			if (v instanceof Double) {
				nval = Math.round((Double)v);
			} else if (v instanceof BigDecimal) {
				nval = ((BigDecimal)v).setScale(0, RoundingMode.HALF_UP).longValue();
			} else {
				nval = v.longValue();
			}
		}

		// Positions of the high and low byte of 16 bit values
		int[] num16;
		if (endianess == EndianMode.ENDIAN_8)
			num16 = new int[] {1,0};
		else
			num16 = new int[] {0,1};
		int[] order = null;
		if (endianess == EndianMode.ENDIAN_8) {
			// ENDIAN_8 gives least significant byte first; for 4 byte values only order[4..7] are
			// used, which is 3,2,1,0.
			order = new int[] {7,6,5,4,3,2,1,0};
			step = 1;
		} else if (endianess == EndianMode.ENDIAN_16) {
			// ENDIAN_16 keeps bytes big-endian within each 16 bit word and puts the low word
			// first, e.g. bytes B3 B2 B1 B0 (most significant first) become B1 B0 B3 B2.
			order = new int[] {6,7,4,5,2,3,0,1};
			step = 2;
		} else if (endianess == EndianMode.ENDIAN_32) {
			// ENDIAN_32 writes a 4 byte value big-endian and swaps the two 32 bit halves of an 8
			// byte value, so the low word comes first.
			order = new int[] {4,5,6,7,0,1,2,3};
			step = 4;
		}
		// A step larger than the value would index outside arg; e.g. a 2 byte value with ENDIAN_32
		// uses step 2.
		if (step > len) // Use step of one for smaller arguments than 32 bits
			step = len;

		if (type.equals("%hi") || type.equals("%i") || type.equals("%li") ||
			type.equals("%Li") || type.equals("%hj") || type.equals("%j") ||
			type.equals("%lj") || type.equals("%Lj") || type.equals("%Lx") ||
			type.equals("%f") || type.equals("%lf")) {

			if (len == 1) {
				arg[0] = nval.byteValue();
			} else if (len == 2) {
				final short sval = nval.shortValue();
				arg[num16[0]] = (byte) ((sval & 0xff00) >> 8);
				arg[num16[1]] = (byte) (sval & 0x00ff);
			} else if (len == 4) {
				if (floating)
					val = Float.floatToRawIntBits(nval.floatValue());
				else
					val = nval.intValue();
				arg[order[4]] = (byte) ((val & 0xff000000) >> 24);
				arg[order[5]] = (byte) ((val & 0x00ff0000) >> 16);
				arg[order[6]] = (byte) ((val & 0x0000ff00) >> 8);
				arg[order[7]] = (byte) (val & 0x000000ff);
			} else if (len == 8) {
				if (floating)
					val = Double.doubleToRawLongBits(nval.doubleValue());
				else
					val = nval.longValue();
				arg[order[0]] = (byte) ((val & 0xff00000000000000L) >> 56);
				arg[order[1]] = (byte) ((val & 0x00ff000000000000L) >> 48);
				arg[order[2]] = (byte) ((val & 0x0000ff0000000000L) >> 40);
				arg[order[3]] = (byte) ((val & 0x000000ff00000000L) >> 32);
				arg[order[4]] = (byte) ((val & 0x00000000ff000000L) >> 24);
				arg[order[5]] = (byte) ((val & 0x0000000000ff0000L) >> 16);
				arg[order[6]] = (byte) ((val & 0x000000000000ff00L) >> 8);
				arg[order[7]] = (byte) (val & 0x00000000000000ffL);
			}
		} else if (type.equals("%hu") || type.equals("%hx") ||
			type.equals("%u") || type.equals("%x") || type.equals("%b") ||
			type.equals("%lu") || type.equals("%lx") || type.equals("%hk") ||
			type.equals("%k") || type.equals("%lk")) {

			// This loop produces the same layout as the order tables above. For len 4 and step 2,
			// arg[3] gets bits 16-23, arg[2] gets bits 24-31, arg[1] gets bits 0-7 and arg[0] gets
			// bits 8-15.
			while (i < len) {
				for (int j = step - 1; j >= 0; j--) {
					val = nval.longValue();
					arg[len - 1 - (i + step - 1 - j)] = (byte) ((val & (0xFFL <<
						((len - 1) * 8 - (i + j) * 8))) >> ((len - 1) * 8 - (i + j) * 8));
				}
				i += step;
			}
		} else if ((type.startsWith("%i") || type.startsWith("%u")) && len > 0) {
			// At most eight bytes are written here; any further bytes of arg stay zero.
			while (i < len && i < 8) {
				for (int j = step - 1; j >= 0; j--) {
					val = nval.longValue();
					arg[len - 1 - (i + step - 1 - j)] = (byte) ((val & (0xFFL <<
						((len - 1) * 8 - (i + j) * 8))) >> ((len - 1) * 8 - (i + j) * 8));
				}
				i += step;
			}
		} else if (type.equals("%hI") || type.equals("%I") || type.equals("%lI") ||
			type.equals("%LI") || type.equals("%hJ") || type.equals("%J") ||
			type.equals("%lJ") || type.equals("%LJ") || type.equals("%F") ||
			type.equals("%lF")) {

			// Upper case types ignore endianess and are always written most significant byte
			// first.
			if (len == 1) {
				arg[0] = nval.byteValue();
			} else if (len == 2) {
				final short sval = nval.shortValue();
				arg[0] = (byte) ((sval & 0xff00) >> 8);
				arg[1] = (byte) (sval & 0x00ff);
			} else if (len == 4) {
				if (floating)
					val = Float.floatToRawIntBits(nval.floatValue());
				else
					val = nval.intValue();
				arg[0] = (byte) ((val & 0xff000000) >> 24);
				arg[1] = (byte) ((val & 0x00ff0000) >> 16);
				arg[2] = (byte) ((val & 0x0000ff00) >> 8);
				arg[3] = (byte) (val & 0x000000ff);
			} else if (len == 8) {
				if (floating)
					val = Double.doubleToRawLongBits(nval.doubleValue());
				else
					val = nval.longValue();
				arg[0] = (byte) ((val & 0xff00000000000000L) >> 56);
				arg[1] = (byte) ((val & 0x00ff000000000000L) >> 48);
				arg[2] = (byte) ((val & 0x0000ff0000000000L) >> 40);
				arg[3] = (byte) ((val & 0x000000ff00000000L) >> 32);
				arg[4] = (byte) ((val & 0x00000000ff000000L) >> 24);
				arg[5] = (byte) ((val & 0x0000000000ff0000L) >> 16);
				arg[6] = (byte) ((val & 0x000000000000ff00L) >> 8);
				arg[7] = (byte) (val & 0x00000000000000ffL);
			}
		} else if (type.equals("%hU") || type.equals("%hX") || type.equals("%U") ||
			type.equals("%X") || type.equals("%B") || type.equals("%lU") ||
			type.equals("%lX") || type.equals("%hK") || type.equals("%K") ||
			type.equals("%lK")) {

			while (i < len) {
				val = nval.longValue();
				arg[i] = (byte) ((val & (0xFFL << ((len - 1 - i) * 8))) >>
					((len - 1 - i) * 8));
				i++;
			}
		} else if ((type.startsWith("%I") || type.startsWith("%U")) && len > 0) {
			while (i < len && i < 8) {
				val = nval.longValue();
				arg[i] = (byte) ((val & (0xFFL << ((len - 1 - i) * 8))) >>
					((len - 1 - i) * 8));
				i++;
			}
		} else {
			throw new DataFormatException("Unsupported argument type");
		}
		return arg;
	}


	/**
	 * Calculate the string argument value.
	 *
	 * @param data The original ISO message data or arguments
	 * @param start The start index of the data array
	 * @param value The new string argument
	 * @param argType The used argument type
	 * @return The new ISO message data or in case of an error no data
	 */
	private SetValueRequest calculateStringValue(byte[] data, int start,
			Object value, String argType) {
		try {
			byte[] setData = new byte[data.length];
			byte[] val = StringUtil.encodeStringArgument(value.toString(), argType);
			System.arraycopy(data, 0, setData, 0, data.length);
			// The encoded string overwrites the argument bytes at setArgInx in a copy, so the
			// stored arguments are not modified.
			System.arraycopy(val, 0, setData, setArgInx, val.length);
			return new SetValueRequest(currentMsg, setData);
		} catch (DataFormatException e) {
			Notification.report(label, Severity.WARNING, "Unable to set " +
				parameter + " for value: " + value + " " + e.getMessage());
			return new SetValueRequest(currentMsg, null);
		}
	}


	/**
	 * Calculates NaN value for inverse calculation.
	 * @param index The index where the NaN value is stored
	 * @return The calculated NaN value
	 */
	private SetValueRequest handleNaNValue(int index) {
		byte[] setData;
		byte[] val;
		Number nval;

		nval = getNaNValue(argType);
		// argIndex is restored to the argument position before the NaN pattern is encoded.
		argIndex = index;
		
		try {
			val = getArgByteArray(nval, argType, endianMode);
		} catch (DataFormatException e) {
			Notification.report(label, Severity.WARNING, "Unable to set " +
				parameter + "NaN Inverse calculation DataFormatException: " +
				e.getMessage());
			return new SetValueRequest(currentMsg, null);
		}

		setData = new byte[arguments.length];
		System.arraycopy(arguments, 0, setData, 0, arguments.length);
		System.arraycopy(val, 0, setData, setArgInx, val.length);

		return new SetValueRequest(currentMsg, setData);
	}


	/**
	 * Calculate the starting ranges for the inverse calculation.
	 *
	 * @param tests The number of ranges to calculate
	 * @param value The current argument value
	 * @return The used starting ranges
	 */
	private BigDecimal[][] calculateStartingValues(int tests, BigDecimal value) {
		// Row 0 is built around the current argument value. A value under 1 in magnitude gets a
		// range of plus and minus one, e.g. 0.3 gives [-0.7, 1.3]. Otherwise the range runs from 0
		// to twice the value, e.g. 5 gives [0, 10].
		BigDecimal[][] values = new BigDecimal[tests][2];

		if (value != null) {
			// There was previous start value which can be used
			if (value.abs().compareTo(BigDecimal.ONE) < 0) {
				values[0][0] = value.subtract(BigDecimal.ONE);
				values[0][1] = value.add(BigDecimal.ONE);
			} else {
				values[0][0] = value.subtract(value);
				values[0][1] = value.add(value);
			}
		}

		// The bounds are kept one tolerance inside the type range. A missing current value falls
		// back to the whole range.
		if (values[0][0] == null || values[0][0].compareTo(argMinValue) <= 0)
			values[0][0] = argMinValue.add(BigDecimal.valueOf(ARG_TOLERANCE));
		if (values[0][1] == null || values[0][1].compareTo(argMaxValue) >= 0)
			values[0][1] = argMaxValue.subtract(BigDecimal.valueOf(ARG_TOLERANCE));
		if (values[0][0].equals(BigDecimal.ZERO))
			// dummy value that forces always positive or negative value of ans
			values[0][0] = BigDecimal.valueOf(ARG_TOLERANCE);
		if (values[0][1].equals(BigDecimal.ZERO))
			// dummy value that forces always positive or negative value of ans
			values[0][1] = BigDecimal.valueOf(ARG_TOLERANCE);

		// Two tests add the whole range as row 1. Three tests split the range by sign: row 1 is
		// positive and row 2 is negative. This keeps zero out of each bisection bracket.
		if (tests == 2) {
			values[1][0] = argMinValue.add(BigDecimal.valueOf(ARG_TOLERANCE));
			values[1][1] = argMaxValue.subtract(BigDecimal.valueOf(ARG_TOLERANCE));
		} else {
			values[1][0] = BigDecimal.valueOf(ARG_TOLERANCE);
			values[1][1] = argMaxValue.subtract(BigDecimal.valueOf(ARG_TOLERANCE));
			values[2][0] = argMinValue.add(BigDecimal.valueOf(ARG_TOLERANCE));
			values[2][1] = BigDecimal.valueOf(-ARG_TOLERANCE);
		}
		return values;
	}


	/**
	 * Calculate accuracy for non-linear calculations by testing the function
	 * val accuracy around the measured value (this is rough estimation).
	 * @param val The node element used for verifying value
	 * @param ans The current calculated answer which isn't most likely exact
	 * @param precision The previous precision, returned on failure
	 * @param value The value read with the current answer used for accuracy
	 * @return The recalculated accuracy of the value
	 */
	private double recalculateSensitivity(TRExpression val, BigDecimal ans,
		double precision, Object value, int index, DataWrapper data) {
		// Evaluates the expression one step above and one step below ans, stepping inward at the
		// range edges. It returns the mean absolute difference from value. For example, outputs 12
		// and 7 around a value of 10 give (2 + 3) / 2 = 2.5. On a conversion failure the previous
		// precision is returned.
		double approx;
		double high = 0, low = 0;
		try {
			data.setData(ans.compareTo(argMaxValue.subtract(BigDecimal.valueOf(1L)))
				< 0 ? ans.add(BigDecimal.valueOf(1L)) :
				ans.subtract(BigDecimal.valueOf(1L)));
			argIndex = index;
			low = Math.abs((calc(value, val.jjtGetChild(0).jjtAccept(this, data),
				Operand.Operators.SUB)).doubleValue());
			data.setData(ans.compareTo(argMinValue.add(BigDecimal.valueOf(1L)))
				> 0 ? ans.subtract(BigDecimal.valueOf(1L)) :
				ans.add(BigDecimal.valueOf(1L)));
			argIndex = index;
			high = Math.abs((calc(value, val.jjtGetChild(0).jjtAccept(this, data),
				Operand.Operators.SUB)).doubleValue());
			approx = (high + low) / 2;
		} catch (DataFormatException | NumberFormatException e) {
			approx = precision;
		}
		return approx;
	}


	/**
	 * Tries to set given value by calculating the inverse calculation. The
	 * first range is iterated with the secant method, the other ranges with
	 * bisection, until the value is found or maximum iteration count is
	 * reached.
	 *
	 * @param ast   the TRExpression AST node used for verifying value
	 * @param value the value to be set
	 * @return      the value converted to given Argument Type or NaN
	 */
	private synchronized SetValueRequest calculateInverse(TRExpression ast,
		Object value) {
		// Finds the raw argument whose evaluated expression equals the requested value. Each start
		// range is tried in turn: range 0 uses the secant method and later ranges use bisection.
		// The first encoded result ends the search. A SetValueRequest with null data means the set
		// failed and a warning has already been reported.
		Operand result;
		Operand mask;
		Object ans_val;
		BigDecimal ans, fb, fc, temp, tempFb, tempFc;
		BigDecimal[][] start;
		BigDecimal tempValue = null;
		DataWrapper data;
		boolean sign, positive, sens = false;
		int i = 1, id, ctests, temp2;
		double precision;
		int test = 0;
		InterpreterParameterVars vars = sessionCB.getInterpreterVars(
			parameter, parameterScope, true);

		if (vars != null && !vars.linear_calculation) {
			sens = true;
		}
		// In setMode the argument visit records argType, setArgInx, the type range and the current
		// value used by the steps below.
		setMode = true;
		id = argIndex;

		result = calculateValueAndPrecision(ast, null, null);

		setMode = false;
		// argIndex is restored before every evaluation, because each expression visit may move it.
		argIndex = id;
		// This is the default precision; a nonzero predefined sensitivity replaces it below.
		precision = NumUtil.getPrecision(argMaxValue.doubleValue(), true);

		if (vars != null && vars.mask_enabled) {
			mask = getStaticMask(ast);
			if (mask == null)
				mask = lastArgValue;
			// With a mask enabled, a value rejected by the mask is never written. lastArgValue
			// serves as the mask when the expression has no static one.
			if (mask != null && !matchesMask(value, mask.getValue())) {
				Notification.report(label, Severity.WARNING, "Unable to set " +
					parameter + " argument mask set for value: " + value);
				return new SetValueRequest(currentMsg, null);
			}
		}

		if (StringUtil.isStringArgument(argType)) {
			return calculateStringValue(arguments, argIndex, value, argType);
		}

		if (result != null && // Predefined sensitivity exists
			result.getSensitivity() != 0) {
			precision = result.getSensitivity();
		}

		// The NaN check comes before the range setup, so NaN or "---" never enters the root
		// search.
		if (value.toString().endsWith("NaN") ||
			(value.toString().endsWith("---") && isNaNType(argType))) {
			return handleNaNValue(id);
		}

		// For example, %hi (min -128) gets three ranges and %hu (min 0) gets two.
		if (argMinValue.compareTo(BigDecimal.ZERO) < 0)
			ctests = 3; // Three tests if negative starting value is needed
		else
			ctests = 2; // Two tests when two starting values are enough

		start = calculateStartingValues(ctests, argumentValue);
		data = new DataWrapper(BigDecimal.ONE);

		while (test < ctests) { // Constant test values for increased accuracy
			sign = false;
			if (test > 0)
				sign = true; // bisection is used for all but the first range
			try {
				// Multiplying by 1 only converts the target to BigDecimal.
				tempFb = calc(getBigDecimal(value), 1, Operand.Operators.MUL);
				data.setData(start[test][0]);
				argIndex = id;
				tempFc = calc(handleArgWrapper(ast.jjtGetChild(0).jjtAccept(this, data)),
					tempFb, Operand.Operators.SUB);
				data.setData(start[test][1]);
				argIndex = id;
				fc = calc(handleArgWrapper(ast.jjtGetChild(0).jjtAccept(this, data)),
					tempFb, Operand.Operators.SUB);
				fb = BigDecimal.ONE;
				positive = tempFc.signum() > 0;
				while (i <= MAX_ITERATION) {
					temp = calc(fc, tempFc, Operand.Operators.SUB);
					temp2 = NumUtil.getDecimals(precision) + 1;
					ans = calculateAns(start[test][0], start[test][1], fc, temp, temp2, sign);

					data.setData(ans);
					argIndex = id;
					ans_val = handleArgWrapper(ast.jjtGetChild(0).jjtAccept(this, data));

					if (sens) {
						precision = recalculateSensitivity(ast, ans, precision,
							ans_val, id, data);
					}

					// n checks the computed output against the target within precision; n2
					// requires the answer to have moved less than 0.5 since the last step.
					// Iteration continues until both hold. fb starts at 1, so the first step only
					// converges when ans is within 0.5 of 1.
					int n = compareValues(tempFb, ans_val, precision);
					int n2 = compareValues(ans, fb, 0.5);

					if (n != 0 || n2 != 0) {
						if (sign) {
							// When the output already matches within precision, the stricter
							// tolerance is used so bisection still gets a direction.
							if (n == 0)
								n = compareValues(tempFb, ans_val, ARG_TOLERANCE);
							// positive records the sign of f(lower) - target. An answer on the
							// same side replaces the lower bound, and otherwise the upper bound,
							// so the root stays bracketed.
							if ((positive && (n < 0)) || (!positive && (n > 0))) {
								start[test][0] = ans;
							}
							else {
								start[test][1] = ans;
							}
						} else {
							// Secant update: the previous f(x1) becomes f(x0), and the bounds
							// shift by one so that x0 takes x1 and x1 takes ans.
							tempFc = fc;
							fc = calc(ans_val, tempFb, Operand.Operators.SUB);
							start[test][0] = start[test][1];
							start[test][1] = ans;
						}
						fb = ans;
					} else {
						boolean fl = isFloat(argType);
						if (!fl) {
							// An integer answer is checked against up, down, down-1 and up+1, and
							// the one whose output is closest to the target is kept. For example,
							// 4.3 tries 5, 4, 3 and 6. On a tie the earlier candidate wins.
							BigDecimal up = ans.setScale(0, RoundingMode.UP);
							BigDecimal down = ans.setScale(0, RoundingMode.DOWN);
							BigDecimal below = down.subtract(BigDecimal.ONE).setScale(0, RoundingMode.DOWN);
							BigDecimal above = up.add(BigDecimal.ONE).setScale(0, RoundingMode.DOWN);

							tempValue = calculateAndCompareValue(
								calculateAndCompareValue(
									calculateAndCompareValue(
										up, down, tempFb, id, data, ast),
									below, tempFb, id, data, ast),
								above, tempFb, id, data, ast);
						} else {
							tempValue = ans;
						}

						if (!(tempValue.compareTo(argMinValue) >= 0 &&
							tempValue.compareTo(argMaxValue) <= 0)) {
							Notification.report(label, Severity.WARNING,
								"Unable to set " + parameter + ", value " +
									value + " is out of argument range: " +
									ans);
							break;
						}
						argIndex = id;
						byte[] val = getArgByteArray(tempValue, argType, endianMode);
						byte[] setData = new byte[this.arguments.length];
						System.arraycopy(this.arguments, 0, setData, 0, this.arguments.length);
						System.arraycopy(val, 0, setData, setArgInx, val.length);
						// The precision is cached only for integer results found by bisection.
						if (sign && !isFloat(argType)) {
							sessionCB.setCachedPrecision(parameter, precision);
						}
						return new SetValueRequest(currentMsg, setData);
					}
					i = i + 1;
				}
			} catch (DataFormatException e) {
				Notification.report(label, Severity.WARNING,
					"Unable to set " + parameter +
						" Inverse calculation DataFormatException: " + e.getMessage());
			} catch (Exception e) {
				Notification.report(label, Severity.WARNING,
					"Unable to set " + parameter + " Inverse calculation Exception: " +
						e.getMessage());
			}

			// The iteration limit is reported only after the last range fails; exceptions in a
			// range just move on to the next range.
			if (i >= MAX_ITERATION && test == ctests - 1) {
				Notification.report(label, Severity.WARNING, "Unable to set " +
					parameter + " inverse calculation: Maximum iteration count reached");
			}
			// The iteration counter restarts for each range.
			i = 1;
			test++;
		}
		return new SetValueRequest(currentMsg, null);
	}


	private BigDecimal calculateAndCompareValue(BigDecimal fb, BigDecimal fc,
		BigDecimal input, int id, DataWrapper data, TRExpression ast) throws DataFormatException {
		Object ans2;

		data.setData(fb);
		argIndex = id;
		ans2 = ast.jjtGetChild(0).jjtAccept(this, data);

		double test = Math.abs((calc(input, ans2, Operand.Operators.SUB)).doubleValue());

		data.setData(fc);
		argIndex = id;
		ans2 = ast.jjtGetChild(0).jjtAccept(this, data);

		double test2 = Math.abs((calc(input, ans2, Operand.Operators.SUB)).doubleValue());

		// Returns whichever candidate's output lies closer to input; on a tie fb is kept.
		return test <= test2 ? fb : fc;
	}


	/**
	 * Calculate answer for inverse calculation.
	 *
	 * @param testvalueFb The first test value may be negative
	 * @param testvalueFc The second test value may be negative
	 * @param fc          The calculated fc value as y=fc expression
	 * @param diff        The difference between the second and first result
	 * @param precision   The number of decimals used in division
	 * @param sign        true for bisection, false for the secant method
	 * @return The calculated answer for the inverse calculation
	 */
	private BigDecimal calculateAns(BigDecimal testvalueFb,
		BigDecimal testvalueFc, BigDecimal fc, BigDecimal diff, int precision,
		boolean sign) {
		// With sign set, returns the bisection midpoint, e.g. 0 and 10 at scale 3 give 5.000.
		// Otherwise returns the secant step x1 - f(x1)*(x1-x0)/(f(x1)-f(x0)), where testvalueFb is
		// x0, testvalueFc is x1, fc is f(x1) and diff is f(x1)-f(x0). The result is always clamped
		// to the argument range, one tolerance inside it.
		BigDecimal result;

		if (sign) {
			result = testvalueFc.add(testvalueFb).divide(
				BigDecimal.valueOf(2L), precision, RoundingMode.HALF_UP);
		} else {
			BigDecimal test = testvalueFc.subtract(testvalueFb);
			try {
				// The secant quotient is divided at five times the decimal count, so the step
				// keeps more digits than the final comparison needs.
				precision *= 5;
				result = test.divide(diff, precision, RoundingMode.HALF_UP);
			} catch (ArithmeticException e) {
				// A zero diff cannot be divided, so argMaxValue is used as the quotient; the clamp
				// below then keeps the step inside the range.
				result = argMaxValue;
			}
			result = testvalueFc.subtract(fc.multiply(result));
		}

		if (result.compareTo(argMinValue) < 0) { // Check if below minimum value
			result = argMinValue.add(BigDecimal.valueOf(ARG_TOLERANCE));
		} else if (result.compareTo(argMaxValue) > 0) { // Check if above max value
			result = argMaxValue.subtract(BigDecimal.valueOf(ARG_TOLERANCE));
		}

		return result;
	}


	/**
	 * Compare two values with given tolerance.
	 *
	 * @param v1        The first value to be compared
	 * @param v2        The second value to be compared
	 * @param tolerance The allowed tolerance between the two values
	 * @throws DataFormatException thrown if unsupported value
	 * @return 0 if values are same, otherwise the result of v1.compareTo(v2)
	 */
	private int compareValues(Object v1, Object v2, Double tolerance)
		throws DataFormatException {
		// Remove the Operand wrapper if its in use
		if (v1 instanceof Operand)
			v1 = ((Operand) v1).getRawValue();

		if (v2 instanceof Operand)
			v2 = ((Operand) v2).getRawValue();

		if (v1 instanceof Number && v2 instanceof Number) {
			BigDecimal b1 = getBigDecimal(v1);
			BigDecimal b2 = getBigDecimal(v2);
			// A difference equal to the tolerance still counts as equal.
			if (b1.subtract(b2).abs().compareTo(BigDecimal.valueOf(tolerance)) <= 0)
				return 0;
			else
				return b1.compareTo(b2);
		}
		throw new DataFormatException("Comparing unsupported data types: " + v1 + ":" + v1.getClass() + ", " + v2 + ":" + v2.getClass());
	}


	/**
	 * Calculate the given operation between two objects.
	 *
	 * @param o1 The first object
	 * @param o2 The second object
	 * @param op The used operator
	 * @return The answer of given calculation
	 * @throws DataFormatException thrown if unsupported value
	 */
	private BigDecimal calc(Object o1, Object o2, Operand.Operators op)
		throws DataFormatException {
		// Remove the ArgumentWrapper if it's in use
		if (o1 instanceof ArgumentWrapper)
			o1 = ((ArgumentWrapper)o1).value;
		if (o2 instanceof ArgumentWrapper)
			o2 = ((ArgumentWrapper)o2).value;

		Object v1 = o1 instanceof Operand ? ((Operand)o1).getRawValue() : o1;
		Object v2 = o2 instanceof Operand ? ((Operand)o2).getRawValue() : o2;

		if (v1 instanceof Number && v2 instanceof Number) {
			BigDecimal b1 = getBigDecimal(v1);
			BigDecimal b2 = getBigDecimal(v2);
			// Only SUB, MUL and ADD are supported.
			if (op == Operand.Operators.SUB)
				return b1.subtract(b2);
			else if (op == Operand.Operators.MUL)
				return b1.multiply(b2);
			else if (op == Operand.Operators.ADD)
				return b1.add(b2);
			else
				throw new DataFormatException("Unsupported operation detected");
		}
		throw new DataFormatException("Calculating unsupported data types: " +
				o1 + ":" + o1.getClass() + ", " + o2 + ":" + o2.getClass());
	}


	private BigDecimal getBigDecimal(Object value) {
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		else if (value instanceof Double)
			return BigDecimal.valueOf((double) value);
		else if (value instanceof Long)
			return BigDecimal.valueOf((long) value);
		else if (value instanceof BigInteger)
			return new BigDecimal((BigInteger) value);
		else if (value instanceof Integer)
			return BigDecimal.valueOf((int) value);
		else
			return new BigDecimal(value.toString());
	}


	/**
	 * Unwraps an ArgumentWrapper, including one held inside an Operand; other results pass through
	 * unchanged.
	 */
	private Object handleArgWrapper(Object result) {
		if (result instanceof ArgumentWrapper) {
			result = ((ArgumentWrapper)result).value;
		} else if (result instanceof Operand) {
			Object temp = ((Operand)result).getValue();
			if (temp instanceof ArgumentWrapper)
				result = ((ArgumentWrapper)temp).value;
		}
		return result;
	}


	/**
	 * Set the value range supported by given argument type
	 *
	 * @param argument The used argument type
	 */
	private synchronized void setArgumentRange(String argument) {
		// Types that match no branch leave the previous range unchanged. Before the first match
		// the range is the full long range.
		String type = removeRW(argument);
		if (type.equals("%hi") || type.equals("%hj")) {
			argMinValue = BigDecimal.valueOf(-128L);
			argMaxValue = BigDecimal.valueOf(127L);
		} else if (type.equals("%hu") || type.equals("%hx") || type.equals("%hk")) {
			argMinValue = BigDecimal.valueOf(0L);
			argMaxValue = BigDecimal.valueOf(255L);
		} else if (type.equalsIgnoreCase("%I") || type.equalsIgnoreCase("%J")) {
			argMinValue = BigDecimal.valueOf(-32768L);
			argMaxValue = BigDecimal.valueOf(32767L);
		} else if (type.equalsIgnoreCase("%U") || type.equalsIgnoreCase("%X") || type.equalsIgnoreCase("%K")) {
			argMinValue = BigDecimal.valueOf(0L);
			argMaxValue = BigDecimal.valueOf(65535L);
		} else if (type.equals("%li") || type.equals("%lI") || type.equals("%d") || type.equals("%lj") || type.equals("%lJ")) {
			argMinValue = BigDecimal.valueOf(-2147483648L);
			argMaxValue = BigDecimal.valueOf(2147483647L);
		} else if (type.equals("%lu") || type.equals("%lU") || type.equals("%lx") || type.equals("%lX") || type.equals("%lk") || type.equals("%lK")) {
			argMinValue = BigDecimal.valueOf(0L);
			argMaxValue = BigDecimal.valueOf(4294967295L);
		} else if (type.equals("%Li") || type.equals("%LI") || type.equals("%LJ") ||
			(type.startsWith("%i") || type.startsWith("%I") || type.startsWith("%u") || type.startsWith("%U")) && type.length() > 2) {
			argMinValue = BigDecimal.valueOf(Long.MIN_VALUE);
			argMaxValue = BigDecimal.valueOf(Long.MAX_VALUE);
		} else if (type.equals("%Lx") || type.equals("%LX") || type.equals("%Lu") || type.equals("%LU")) {
			argMinValue = BigDecimal.valueOf(0L);
			// This is a double literal, so the stored maximum is 1.8446744073709552E19 rather than
			// an exact integer.
			argMaxValue = BigDecimal.valueOf(18446744073709551615d);
		}
	}


	/**
	 * Wraps the value to be set while it is passed through the AST.
	 */
	protected class DataWrapper {
		private Object data;


		protected DataWrapper(Object arg) {
			data = arg;
		}


		protected Object getData() {
			return data;
		}


		protected void setData(Object data) {
			this.data = data;
		}
	}

}
