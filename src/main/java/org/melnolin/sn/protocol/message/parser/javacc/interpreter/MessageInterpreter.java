/*
 * Evaluates parsed message descriptions as a tree visitor: each visit decodes raw argument bytes,
 * folds arithmetic and bit operations into Operand values, resolves cross-references by running a
 * second interpreter over the device's root node, and maps numbers to list labels. Mutable
 * instance state is shared across visits: argIndex is the byte cursor into arguments, while
 * processMode, combinationMask and parameterArgIndex decide which input a pass perturbs.
 * calculateValueAndPrecision drives an expression: a DEFAULT pass counts its inputs, then
 * re-evaluations in SENSITIVITY and ACCURACY mode shift one or more inputs to find the smallest
 * and largest change. initArgs must load the argument bytes before an expression is visited, and
 * results may come from or go into the session cache.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.Node;
import org.melnolin.sn.protocol.message.parser.javacc.ParserVisitor;
import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRAND;
import org.melnolin.sn.protocol.message.parser.javacc.TRAdd;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRCrossReference;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructureBegin;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructureEnd;
import org.melnolin.sn.protocol.message.parser.javacc.TRDeclaration;
import org.melnolin.sn.protocol.message.parser.javacc.TRDerivate;
import org.melnolin.sn.protocol.message.parser.javacc.TREquation;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRFloat;
import org.melnolin.sn.protocol.message.parser.javacc.TRFunction;
import org.melnolin.sn.protocol.message.parser.javacc.TRHyperLink;
import org.melnolin.sn.protocol.message.parser.javacc.TRInteger;
import org.melnolin.sn.protocol.message.parser.javacc.TRList;
import org.melnolin.sn.protocol.message.parser.javacc.TRMultiply;
import org.melnolin.sn.protocol.message.parser.javacc.TROR;
import org.melnolin.sn.protocol.message.parser.javacc.TROption;
import org.melnolin.sn.protocol.message.parser.javacc.TRPower;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.TRShift;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextEntry;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextEntryLite;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextPart;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextPartLite;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextSegment;
import org.melnolin.sn.protocol.message.parser.javacc.TRXOR;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.UnitUtil;

public abstract class MessageInterpreter implements ParserVisitor {

	/**
	 * Starting value for the sensitivity search (1e10); if no perturbed pass beats it, the
	 * sensitivity is reported as 0.
	 */
	protected static final double LARGE_PRECISION = 100e8;

	/**
	 * Upper bound applied to the computed sensitivity when limitSensitivity is set.
	 */
	protected static final double LSB_PRECISION = 1;

	protected static final String STREAM_INDICATOR = "%#";

	/**
	 * Scratch buffer written by removeRW; that method is static synchronized, so only one caller
	 * fills it at a time.
	 */
	private static char[] argStringBuffer = new char[15];
	/**
	 * Number of float mantissa steps per power of two; getFloatPrec divides 2^exponent by it to
	 * get the gap between adjacent floats.
	 */
	private static final double FLOAT_DIVISOR = Math.pow(2, 23);
	/**
	 * Same as FLOAT_DIVISOR for 52-bit double mantissas, used by getDoublePrec.
	 */
	private static final double DOUBLE_DIVISOR = Math.pow(2, 52);
	/**
	 * Session callback that supplies argument bytes, cached values and precisions, interpreter
	 * variables and the device root parse node.
	 */
	protected DeviceCallable sessionCB;
	protected String currentParameter;
	/**
	 * DEFAULT is the normal pass; SENSITIVITY and ACCURACY are the re-evaluation passes in which
	 * arguments and cross-references get shifted.
	 */
	protected ProcessMode processMode = ProcessMode.DEFAULT;

	/**
	 * Word order used by fetchArgument for lowercase types; TROption switches it to 16- or 32-bit
	 * words.
	 */
	protected EndianMode endianMode = EndianMode.ENDIAN_8;

	/**
	 * Inputs counted during the DEFAULT pass; derivate inputs are also counted separately so they
	 * can be subtracted from the number of combinations.
	 */
	protected int parameterArgCount = 0;
	protected int derivateArgCount = 0;
	protected int parameterAccuracyCount = 0;
	/**
	 * Ordinal of the current argument or cross-reference within one pass; compared with
	 * combinationMask to decide whether that input is perturbed.
	 */
	protected int parameterArgIndex = 0;

	/**
	 * In SENSITIVITY mode mask/2 selects the input and mask%2 the sign; in ACCURACY mode bit k
	 * gives the sign for input k.
	 */
	protected int combinationMask = 0;
	/**
	 * Last non-zero shift applied to an input; TRFunction clears it before its argument and hands
	 * it to the two-argument function form.
	 */
	protected double combinationPrecision = 0d;

	protected int parameterCrossRefCount = 0;
	protected int derivateCrossRefCount = 0;

	protected boolean useCache = true;
	protected boolean writeCache = true;

	/**
	 * Set when argument bytes run short or a cross-reference cannot be resolved;
	 * visit(TRExpression) then answers "?".
	 */
	protected boolean missingArg = false;

	/**
	 * 1 when the last fetched argument type contains x or X, which turns on hex mode with the
	 * argument's byte length.
	 */
	protected int hexArg = 0;

	protected int argLen = 0;

	/**
	 * Counts of inputs marked with '<' and '>' in their image, collected in the DEFAULT pass only.
	 */
	protected int readOnlyArgCount = 0;
	protected int writeOnlyArgCount = 0;

	/**
	 * Raw bytes of the current message, filled by initArgs.
	 */
	protected byte[] arguments;

	/**
	 * Byte offset of the next argument; each argument advances it by its length and every
	 * combination pass rewinds it.
	 */
	protected int argIndex = 0;

	protected long argTimestamp = 0;
	/**
	 * Newest argument timestamp seen among resolved cross-references; getArgTimestamp(true) merges
	 * it with argTimestamp.
	 */
	protected long crossRefTimestamp = 0;

	protected SNPNode root;
	
	protected int currentMsg = 0;

	/**
	 * Set by TRDeclaration when the declared name starts with '#'.
	 */
	protected boolean currentHidden = false;

	/**
	 * True while a TRPrecision node is being evaluated; suppresses caching and DEFAULT-mode
	 * counting of arguments.
	 */
	protected boolean accuracyCalculation = false;

	/**
	 * Dotted scope path used when resolving parameter names; TRDataStructureEnd removes its last
	 * segment.
	 */
	protected String currentScope = null;

	protected boolean displayHidden = false;

	protected boolean advanced = true;

	protected boolean development = true;

	protected boolean convertUnit = false;
	
	protected boolean excludeMode = false;
	
	protected boolean limitSensitivity = false;
	
	protected int headerLevel = 9;
	
	protected boolean includeInvalidArgs = false;

	/**
	 * Numeric raw value most recently handed to a list for label lookup.
	 */
	protected Number listRawValue = null;

	/**
	 * True while children of a TRDerivate node are visited, so their inputs are neither perturbed
	 * nor counted as combination inputs.
	 */
	protected boolean derivate = false;

	/**
	 * True while an argument's own precision child is evaluated, making nested arguments use
	 * fetchArgBasic with no counting or perturbation.
	 */
	protected boolean argAccuracyExpressionCalculation = false;
	
	protected Operand lastArgValue = null;
	
	/**
	 * Last exception passed to handleException, kept after the warning is reported.
	 */
	protected Exception exception = null;
	
	protected void handleException(Exception e){
		Notification.report("Interpreter",Severity.WARNING, e.getMessage());
		exception = e;
	}

	/**
	 * Shortcut for parameters whose interpreter variables say they are linear: the result is the
	 * fetched argument times the coefficient, paired with a precision and accuracy computed
	 * earlier. With no argument type the coefficient itself is the value. Returns null when the
	 * calculation is not linear or the fetched argument is not a Number, such as "?" for missing
	 * bytes or a hex text.
	 */
	public static Operand calculateLinearValue(InterpreterParameterVars v, byte[] arguments, double precision, double accuracy) {
		if (v.linear_calculation) {
			if (v.arg_type == null) {
				return new Operand(v.coeficient, precision, accuracy);
			} else {
				Serializable argValue = fetchArgument(arguments, v.arg_index, v.arg_length, v.arg_type,
						v.endian);
				// A NaN marks an invalid reading, so it is passed on unscaled instead of being
				// multiplied.
				if ((argValue instanceof Double) && ((Double) argValue).isNaN()) {
					return new Operand(argValue, precision, accuracy);
				}
				if (argValue instanceof Number){
					Number value; 
					// check if float
					if (isFloat(v.arg_type)) {
						// Float types keep fractions: an argument of 1.5 with coefficient 2 gives
						// 3.0.
						value = ((Number)argValue).doubleValue() * v.coeficient.doubleValue();
					} else {
						// An integral coefficient keeps the result integral, e.g. 25 * 4 = 100L;
						// any other coefficient gives a double, e.g. 25 * 0.5 = 12.5.
						if ((v.coeficient instanceof Long) || (v.coeficient instanceof Integer)){
							value = ((Number)argValue).longValue() * v.coeficient.longValue();
						}else {
							value = ((Number)argValue).longValue() * v.coeficient.doubleValue();
						}
					}

					return new Operand(value, precision, accuracy);
				}
			}
		}

		return null;
	}

	@Override
	public Object visit(TRTextSegment node, Object data) {
		return node.toString();
	}

	@Override
	public Object visit(TRDataStructureEnd node, Object data) {
		if(currentScope != null) {
			// Drops the innermost scope level: "a.b.c" becomes "a.b", and a path without a dot
			// becomes null.
			int index = currentScope.lastIndexOf('.');
			currentScope = index >=0 ? currentScope.substring(0, index) : null;
		}
		return null;
	}

	@Override
	public Object visit(TRDeclaration node, Object data) {
		String image = node.toString();
		String result = null;
		if (image != null) {
			// The first character is stripped either way, so "#Temp" yields "Temp" with
			// currentHidden true, and "xTemp" yields "Temp" with it false.
			currentHidden = image.startsWith("#");
			result = image.substring(1);
		}
		return result;
	}

	@Override
	public Object visit(TRExpression node, Object data) {
		// The node's data is passed on as the list to map through only when it is a TRList; the
		// computed value is still replaced by "?" if no bytes are loaded or any argument was
		// missing.
		Object result = calculateValueAndPrecision(node, (data!= null && (data instanceof TRList) ? (TRList) data : null),data);		

		return (arguments == null || missingArg) ? "?" : result;
	}

	@Override
	public Object visit(TRHyperLink node, Object data) {
		String string = node.toString();
		String result = "";
		if (node.jjtGetNumChildren() < 1) {
			return null;
		}

		String address = (String) node.jjtGetChild(0).jjtAccept(this, data);

		if(string  == null) {
			if (!address.startsWith("http")) {
				result = "http://";    	
			}
		} else {
			result = string;
		}
		result += address;
		if (node.jjtGetNumChildren() > 1) {
			result += ":" + (String) node.jjtGetChild(1).jjtAccept(this, data);	
		}
		return result;
	}

	@Override
	public Object visit(TREquation node, Object data) {
		Object result;
		if ((node.jjtGetNumChildren() >= 2) && (data instanceof Operand)) {
			Operand left = (Operand) data;
			Serializable leftVal = left.getRawValue();
			// The value side is evaluated before the label, so any argument bytes or counters it
			// touches are consumed first.
			Object right = node.jjtGetChild(1).jjtAccept(this, data);
			result = node.jjtGetChild(0).jjtAccept(this, data);
			if (!(right instanceof Operand)) {
				return null;
			}
			Operand rigthOperand = (Operand) right;
			Serializable rightVal = rigthOperand.getRawValue();
			// A hex text on the value side is compared as a number, so "1F" becomes 31; text that
			// does not parse stays text and never matches.
			if (rightVal instanceof String) {
				int value;
				try {
					value = Integer.parseInt((String) rightVal, 16);
					rightVal = value;
				} catch (NumberFormatException e) {
				}
			}
			// Two Integers must be exactly equal; any other pair of Numbers is compared after both
			// are rounded with the coarser of the two sensitivities.
			if ((leftVal instanceof Integer) && (rightVal instanceof Integer)) {
				if (leftVal.equals(rightVal)) {
					return result;
				}
			} else if ((leftVal instanceof Number) && (rightVal instanceof Number)) {
				Number leftValue = (Number) leftVal;
				Number rightValue = (Number) rightVal;
				double left_dValue = leftValue.doubleValue();
				double right_dValue = rightValue.doubleValue();
				double sen = Math.max(left.getSensitivity(), rigthOperand.getSensitivity());
				Double left_rounded = NumUtil.getRoundedDecimal(left_dValue, sen);
				Double right_rounded = NumUtil.getRoundedDecimal(right_dValue, sen);

				if (left_rounded.doubleValue() == right_rounded.doubleValue()) {
					return result;
				}
			}
			return null;
		}
		return node.jjtGetChild(0).jjtAccept(this, data);
	}

	@Override
	public Object visit(TRList node, Object data) {
		int[] index = calculateListIndex(node);
		int cCount = node.jjtGetNumChildren();
		Serializable oldResult = null;

		if (cCount >= 1 && data instanceof Operand) {
			Operand origin = (Operand) data;
			// Works on a copy so the caller's Operand keeps its raw value while the hex text is
			// swapped for an int.
			Operand result = new Operand(origin.getRawValue(), origin.getSensitivity(), origin.getAccuracy());

			Serializable rawValue = result.getRawValue();

			if (rawValue instanceof String) {
				int value;
				try {
					// A hex raw value such as "0A" is compared as 10; text that is not hex ends
					// the lookup and returns the copy unchanged.
					value = Integer.parseInt((String) rawValue, 16);
					oldResult = result.getRawValue();
					result.setValue(value);
					rawValue = value;
				} catch (NumberFormatException e) {
					return result;
				}
			}

			if (rawValue instanceof Number) {
				listRawValue = (Number) rawValue;
			}
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				Object value = node.jjtGetChild(i).jjtAccept(this, result);
				// An equation child counts as a match whenever it returns a label; a plain child
				// returns its label every time, so it only counts when its implicit index equals
				// the raw value.
				if ((node.jjtGetChild(i).jjtGetNumChildren() > 1) && (value != null) || 
						(value != null && equalsIndex(rawValue,index[i]))) {
					if (value.equals("NaN")) {
						return Double.NaN;
					}

					return removeTransitMarker(value.toString());
				}
			}
			// No entry matched, so the original hex text is restored before the copy is returned.
			if (oldResult != null) {
				result.setValue(oldResult);
			}
			return result;

		}
		return null;
	}

	private boolean equalsIndex(Object index, int listIndex) {
		// Integer and Long must match exactly, Double is rounded first (2.6 matches index 3), and
		// any other type such as text never matches.
		if (index instanceof Integer) {
			if ( ((Integer) index).intValue() != listIndex) {
				return false;
			}
		} else if (index instanceof Long) {
			if ( ((Long) index).longValue() != listIndex) {
				return false;
			}
		} else if (index instanceof Double) {
			if ( Math.round((Double) index) != listIndex) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public Object visit(TRCrossReference node, Object data) {
		Object result = null;

		String string = node.toString();
		Operand ref;

		if (node.jjtGetNumChildren() < 1) {
			return null;
		}
		Object o = node.jjtGetChild(0).jjtAccept(this, data);
		SNPNode deviceNode = sessionCB.getRootParseNode();
		
		if (o instanceof String) {
			String paraName = o.toString();
			ParaInterpreter referencedParameter = new ParaInterpreter();
			if (accuracyCalculation) {
				referencedParameter.setAccuracyCrossReferenceSkip(true);  
			}
			referencedParameter.init(sessionCB, paraName, currentScope);
			if (deviceNode != null) {
				Object refResult = deviceNode.jjtAccept(referencedParameter, null);
				if (refResult == null) {
					Notification.report("MessageInterpreter", Severity.WARNING, "Unable to resolve cross reference: "+o);
				}
				// Keeps the newest timestamp among all references so the cached value's timestamp
				// covers them; the parameter form includes the referenced parameter's own
				// cross-references.
				long refArgTimestamp = referencedParameter.getArgTimestamp(true);
				if (refArgTimestamp > crossRefTimestamp) {
					crossRefTimestamp = refArgTimestamp;
				}
				if (refResult instanceof Operand) {
					result = refResult;
				} else if (refResult instanceof Serializable) {
					result = new Operand((Serializable)refResult);
				}
			}
		} else {
			if (o instanceof Operand) {
				Operand msg = (Operand) o;
				if ( (msg.getValue() instanceof Integer) && (node.jjtGetNumChildren() >= 2)) {
					Object arg = node.jjtGetChild(1).jjtAccept(this, data); 
					if (arg instanceof Operand) {
						Operand argn = (Operand) arg;
						if (argn.getValue() instanceof Integer) {
							int messageIndex = (Integer) msg.getValue();
							int argIndex = (Integer) argn.getValue();
							ArgumentInterpreter argInterpreter = new ArgumentInterpreter();
							argInterpreter.init(sessionCB, messageIndex,argIndex);
							if (deviceNode != null) {
								Object refResult = deviceNode.jjtAccept(argInterpreter, null);
								if (refResult == null) {
									// Only warns when the message already has arguments available,
									// so references to messages not yet received stay quiet.
									if (sessionCB.getArguments(messageIndex, false, true) != null) {
										Notification.report(this.toString(), Severity.WARNING, "Unable to resolve cross reference: %v:"+messageIndex+"$"+argIndex);
									}
								}
								long refArgTimestamp = argInterpreter.getArgTimestamp(false);
								if (refArgTimestamp > crossRefTimestamp) {
									crossRefTimestamp = refArgTimestamp;
								}
								// An ArgumentInterpreter may answer with a wrapper, whose value is
								// unwrapped and turned into an Operand if needed.
								if (refResult instanceof ArgumentWrapper) {
									ArgumentWrapper wrapper = (ArgumentWrapper) refResult;
									Object value = wrapper.value;
									if (value instanceof Operand) {
										result = value;
									} else if (value instanceof Serializable) {
										result = new Operand((Serializable)value);
									}
								} else if (refResult instanceof Operand) {
									result = refResult;
								} else if (refResult instanceof Serializable) {
									result = new Operand((Serializable)refResult);
								}
							}
						}
					}
				}
			}
		}
		if ((processMode == ProcessMode.ACCURACY) || (processMode == ProcessMode.SENSITIVITY)) {
			// Derivate references are never shifted; others are shifted in place via setValue on
			// the returned Operand.
			if ((result != null) && !derivate) {
				ref = (Operand) result;
				result = ref;
				double var = 0;
				Serializable value = ref.getRawValue();
				if (processMode == ProcessMode.SENSITIVITY) {
					var = ref.getSensitivity(); 
					// Sensitivity passes shift one input at a time: mask 5 gives div 2 and mod 1,
					// so only the third input moves, downwards by its sensitivity.
					int div = combinationMask / 2;
					int mod = combinationMask % 2;

					if (parameterArgIndex == div) {
						if (mod == 1) {
							var = -var;
						}
					} else {
						var = 0;
					}
				} else {
					var = ref.getAccuracy(); 

					// Accuracy passes shift every input at once; bit k of the mask chooses the
					// sign, so mask 0b101 adds accuracy to inputs 0 and 2 and subtracts it from
					// input 1.
					int invertMask = (combinationMask >> parameterArgIndex) & 0x01;
					if (invertMask == 0) {
						var = -var;  
					}
				}

				if (var != 0) {
					combinationPrecision = var;
				}
				ref.setValue(addPrecision(value,var));
			}
		} else {
			// Only references that carry a real accuracy count towards the accuracy pass; a NaN
			// accuracy does not.
			if ((result != null) && !Double.isNaN(((Operand)result).getAccuracy())) {
				parameterAccuracyCount++;
			}
			parameterCrossRefCount++;
			if (derivate) {
				derivateCrossRefCount++;
			}

			if ((string != null) && string.contains("<")) {
				readOnlyArgCount++;
			} else if ((string != null) && string.contains(">")) {
				writeOnlyArgCount++;
			}
		}
		
		// Advanced in every mode so that arguments and references keep the same ordinal in every
		// pass.
		parameterArgIndex++;
		// A null result or one that prints as "?" marks the whole expression as missing data.
		if ((result == null) || (result.toString().equals("?"))) {
			missingArg = true;
		}
		return result;
	}

	@Override
	public Object visit(TRDerivate node, Object data) {
		derivate  = true;
		Object result = null;
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			Object r = node.jjtGetChild(i).jjtAccept(this, data);
			if (i == 0) {
				result = r;
			}
		}
		derivate = false;
		return result;
	}

	@Override
	public Object visit(TROR node, Object data) {
		return logicalOperation(node, data, Operand.Operators.OR);
	}

	@Override
	public Object visit(TRXOR node, Object data) {
		return logicalOperation(node, data, Operand.Operators.XOR);
	}

	@Override
	public Object visit(TRAND node, Object data) {
		return logicalOperation(node, data, Operand.Operators.AND);
	}

	@Override
	public Object visit(TRShift node, Object data) {
		// Folds the children left to right into a long starting at 0; the operator for each
		// position is taken from the node image via opCalc, and children that do not yield an
		// Operand are skipped.
		Operand tmp = new Operand(0L);
		int cCount = node.jjtGetNumChildren();
		for (int i = 0; i < cCount; i++) {
			Object result = node.jjtGetChild(i).jjtAccept(this, data);
			if (result instanceof Operand) {
				tmp = Operand.bitCalc(i, tmp, (Operand) result, Operand.opCalc(i, node.toString()));
			}
		}
		return tmp;
	}

	@Override
	public Object visit(TRAdd node, Object data) {
		// Same left-to-right fold as TRShift but with numeric arithmetic starting from 0.0.
		Operand tmp = new Operand(0.0d);
		int cCount = node.jjtGetNumChildren();
		for (int i = 0; i < cCount; i++) {
			Object result = node.jjtGetChild(i).jjtAccept(this, data);
			if (result instanceof Operand) {
				tmp = Operand.numCalc(i, tmp, (Operand) result, Operand.opCalc(i, node.toString()));
			}
		}
		return tmp;
	}

	@Override
	public Object visit(TRMultiply node, Object data) {
		Operand tmp = new Operand(0.0d);
		int cCount = node.jjtGetNumChildren();
		for (int i = 0; i < cCount; i++) {
			Object result = node.jjtGetChild(i).jjtAccept(this, data);
			if (result instanceof Operand) {
				tmp = Operand.numCalc(i, tmp, (Operand) result, Operand.opCalc(i, node.toString()));
			}
		}
		return tmp;
	}

	@Override
	public Object visit(TRPower node, Object data) {
		// Every position uses POW, so a chain of children is folded as repeated powers from left
		// to right.
		Operand tmp = new Operand(0.0d);
		int cCount = node.jjtGetNumChildren();
		for (int i = 0; i < cCount; i++) {
			Object result = node.jjtGetChild(i).jjtAccept(this, data);
			if (result instanceof Operand) {
				tmp = Operand.numCalc(i, tmp, (Operand) result, Operand.Operators.POW);
			}
		}
		return tmp;
	}

	@Override
	public Object visit(TRFunction node, Object data) {
		Object result = null;
		// Cleared first so that only a shift made while evaluating this function's argument can
		// select the two-argument form.
		combinationPrecision = 0;
		Object token = node.jjtGetChild(0).jjtAccept(this, data);
		if (token instanceof Operand) {
			try {
				if (((processMode == ProcessMode.SENSITIVITY) || (processMode == ProcessMode.ACCURACY)) &&
						(combinationPrecision != 0)) {
					// In a combination pass that shifted an input, the function receives the shift
					// amount as well as the shifted argument.
					result = FunctionUtil.calculateBiFunction(node.toString(), (Operand)token, combinationPrecision);
				} else {
					result = FunctionUtil.calculateFunction(node.toString(), (Operand)token);
				}
			} catch (SNException e) {
				// A failing function gives null as its value; the exception is reported and kept
				// in exception.
				handleException(e);
			}
		}
		return result;
	}

	@Override
	public Object visit(TRInteger node, Object data) {
		Operand result = null;
		try {
			String string = node.toString();
			if (string.startsWith("0x")) {
				int value = Integer.parseInt(string.substring(2), 16);
				result = new Operand(Integer.toHexString(value).toUpperCase(), 1.0);
				result.setHexMode(string.length() -2);
			} else {
				result = new Operand(Integer.parseInt(string), 1.0);
			}

		} catch (NumberFormatException e) {
			result = parseLong(node.toString());
		}
		return result;
	}

	@Override
	public Object visit(TRFloat node, Object data) {
		Operand result = null;
		try {
			String value = node.toString();
			int decimalPointPos = value.indexOf('.');
			// The number of digits after the point sets the precision: "3.25" has two decimals,
			// giving 0.01.
			int decimals = value.length() - decimalPointPos - 1;
			double precision = 1.0d;
			if (decimals > 0) {
				precision = Math.pow(10, decimals*-1.0); 
			}
			double tmp = Double.parseDouble(value);
			result =  new Operand(tmp, precision);

		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}

	@Override
	public Object visit(TRPrecision node, Object data) {
		accuracyCalculation = true;
		Double result = Double.NaN;
		if (node.jjtGetNumChildren() > 0) {
			if (currentParameter != null) {
				if (!sessionCB.getDynamicAccuracy(currentParameter)) {
					sessionCB.setDynamicAccuracy(currentParameter, true);
				}

			}
			Object tmp;
			if (argAccuracyExpressionCalculation){
				// Inside an argument's precision the expression is read with the plain argument
				// fetch, so no counters or perturbations change.
				tmp = calculatePrecisionExpression((TRExpression) node.jjtGetChild(0),data);
			} else {
				tmp = node.jjtGetChild(0).jjtAccept(this, data);
			}
			if ((tmp != null) && (tmp instanceof Operand)) {
				Serializable value = ((Operand)tmp).getRawValue();
				if (value instanceof Double) {
					result = (Double)value;
				} 
				if (value instanceof Number) {
					result = ((Number)value).doubleValue();
				} 
			}	
		} else {
			result = Double.parseDouble(node.toString());
		}
		accuracyCalculation = false;
		return result;
	}

	private Object calculatePrecisionExpression(TRExpression node, Object data){
		Object result;
		// A bare argument is fetched directly; that still advances argIndex, so the accuracy bytes
		// are taken from the bytes after the owning argument.
		if (node.jjtGetChild(0) instanceof TRArgument){
			return fetchArgBasic((TRArgument) node.jjtGetChild(0), data);
		}

		result = node.jjtGetChild(0).jjtAccept(this, data); 
		if (node.jjtGetNumChildren() > 1){
			// The mask sub-expression is visited only for its effects on the interpreter's state;
			// its value is discarded.
			node.jjtGetChild(1).jjtAccept(this, data);  // process mask sub expressions
		}
		return result;
	}

	@Override
	public Object visit(TRTextEntry node, Object data) {
		// Children are joined with single spaces; a null child adds nothing but its separator is
		// still written, so "a", null, "b" gives "a  b".
		StringBuilder result = new StringBuilder();
		int cCount = node.jjtGetNumChildren();
		for (int i = 0; i < cCount; i++) {
			Object r = node.jjtGetChild(i).jjtAccept(this, data);
			if (r != null) {
				result.append(r.toString());
			}
			if (i < cCount - 1) {
				result.append(" ");
			}
		}
		return result.toString();
	}

	@Override
	public Object visit(TRTextEntryLite node, Object data) {
		StringBuilder result = new StringBuilder();
		int cCount = node.jjtGetNumChildren();
		for (int i = 0; i < cCount; i++) {
			Object r = node.jjtGetChild(i).jjtAccept(this, data);
			if (r != null) {
				result.append(r.toString());
			}
			if (i < cCount - 1) {
				result.append(" ");
			}
		}
		return result.toString();
	}

	@Override
	public Object visit(TRTextPart node, Object data) {
		return node.toString();
	}

	@Override
	public Object visit(TRDataStructureBegin node, Object data) {
		return node.toString();
	}

	@Override
	public Object visit(TRTextPartLite node, Object data) {
		return node.toString();
	}

	/**
	 * Plain fetch used inside precision expressions: reads at argIndex, advances it, sets zero
	 * sensitivity and updates no counters.
	 */
	protected Object fetchArgBasic(TRArgument node, Object data){
		String argString = node.toString();
		int len = argLength(argString);
		Serializable argument =  fetchArg(argIndex, len, node.toString());
		argIndex += len;
		Operand result = new Operand(argument, 0);
		result.setHexMode(hexArg > 0 ? len: 0);
		return result;
	}

	@Override
	public Object visit(TRArgument node, Object data) {
		if (argAccuracyExpressionCalculation) return fetchArgBasic(node,data);

		String argString = node.toString();
		int len = argLength(argString);
		// The offset is taken before the precision child is evaluated, because that child may
		// consume further bytes.
		Serializable argument =  fetchArg(argIndex, len, node.toString());
		argIndex += len;
		double argPrecision = 0.0d;
		if ((node.jjtGetNumChildren() > 0) && (node.jjtGetChild(0) instanceof TRPrecision)) {
			argAccuracyExpressionCalculation = true;
			// TRPrecision always returns a Double, so this cast holds; NaN means no accuracy could
			// be worked out.
			argPrecision = (Double) node.jjtGetChild(0).jjtAccept(this, data);
			argAccuracyExpressionCalculation = false;
		}

		if (!derivate && (processMode == ProcessMode.SENSITIVITY)) {

			int div = combinationMask / 2;
			int mod = combinationMask % 2;

			// Float types move by the gap to the next representable value, all other types by 1,
			// e.g. an integer 7 becomes 8 or 6.
			argPrecision = getArgPrecision(argString, argument);

			if (parameterArgIndex == div) {
				if (mod == 1) {
					argPrecision = -argPrecision;
				}
			} else {
				argPrecision = 0;
			}
			argument = addPrecision(argument, argPrecision);
		} else if (!derivate && (processMode == ProcessMode.ACCURACY) && (node.jjtGetNumChildren() > 0) &&
				(node.jjtGetChild(0) instanceof TRPrecision)) {
			// Only arguments that declare a precision are shifted in accuracy passes; the bit for
			// this input's ordinal picks adding or subtracting.
			int invertMask = (combinationMask >> parameterArgIndex) & 0x01;
			if (invertMask == 0) {
				argPrecision = -argPrecision;
			}

			argument = addPrecision(argument, argPrecision);
		} else {
			if ((processMode == ProcessMode.DEFAULT) && (node.jjtGetNumChildren() > 0) && (node.jjtGetChild(0) instanceof TRPrecision)) {
				parameterAccuracyCount++;
			}
			// Counting happens in the DEFAULT pass only, so the re-evaluations in the other modes
			// do not count the same argument twice.
			if(!accuracyCalculation && (processMode == ProcessMode.DEFAULT)) {
				parameterArgCount++;
				if (derivate) {
					derivateArgCount++;
				}

				if (argString.contains("<")) {
					readOnlyArgCount++;
				} else if (argString.contains(">")) {
					writeOnlyArgCount++;
				}
			}
			// In the DEFAULT pass the argument carries no shift, so its Operand sensitivity is 0.
			argPrecision = 0;
		}

		parameterArgIndex++;
		if (argPrecision != 0) {
			combinationPrecision = argPrecision;
		}
		Operand result = new Operand(argument, argPrecision);
		result.setHexMode(hexArg > 0 ? len: 0);
		return result;
	}

	@Override
	public Object visit(TROption node, Object data) {
		// "%e" selects 16-bit words and "%E" 32-bit words for later lowercase fetches; any other
		// option leaves the mode as it is.
		String s = node.toString();
		if (s.equals("%e")) {
			endianMode = EndianMode.ENDIAN_16;
		} else if (s.equals("%E")) {
			endianMode = EndianMode.ENDIAN_32;
		}
		return null;
	}

	protected static int argLength(String argString) {
		// Byte length of an argument type after removing the '<' and '>' markers. Integer letters
		// accept a bit count, so "%i24" is 3 bytes; a count that is not a multiple of 8, such as
		// "%u12", or one that does not parse, is reported and falls back to 2. Without a count the
		// length is 2, except h/c/b/B at 1, "%lf" and other L types at 8, "%Lf" at 10, "%hf" at 2
		// and l/d/f/F at 4. Unknown types give 0.
		int result = 0;
		String argStringTrue = removeRW(argString);

		// String arguments are sized by StringUtil before any of the numeric rules are tried.
		if (StringUtil.isStringArgument(argStringTrue)) {
			result = StringUtil.getStringArgumentLength(argStringTrue);	
		} else if (argStringTrue.charAt(0) == '%') {
			if ((argStringTrue.charAt(1) == 'i') || (argStringTrue.charAt(1) == 'u') || (argStringTrue.charAt(1) == 'x') || 
					(argStringTrue.charAt(1) == 'j') || (argStringTrue.charAt(1) == 'J') || (argStringTrue.charAt(1) == 'k') || 
					(argStringTrue.charAt(1) == 'K') || (argStringTrue.charAt(1) == 'I') || (argStringTrue.charAt(1) == 'U') ||
					(argStringTrue.charAt(1) == 'X')) {
				if (argStringTrue.length() > 2) {
					try {
						int parsed = Integer.parseInt(argStringTrue.substring(2, argStringTrue.length()));
						if ((parsed % 8) == 0) {
							return parsed / 8;
						} else {
							Notification.report("MessageInterpreter", Severity.WARNING, "Invalid argument bit count given. ");
						}
					} catch (Exception e) {
						Notification.report("MessageInterpreter", Severity.WARNING, " Argument parsing error: " + argString + " " + argStringTrue);
					}
				}
				result = 2;
			} else if (argStringTrue.equalsIgnoreCase("%hf") || (argStringTrue.equalsIgnoreCase("%hF"))) {
				result = 2;
			} else {
				if ((argStringTrue.charAt(1) == 'h') || (argStringTrue.charAt(1) == 'c') || 
						(argStringTrue.charAt(1) == 'b') || (argStringTrue.charAt(1) == 'B')) {
					result = 1;
				} else if (argStringTrue.equals("%Lf") || argStringTrue.equals("%LF")) {
					result = 10;
				} else if ((argStringTrue.charAt(1) == 'L') || 
						(argStringTrue.equals("%lf") || argStringTrue.equals("%lF"))) {
					result = 8;
				} else if ((argStringTrue.charAt(1) == 'l') || (argStringTrue.charAt(1) == 'd')|| (argStringTrue.charAt(1) == 'f') 
						|| (argStringTrue.charAt(1) == 'F')) {
					result = 4;
				} 
			}
		}
		return result;
	}

	protected Serializable fetchArg(int offset, int currentLength, String argString) {
		Serializable result;
		hexArg = 0;
		argLen = currentLength;
		// When fewer bytes remain than the type needs, the argument is "?" and missingArg is set,
		// yet hex mode is still flagged so the placeholder keeps its hex width.
		if ((arguments == null) || (arguments.length < offset + currentLength)) {
			missingArg = true;

			if (argString.contains("x") || argString.contains("X")) {
				hexArg = 1;
			}

			return "?";
		} 

		result =  fetchArgument(arguments, offset, currentLength, argString, endianMode);
		if (argString.contains("x") || argString.contains("X")) {
			hexArg = 1;
		}
		return result;
	}

	protected static boolean isFloat(String string) {
		// Any f or F in the type counts, so "%lF" and "%Lf" are float types too.
		return (string.contains("f") || string.contains("F"));
	}

	public static boolean isLongInteger(String string) {
		return string != null && string.startsWith("%L") ; 
	}

	/**
	 * Reinterprets raw bits as a float: for "%f" or "%F" the Integer 0x3F800000 becomes 1.0, and
	 * for "%lf" or "%lF" a Long's bits become a double. Any other type returns the argument
	 * unchanged.
	 */
	protected static Serializable parseFloat(String conv, Serializable argument) {
		if (conv.equalsIgnoreCase("%f")) {
			int tmp = ((Integer)argument).intValue();
			double f = Float.intBitsToFloat(tmp);
			return f;
		} else if (conv.equalsIgnoreCase("%lf")) {
			long tmp = ((Long)argument).longValue();
			double f = Double.longBitsToDouble(tmp);
			return f;
		}

		return argument;
	}

	/**
	 * Must be called before an expression is visited so that arguments and currentMsg refer to the
	 * same message; resetIndex rewinds the byte cursor to the start of that message.
	 */
	protected void initArgs(int msgId, boolean fetchArgs, boolean resetIndex, boolean notifyChanges) {
		if (resetIndex) {
			argIndex = 0;
		}
		currentMsg = msgId;
		if (fetchArgs) {
			arguments = sessionCB.getArguments(msgId, notifyChanges, includeInvalidArgs);
		}
	}

	/**
	 * Computes an expression's value, sensitivity and accuracy, and the list label when a list is
	 * given. Cached results are used when the session reports them in sync; otherwise a DEFAULT
	 * pass evaluates the expression, SENSITIVITY passes shift one input at a time to find the
	 * smallest change, and ACCURACY passes shift all inputs together to find the largest change.
	 * argIndex is rewound for each pass and left after the expression at the end. Synchronized
	 * because the passes share this instance's fields.
	 */
	protected synchronized Operand calculateValueAndPrecision(TRExpression node, TRList list, Object data) {

		parameterArgCount = 0;
		derivateArgCount = 0;
		parameterCrossRefCount = 0;
		derivateCrossRefCount = 0;
		parameterAccuracyCount = 0;
		parameterArgIndex = 0;
		combinationMask = 0;
		readOnlyArgCount = 0;
		writeOnlyArgCount = 0;
		int argIndexStart = argIndex;

		processMode = ProcessMode.DEFAULT;
		// Interpreter variables hold the counts and byte length recorded for this parameter, which
		// let a cached path restore the state a full evaluation would have left.
		InterpreterParameterVars v = sessionCB.getInterpreterVars(currentParameter, currentScope, false);
		if (useCache && !accuracyCalculation && (currentParameter != null) && 
				sessionCB.isValueSynced(currentParameter) && ((list == null) || sessionCB.isListValuesSynced(currentParameter))) {
			//return cached value
			Operand v2 = sessionCB.getCachedValue(currentParameter);
			if (v2!=null){
				long timestamp = sessionCB.getCachedTimestamp(currentParameter);
				if ((v != null) && (timestamp > 0))  {
					argTimestamp = timestamp;
					// The cached value still consumes its bytes: the cursor skips arg_length so
					// later arguments of the message are read from the right offset.
					argIndex = argIndexStart + v.arg_length;
					parameterArgCount = v.parameter_arg_count;
					derivateArgCount = v.derivateArgCount;
					parameterCrossRefCount = v.parameter_crossref_count; 
					derivateCrossRefCount = v.derivateCrossrefCount;
					parameterAccuracyCount = v.parameter_accuracy_count;
					readOnlyArgCount = v.read_only_arg_count;
					writeOnlyArgCount = v.write_only_arg_count;
					hexArg = v.hex_arg;
					argLen = v.arg_length;
					return new Operand(v2.getRawValue(), sessionCB.getCachedPrecision(currentParameter), sessionCB.getCachedAccuracy(currentParameter));
				}
			}
		} else if (useCache && !accuracyCalculation && (currentParameter != null) && sessionCB.isPrecisionSynced(currentParameter) && 
				(v != null) && v.linear_calculation) {
			double preCalculatedPrecision = sessionCB.getCachedPrecision(currentParameter);
			if (preCalculatedPrecision != 0) {
				Operand result = calculateLinearValue(v, arguments, preCalculatedPrecision, sessionCB.getCachedAccuracy(currentParameter));
				if (result != null) {
					argTimestamp = sessionCB.getLastUpdated(currentMsg);
					argIndex = argIndexStart + v.arg_length;
					parameterArgCount = v.parameter_arg_count;
					derivateArgCount = v.derivateArgCount;
					parameterCrossRefCount = v.parameter_crossref_count; 
					derivateCrossRefCount = v.derivateCrossrefCount; 
					parameterAccuracyCount = v.parameter_accuracy_count;
					readOnlyArgCount = v.read_only_arg_count;
					writeOnlyArgCount = v.write_only_arg_count;
					hexArg = v.hex_arg;
					argLen = v.arg_length;
					if (writeCache) {
						sessionCB.setCachedValue(currentParameter, result, argTimestamp);
					}
					return result;
				}	
			}	
		}

		Object value = node.jjtGetChild(0).jjtAccept(this, data);

		// Child 1 holds the mask sub-expression; it is visited for its effects and its value is
		// not used.
		if (node.jjtGetNumChildren() > 1){
			node.jjtGetChild(1).jjtAccept(this, data);  // process mask sub expressions
		}

		Operand result;

		int argIndexEnd = argIndex;
		if (value instanceof Operand) {
			result = (Operand) value;
			Double originalValue = toDouble(result.getRawValue());
			// A non-numeric result, such as hex text or "?", gets no sensitivity or accuracy
			// search; it is only mapped through the list and cached.
			if (originalValue == null) {
				processMode = ProcessMode.DEFAULT;
				argIndex = argIndexEnd;
				if (list != null) {
					Object stringValue = list.jjtAccept(this, result);
					result.setValue((Serializable)stringValue);
				}
				if ((currentParameter != null) && !accuracyCalculation && writeCache) {
					sessionCB.setCachedValue(currentParameter, result, getArgTimestamp (parameterCrossRefCount > 0 ? true : false));
				}
				return result;
			}

			Double compareValue;
			Double sensitivity = LARGE_PRECISION;
			// Number of inputs that take part in the combination passes: arguments plus
			// cross-references counted in the DEFAULT pass, minus those inside derivate nodes.
			int combinationIndex = parameterArgCount + parameterCrossRefCount - (derivateArgCount + derivateCrossRefCount);

			sensitivity = sessionCB.getCachedPrecision(currentParameter);
			if (useCache && (currentParameter != null) && (sensitivity != 0) && sessionCB.isPrecisionSynced(currentParameter) && !Double.isNaN(sensitivity)) {
				// cached precision is reused
			} else {
				sensitivity = LARGE_PRECISION;
				processMode = ProcessMode.SENSITIVITY;
				// Two passes per input, one shifting it up and one down. For arg*10 with an
				// integer arg of 7, the passes give 80 and 60, both 10 away from 70, so the
				// sensitivity is 10.
				for (int i = 0 ;i < combinationIndex * 2; i++) {
					parameterArgIndex = 0;
					combinationMask = i;
					argIndex = argIndexStart;
					Object combinationValue = node.jjtGetChild(0).jjtAccept(this, data);
					if (combinationValue instanceof Operand) {
						compareValue =  compareVal(originalValue,((Operand)combinationValue).getRawValue());
						// Passes that do not change the value (difference 0) are ignored, so an
						// input that has no effect cannot make the sensitivity zero.
						if ((compareValue != null) && (compareValue < sensitivity) && (compareValue > 0)) {
							sensitivity = compareValue;
						}
					}
				}
			}

			double accuracy = Double.NaN;
			if (!accuracyCalculation) {
				Double cachedAccuracy = sessionCB.getCachedAccuracy(currentParameter);
				if (useCache && (currentParameter != null) && sessionCB.isAccuracySynced(currentParameter) && !Double.isNaN(cachedAccuracy)) {
					accuracy =  cachedAccuracy; //use old
				} else {
					processMode = ProcessMode.ACCURACY;

					// Only run when at least one input declares an accuracy; otherwise the
					// accuracy stays NaN.
					if ( parameterAccuracyCount > 0 ) {
						accuracy = 0;
						// One pass per sign pattern over all inputs. With a = 10 ±0.5 and b = 4
						// ±0.1, a+b = 14 and the four passes give 13.4, 14.4, 13.6 and 14.6, so
						// the accuracy is 0.6.
						int accuracyCombinations = (int)Math.pow(2, combinationIndex);
						for (int i = 0 ;i < accuracyCombinations; i++) {

							parameterArgIndex = 0;
							combinationMask = i;
							{
								argIndex = argIndexStart;
								Object combinationValue = node.jjtGetChild(0).jjtAccept(this, data);
								if (combinationValue instanceof Operand) {
									Serializable rawValue = ((Operand)combinationValue).getRawValue();
									compareValue =  compareVal(originalValue,rawValue);

									// A NaN from any pass makes the whole accuracy NaN and ends
									// the loop.
									if ( (rawValue instanceof Double) && Double.isNaN((Double)rawValue)) {
										accuracy = Double.NaN;
										break;
									} else {
										if ((compareValue != null) && (compareValue > accuracy) ) {
											accuracy = compareValue;
										}
									}
								}
							}
						}
					} else {
						accuracy = Double.NaN;
					}
				}
			}

			processMode = ProcessMode.DEFAULT;
			// Restores the state of the DEFAULT pass so the caller continues reading after this
			// expression's bytes.
			argIndex = argIndexEnd;

			if (sensitivity.equals(LARGE_PRECISION)) {
				sensitivity = 0.0d; // no combination changed the value
			}
			if (sensitivity > LSB_PRECISION && limitSensitivity) {
				sensitivity = LSB_PRECISION;
			}
			String sens = NumUtil.getFormattedPrecision(sensitivity);
			// The formatted precision may use a decimal comma, so it is turned into a dot before
			// being parsed back.
			Double finalSen = Double.parseDouble(sens.replace(',', '.'));
			result.setSensitivity(finalSen);
			
			result.setAccuracy(accuracy);

			// The label is chosen after the passes, so it is looked up from the unshifted value.
			if (list != null) {
				Object stringValue = list.jjtAccept(this, result); 
				result.setValue((Serializable)stringValue);
			}
			if (useCache && writeCache && (currentParameter != null) && !accuracyCalculation) {
				long timeStamp = getArgTimestamp(parameterCrossRefCount > 0 ? true : false);
				sessionCB.setCachedValue(currentParameter, result.getRawValue(),finalSen,accuracy, timeStamp);
			}

			return result;
		}
		return null;
	}

	/**
	 * Builds label-to-value pairs in list order: equation entries use their explicit value, plain
	 * entries the implicit index from calculateListIndex. A repeated label replaces the earlier
	 * value but keeps the earlier position in the map.
	 */
	protected Map<String,Operand> getListValues(TRList list) {	
		Map<String,Operand> values = new LinkedHashMap<String,Operand>();
		int[] ii = calculateListIndex(list);
		for (int i = 0; i<list.jjtGetNumChildren() ; i++) {
			if (list.jjtGetChild(i).jjtGetNumChildren() > 1) {
				TREquation eq = (TREquation) list.jjtGetChild(i);
				Object key = eq.jjtGetChild(0).jjtAccept(this, null);	
				Operand val = (Operand)eq.jjtGetChild(1).jjtAccept(this, null);
				values.put(key.toString(), val);
			} else {
				String key = list.jjtGetChild(i).jjtAccept(this, null).toString();
				values.put(key, new Operand(ii[i]));
			}
		}
		return values;
	}

	/**
	 * Returns the type with every '<' and '>' removed, e.g. "%<i" becomes "%i"; without markers
	 * the source string itself is returned. Synchronized because all callers share
	 * argStringBuffer.
	 */
	protected static synchronized String removeRW(String source) {
		char[] tmp = source.toCharArray();
		String result;
		boolean rwFound = false;
		int pos = 0;
		for (char c : tmp) {
			if ((c != '>') && (c != '<')) {
				argStringBuffer[pos++] = c;
			} else {
				rwFound = true;
			}
		}
		result = new String(argStringBuffer,0, pos);
		return rwFound ? result : source;
	}

	protected static boolean isNaNType(String type) {
		// Types that have an invalid-value marker: all float types plus the j/k/J/K integer types
		// checked by isNaNValue.
		return (isFloatType(type) || type.endsWith("j") || type.endsWith("k") || type.endsWith("J") || type.endsWith("K"));
	}

	protected static boolean isFloatType(String type) {
		return type.endsWith("f") || type.endsWith("F");
	}

	/**
	 * Marker value that stands for an invalid reading of the given type. "lf" is checked before
	 * "f" because "%lf" also ends in f; k/K types use 0, "%hj" -128, "%J" -32768, "%lj" and "%lJ"
	 * the int minimum and "%LJ" the long minimum; other types give 0.
	 */
	protected Number getNaNValue(String type) {
		if (type.toLowerCase().endsWith("lf")) {
			return Double.NaN;
		}

		if (type.toLowerCase().endsWith("f")) {
			return Float.NaN;
		}

		if (type.endsWith("j") || type.endsWith("k") || type.endsWith("J") || type.endsWith("K")) {
			if (type.endsWith("K") || type.endsWith("k")) {
				return 0;
			}
			if (type.equalsIgnoreCase("%hj")) {
				return -128;
			}
			if (type.equalsIgnoreCase("%J")) {
				return -32768;
			}
			if (type.equals("%lj") || type.equals("%lJ")) {
				return Integer.MIN_VALUE;
			}
			if (type.equals("%LJ")) {
				return Long.MIN_VALUE;
			}
		}
		return 0;
	}

	/**
	 * advanced, development and hidden are on only when the property is exactly "true"; use_cache
	 * is on unless it is "false"; convertUnit is on when absent or "true". Without properties the
	 * flags take fixed defaults and unit conversion follows UnitUtil.
	 */
	protected void parseParameters(Properties parameters) {
		if (parameters != null) {
			String advanced = parameters.getProperty("advanced");
			this.advanced = (advanced != null) && advanced.equals("true");
			String development = parameters.getProperty("development");
			this.development = (development != null) && development.equals("true");
			String hidden = parameters.getProperty("hidden");
			this.displayHidden = (hidden != null) && hidden.equals("true");
			String cache = parameters.getProperty("use_cache");
			this.useCache = (cache == null) || !cache.equals("false");
			String cu = parameters.getProperty("convertUnit");
			this.convertUnit =  (cu == null) || cu.equals("true");
		} else {
			this.development = false;
			this.advanced = false;
			this.displayHidden = false;
			this.useCache = true;
			this.convertUnit = UnitUtil.isConversionEnabled();
		}
	}
	
	/**
	 * The fourth character of a header marks its class: 'a' headers are dropped unless advanced is
	 * on and 'd' headers unless development is on. Null or shorter headers are always included.
	 */
	protected boolean isHeaderIncluded(String header) {
		if ((header == null) || (header.length() < 4)) {
			return true;
		}

		if ((header.charAt(3) == 'a') && !advanced) {
			return false;
		}

		if ((header.charAt(3) == 'd') && !development) {
			return false;
		}
		return true;
	}

	protected boolean isAdvancedHeader(String header) {
		return ((header.length() > 3) && (header.charAt(3) == 'a'));
	}

	protected boolean isDevelopmentHeader(String header) {
		return ((header.length() > 3) && (header.charAt(3) == 'd'));
	}

	/**
	 * With includeCrossRefs the newest of this expression's own arguments and its references is
	 * returned.
	 */
	protected long getArgTimestamp(boolean includeCrossRefs) {
		if (includeCrossRefs) {
			return Math.max(argTimestamp, crossRefTimestamp);
		}
		return argTimestamp;
	}

	/**
	 * Decodes one argument from the byte buffer according to its type and returns an Integer,
	 * Long, Double, hex text, string or "?" when the buffer is too short. Lowercase types follow
	 * endianMode, uppercase types are read big-endian. Invalid-value markers turn into NaN, x/X
	 * types into upper-case hex text, and float types into their floating value, in that order.
	 */
	private static Serializable fetchArgument(byte[] arguments, int offset, int currentLength, 
			String type, EndianMode endianMode) {
		String stringType = removeRW(type);
		int endian1 = 0;
		int endian2 = 1;
		int[] order2 = null;
		int shift = 1;
		int length = currentLength;
		Object result = null;

		if (arguments != null && (arguments.length >= offset + currentLength)) {
			// In 8-bit mode the low byte comes first: for two bytes 0x34 0x12 the value is 0x1234.
			if (endianMode == EndianMode.ENDIAN_8) {
				endian1 = 1;
				endian2 = 0;
				shift = 1;
				order2 = new int[] {7,6,5,4,3,2,1,0};
			} else if (endianMode == EndianMode.ENDIAN_16) {
				endian1 = 0;
				endian2 = 1;
				shift = 2;
				order2 = new int[]{6,7,4,5,2,3,0,1};
			} else if (endianMode == EndianMode.ENDIAN_32) {
				endian1 = 0;
				endian2 = 1;
				shift = 4;
				order2 = new int[]{4,5,6,7,0,1,2,3};
			}

			if (StringUtil.isStringArgument(stringType)) {
				return StringUtil.fetchStringArgument(arguments, offset, length, stringType, endianMode);
			}
			// Signed types, plus %f and %lf whose bits are reinterpreted later; 1 and 2 byte
			// values are sign-extended, so 0xFFFE reads as -2.
			if (stringType.equals("%hi") || stringType.equals("%i") || stringType.equals("%li") || 
					stringType.equals("%Li") || stringType.equals("%hj") || stringType.equals("%j") ||
					stringType.equals("%lj") || stringType.equals("%Lj") || stringType.equals("%Lx") || 
					stringType.equals("%f") || stringType.equals("%lf")) {
				if (length == 1) {
					result = (int)arguments[offset];
				} else if (length == 2) {
					int value = ((arguments[endian1 + offset] & 0xff) << 8 | arguments[endian2 + offset] & 0xff);
					result = (int) (short)value;
				} else if (length == 4) {
					// order2[4..7] names the byte that lands in each position from the most to the
					// least significant.
					long tmp = ((arguments[order2[4] + offset] & 0xff) << 24 | (arguments[order2[5] + offset] & 0xff) << 16 
							| (arguments[order2[6] + offset] & 0xff) << 8 | arguments[offset + order2[7]] & 0xff);
					result = (int)tmp; 
				} else if (length == 8) {
					long longVal = 0;
					for (int i = 0; i < length; i++) {
						longVal += (arguments[order2[i] + offset] & 0xffL) << (order2[i] * 8);
					}
					result = longVal;
				} else {
					result = null;
				}
			} else if (stringType.equals("%hu") || stringType.equals("%hx") || stringType.equals("%u") || stringType.equals("%x") ||
				stringType.equals("%hk") || stringType.equals("%k") || stringType.equals("%lk") || stringType.equals("%b") ||
				stringType.equals("%lu") || stringType.equals("%lx")) {

				if (length == 1) {
					result = arguments[offset] & 0xff;
				} else if (length == 2) {
					int value = ((arguments[endian1 + offset] & 0xff) << 8 | arguments[endian2 + offset] & 0xff);
					result = value;
				} else if (length == 4) {
					long tmp = ((arguments[order2[4] + offset] & 0xff) << 24 | (arguments[order2[5] + offset] & 0xff) << 16 
							| (arguments[order2[6] + offset] & 0xff) << 8 | arguments[offset + order2[7]] & 0xff);
					result = tmp & 0xffffffffL; 
				}  else {
					result = null;
				}

			}  else if (stringType.startsWith("%i")) {
				result = null;
				if (length > 0) {
					// Other widths such as %i24 need a length that is a multiple of the endian
					// word size, otherwise the result stays null. The words are reversed into
					// big-endian order for BigInteger, which reads two's complement, so FF FF 7F
					// gives 8388607.
					if (length % shift == 0) {
						byte[] tmp = new byte[length];
						for (int i = 0; i< length; i+= shift){
							for (int j = shift-1; j >=0; j--){  // buffer is received in "big-endian"
								tmp[i+j] = arguments[offset + length - shift - i + j];
							}
						}
						BigInteger converter = new BigInteger(tmp);
						result = converter.longValue(); 
					}
				}	
			}  else if (stringType.startsWith("%u")) {
				// Widths such as %u24 are assembled low word first; in 8-bit mode 01 02 03 gives
				// 0x030201.
				long longVal = 0;
				if (length > 0) {
					if (length % shift == 0) {
						int shift2 = (length-1)*8;
						for (int i = 0; i< length; i+= shift){
							for (int j = shift-1; j >=0; j--){  // buffer is received in "big-endian"
								longVal |= (arguments[offset + length - shift - i + j] & 0xffL) << (shift2-(i+j)*8);
							}
						}
						result = longVal & 0xffffffffL;
					}
				}	 
			}  else if (stringType.equals("%hI") || stringType.equals("%I") || stringType.equals("%lI") || 
					stringType.equals("%LI") || stringType.equals("%hJ") || stringType.equals("%J") || 
					stringType.equals("%lJ") || stringType.equals("%LJ") ||
					stringType.equals("%LX") || stringType.equals("%F") || 	stringType.equals("%lF")) {
				if (length == 1) {
					result = (int)arguments[offset];
				} else if (length == 2) {
					int value = ((arguments[offset] & 0xff) << 8 | arguments[offset + 1] & 0xff);
					result = (int) (short)value;
				} else if (length == 4) {
					int value = ((arguments[offset] & 0xff) << 24 | (arguments[offset + 1] & 0xff) << 16 
							| (arguments[offset + 2] & 0xff) << 8 | arguments[offset + 3] & 0xff);
					result = value; 
				} else if (length == 8) {
					long longVal = 0;
					for (int i = 0; i < 8; i++) {
						longVal = longVal << 8;
						longVal += arguments[offset + i] & 0xff;
					}
					result = longVal;
				} else {
					result = null;
				}
			}  else if (stringType.equals("%hU") || stringType.equals("%hX") || stringType.equals("%U") || stringType.equals("%X") ||
				stringType.equals("%hK") || stringType.equals("%K") || stringType.equals("%lK") || stringType.equals("%B") ||
				stringType.equals("%lU") || stringType.equals("%lX")) {

				if (length == 1) {
					result = arguments[offset] & 0xff;
				} else if (length == 2) {
					int value = ((arguments[offset] & 0xff) << 8 | arguments[offset + 1] & 0xff);
					result = value;
				} else if (length == 4) {
					long tmp = ((arguments[offset] & 0xff) << 24 | (arguments[offset + 1] & 0xff) << 16 
							| (arguments[offset + 2] & 0xff) << 8 | arguments[offset + 3] & 0xff);
					result = tmp & 0xffffffffL; 
				}  else {
					result = null;
				}

			}  else if (stringType.startsWith("%I")) {
				result = null;
				if (length > 0) {
					byte[] tmp = new byte[length];
					System.arraycopy(arguments, offset, tmp, 0, length);
					BigInteger converter = new BigInteger(tmp);
					result = converter.longValue(); 
				}		
			}  else if (stringType.startsWith("%U")) {
				// Arbitrary unsigned widths read big-endian, e.g. 01 02 03 gives 0x010203.
				long longVal = 0;
				if (length > 0) {
					int shift2 = (length-1)*8;
					for (int i = 0; i< length; i++){
						longVal |= (arguments[offset + i] & 0xffL) << (shift2-(i)*8);
					}
					result = longVal & 0xffffffffL;
				}	 
			}
			if (isNaNValue(result, stringType)) {
				return Double.NaN;
			}

			// Handle hex mode
			if (stringType.contains("x") || stringType.contains("X")) {
				if (result instanceof Integer) {
					result = Integer.toHexString(((Integer)result).intValue()).toUpperCase();
				} else if (result instanceof Long) {
					result = Long.toHexString(((Long)result).longValue()).toUpperCase();
				}	
			}

			// Float conversion comes last because the earlier branches return the raw bit pattern.
			if (isFloat(stringType)) { // float
				result = parseFloat(stringType, (Serializable)result); 
			}
			return (Serializable)result;
		}
		return "?"; 
	} 

	/**
	 * Folds the children with the given bit operator into a long starting at 0; children that do
	 * not yield an Operand are skipped.
	 */
	private <T extends SNPNode> Operand logicalOperation(T node, Object data, Operand.Operators op) {
		Operand tmp = new Operand(0L);
		int cCount = node.jjtGetNumChildren();
		for (int i = 0; i < cCount; i++) {
			Object result = node.jjtGetChild(i).jjtAccept(this, data);
			if (result instanceof Operand) {
				tmp = Operand.bitCalc(i, tmp, (Operand) result, op);
			}
		}
		return tmp;
	}


	/**
	 * Difference between the magnitudes of the two values, e.g. 70 and 60 give 10; a non-numeric
	 * value gives null so that pass is ignored.
	 */
	private Double compareVal(double main, Object value) {
		Double number = toDouble(value);	
		if ( number == null) {
			return null;
		}

		return Math.abs(Math.abs(main) - Math.abs(number));
	}

	/**
	 * Only Double, Long and Integer convert; any other type, including text, gives null.
	 */
	private Double toDouble(Object value) {
		if (value instanceof Double) {
			return (Double) value;
		} else if (value instanceof Long) {
			return (double) ((Long)value).longValue();
		} else if (value instanceof Integer) {
			return (double) ((Integer)value).intValue();
		}
		return null;
	}

	/**
	 * Shifts a numeric value by var, producing a double: Integer 7 shifted by 1 gives 8.0. Hex
	 * text is parsed first, so "1F" shifted by 1 gives 32.0; text that is not hex is returned
	 * unchanged.
	 */
	private Serializable addPrecision(Serializable value, double var) {
		if (value == null) {
			return null;
		}
		if (value instanceof Integer) {
			return ((Integer)value).intValue() + var;
		} else if (value instanceof Double) {
			return ((Double) value).doubleValue() + var;
		} else if (value instanceof Long) {
			return ((Long) value).longValue() + var;
		} else if (value instanceof String) {
			try {
				long longvVal = Long.parseLong((String)value,16);
				return longvVal + var; 
			} catch (Exception e) {
				// ignore and return original value
			}
		}

		return value;
	}

	/**
	 * Reports whether a decoded integer equals its type's invalid marker: 0 for k/K types, -128
	 * for "%hj", -32768 for "%J", the int minimum for "%lj" and "%lJ", the long minimum for "%LJ".
	 * The equalsIgnoreCase checks also match "%hJ" and "%j".
	 */
	private static boolean isNaNValue(Object result, String type) {

		if (result instanceof Number && (type.endsWith("j") || type.endsWith("k") || type.endsWith("J") || type.endsWith("K"))) {
			long argBit = ((Number)result).longValue();
			if (((type.endsWith("K") || type.endsWith("k")) && argBit == 0)) {
				return true;
			}
			if (type.equalsIgnoreCase("%hj") && argBit == -128) {
				return true;
			}
			if (type.equalsIgnoreCase("%J") && argBit == (short)32768) {
				return true;
			}
			if ((type.equals("%lj") || type.equals("%lJ")) && argBit == Integer.MIN_VALUE) {
				return true;
			}
			if (type.equals("%LJ") && argBit == Long.MIN_VALUE) {
				return true;
			}
		}

		return false;
	}

	protected enum ProcessMode {DEFAULT, SENSITIVITY, ACCURACY}

	/**
	 * True when the node's first child is an expression carrying a mask sub-expression and its
	 * second child is a list.
	 */
	protected static boolean isMaskListExpression(Node child) {
		if ((child.jjtGetNumChildren() > 1) && (child.jjtGetChild(0) instanceof TRExpression) && (child.jjtGetChild(1) instanceof TRList) ){
			TRExpression child0 = (TRExpression)child.jjtGetChild(0);
			if (child0.jjtGetNumChildren() > 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the mask only when it is written as an integer literal; a computed mask or a node
	 * without a second child gives null.
	 */
	protected Operand getStaticMask(Node child) {
		if (child.jjtGetNumChildren() > 1){
			Node mask  = child.jjtGetChild(1);
			if (mask instanceof TRInteger) {
				Object masktmp = child.jjtGetChild(1).jjtAccept(this, null);
				if (masktmp != null) {
					return (Operand)masktmp;
				}
			}
		}
		return null;
	}


	/**
	 * Keeps labels whose value is non-zero and uses only bits set in the mask: with mask 0b0110,
	 * values 2 and 4 are kept, 3 and 0 are dropped. A mask whose raw value is not a Number gives
	 * an empty array.
	 */
	public String[] filterOutInvalidListValues(Map<String, Operand> values, Operand mask) {
		List<String> refined = new ArrayList<String>();

		if (mask.getRawValue() instanceof Number) {
			int bitMask = ((Number) mask.getValue()).intValue();

			for (Map.Entry<String, Operand> entry : values.entrySet()) {
				Serializable value = entry.getValue().getRawValue();
				if (value instanceof Integer) {
					int _value = ((Integer)value).intValue();
					if (((bitMask) & _value) == _value &&  (_value != 0L)) {
						refined.add(entry.getKey());
					}
				} else if (value instanceof Long) {
					long _value = ((Long)value).longValue();
					if (((bitMask) & _value) == _value &&  (_value != 0L)) {
						refined.add(entry.getKey());
					}
				}
			}
		}

		return refined.toArray(new String[refined.size()]);
	}

	/**
	 * True when every bit of the value is set in the mask, so 0 always matches; both sides are cut
	 * to int first.
	 */
	protected boolean matchesMask(Object value, Object mask) {
		if ((mask instanceof Number) && (value instanceof Number)) {
			int _mask = ((Number) mask).intValue();
			int _value = ((Number)value).intValue();
			if ((_mask & _value) == _value ) {
				return true;
			}
		} 
		return false;
	}

	/**
	 * True when the condition occurs in the image and ends either at the image's end or at a '.':
	 * "a.b" matches "a.b.c" and "a.b" but not "a.bc". An empty condition matches any image, and a
	 * null image matches only an empty condition.
	 */
	protected static boolean matchesPrefix(String image, String condition) {

		if (image == null) {
			return (condition.length() == 0) ? true : false;
		} 
		int pos = image.indexOf(condition);
		int len = condition.length();

		if (pos < 0) {
			return false;
		} else if (len == 0) {
			return true;
		} else {
			int pos2 = pos + len;
			if ((pos2 == image.length()) || (image.charAt(pos2) == '.')) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives each list child a numeric index. Equation children take their explicit value, or 0 if
	 * it is not a Number. The first plain child gets 0; a plain child after ';' gets the next
	 * power of two above the previous index, any other separator gives previous + 1. With
	 * separators ',' ';' ',' the children get 0, 1, 2, 3, and after index 2 a ';' gives 4.
	 */
	protected int[] calculateListIndex(TRList list) {
		// The list image holds one separator character per gap between children, read at position
		// i-1 for child i.
		char[] listOperators = list.toString().toCharArray();
		int[] index = new int[list.jjtGetNumChildren()];

		for (int i = 0; i< list.jjtGetNumChildren(); i++) {
			Node t = list.jjtGetChild(i);
			if (t.jjtGetNumChildren() > 1) {
				Operand op = (Operand)t.jjtGetChild(1).jjtAccept(this, null);
				if (op.getValue() instanceof Number) {
					index[i] = ((Number)op.getValue()).intValue();	
				}
			} else if( i > 0){
				int old = index[i-1];
				if (listOperators[i-1] == ';') {
					// Powers are searched up to 2^29; if none is larger than the previous index,
					// the index stays 0.
					for (int j = 0; j <30 ;j++) {
						int pow = (int) Math.pow(2, j);
						if ( pow > old) {
							index[i] = pow;
							break;
						}
					}
				} else {
					index[i] = ++old;
				}
			}
		}
		return index;
	}

	/**
	 * Long fallback for integer literals; hex literals become upper-case text and text that still
	 * does not parse gives null.
	 */
	private Operand parseLong(String string) {
		Operand result;
		try {
			if (string.startsWith("0x")) {
				long value = Long.parseLong(string.substring(2), 16);
				result = new Operand(Long.toHexString(value).toUpperCase(), 1.0);
			} else {
				result = new Operand(Long.parseLong(string), 1.0);
			}

		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}

	/**
	 * When the expected value carries the "~" transit marker and the result does not, the marker
	 * is added to the result before comparing; a "---" result also matches "NaN".
	 */
	static boolean matchesEnumValue(String result, String value, boolean trimTransitMarker) {
		String transitResult = result;
		if (value.startsWith("~") && !result.startsWith("~") && trimTransitMarker) {
			transitResult = "~" + result; 
		}
		return Variable.equalsEnumValue(transitResult, value) || (transitResult.equals("---") && value.equals("NaN"));
	}

	static String removeTransitMarker(String result) {
		if (result.startsWith("~")) {
			return result.substring(1);
		}
		return result;
	}

	/**
	 * Step used to shift an argument in sensitivity passes: one float or double resolution step
	 * for float types holding a Double, and 1 for every other type.
	 */
	private double getArgPrecision(String argString, Serializable arg) {
		double argPrecision;
		if (isFloat(argString) && (arg instanceof Double)) {
			Double val = (Double)arg;
			if (argString.contains("l")) {
				argPrecision = MessageInterpreter.getDoublePrec(val);
			} else {
				float floatVal = (float) (double)val; 
				if (floatVal != 0) {
					argPrecision = MessageInterpreter.getFloatPrec(floatVal);
				} else {
					// A zero float has no useful exponent-based step, so a fixed step is used
					// instead.
					argPrecision = 0.0000001f;
				}
			}
		} else {
			argPrecision = 1d;
		}
		return argPrecision;
	}

	/**
	 * Gap between adjacent floats near the value: 3.0f has exponent 1, giving 2 / 2^23, about
	 * 2.4e-7.
	 */
	public static double getFloatPrec(float value) {
		return (Math.pow(2, Math.getExponent(value)))/FLOAT_DIVISOR;
	}

	/**
	 * Gap between adjacent doubles near the value: 1.0 has exponent 0, giving 2^-52, about
	 * 2.2e-16.
	 */
	public static double getDoublePrec(double value) {
		return (Math.pow(2, Math.getExponent(value)))/DOUBLE_DIVISOR;
	}
}
