/*
 * Wraps a Serializable value with a sensitivity used as a rounding step, an accuracy and a hex
 * display mode. getValue rounds through NumUtil whenever sensitivity is nonzero. getRawValue and
 * the static helpers numCalc and bitCalc work on the unrounded value. Both helpers overwrite and
 * return the first operand, and return it untouched when an operand is null or of an unusable
 * type. opCalc maps an operator character to the enum that selects the helper's operation.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.Serializable;

import org.melnolin.utilities.NumUtil;

public class Operand implements Serializable {
	private static final long serialVersionUID = 4580904216250608531L;
	
	/**
	 * Stores the sensitivity as given, without the Math.abs that setSensitivity applies; a NaN
	 * accuracy is the default for the shorter constructors.
	 */
	public Operand(Serializable val, double sensitivity, double accuracy) {
		this.sensitivity = sensitivity;
		this.accuracy = accuracy;
		this.value = val;
	}
	
	public Operand(Serializable val, double sensitivity) {
		this(val, sensitivity, Double.NaN);
	}
	
	public Operand(Serializable val) {
		this(val, 0.0, Double.NaN);
		
	}
	
	/**
	 * opCalc returns only DEFAULT, the five arithmetic members and the two shifts; it never
	 * returns POW, AND, OR or XOR.
	 */
	protected enum Operators {DEFAULT, ADD, SUB, MUL, DIV, REM, POW, SLEF, SRIG, AND, OR, XOR};
	
	private int hex=0;
	private Serializable value;
	private double sensitivity;
	private double accuracy;
	

	public Serializable getValue() {
		// Rounding happens on every read; the stored value stays unrounded.
		return (sensitivity!=0.0) ? NumUtil.getRoundedValue(value, sensitivity) : value;
	}
	
	public void setValue(Serializable v) {
		value=v;
	}
	
	public Serializable getRawValue() {
		return value;
	}
	
	public double getSensitivity() {
		// A NaN or infinite Double reports sensitivity 0.0.
		return isValueInfinity(value)?0.0:sensitivity;
	}
	
	public void setSensitivity(double sensitivity) {
		this.sensitivity = Math.abs(sensitivity);
	}
	
	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
		// A nonzero, non-NaN accuracy is raised to at least the current sensitivity; with
		// sensitivity 0.1, setAccuracy(0.05) stores 0.1. For this to apply, set the sensitivity
		// first.
		if(this.accuracy != 0 && !Double.isNaN(accuracy)){
			if(this.accuracy <this.sensitivity)
			this.accuracy = this.sensitivity;
		}
	}

	public void setHexMode(int h) {
		hex=h;
	}
	
	public int getHexMode() {
		return hex;
	}

	@Override
	public String toString() {
		if(value==null) return "";
		else return NumUtil.getFormattedValue(value, sensitivity, getHexMode());
	}
	
	protected static Operand numCalc(int t, Operand first, Operand second, Operators o) {
		// First must hold a Double, and a String second is parsed as hex, so "ff" becomes 255.
		// With t equal to 0, first simply takes second's value as a double; otherwise operator o
		// is applied.
		if(first==null || second==null) return first;
		
		Object fObj = first.getRawValue();
		if(!(fObj instanceof Double)) return first;
		
		double lhs = ((Double)fObj).doubleValue();
				
		Object sObj = second.getRawValue();
		
		if(sObj instanceof String) {
			try {
				sObj = Long.parseLong((String)sObj,16);
			} catch(Exception e) {return first;}
		}
		if(t==0) {
			first.setValue(((Number)sObj).doubleValue());
			return first;
		}
		
		// For 7.0 and 2 with REM, the result is 1.0. Division follows double rules, so dividing by
		// zero yields an infinity or NaN. Non-arithmetic operators leave lhs as it was.
		double rhs = ((Number)sObj).doubleValue();
		
		switch(o) {
			case ADD: lhs += rhs;
				  break;
			case SUB: lhs -= rhs;
				  break;
			case MUL: lhs *= rhs;
				  break;
			case DIV: lhs /= rhs;
				  break;
			case REM: lhs %= rhs;
				  break;
			case POW: lhs  = Math.pow(lhs, rhs);
				  break;
			default: break;
		}
		
		first.setValue(lhs);
		return first;
	}
	
	protected static Operand bitCalc(int t, Operand first, Operand second, Operators o) {
		if(first==null || second==null) return first;

		// lhs comes from a Long, a truncated Double (6.7 becomes 6) or an Integer; any other type
		// returns first unchanged.
		Object fObj = first.getRawValue();
		long lhs;
		if(fObj instanceof Long) {
			lhs = ((Long)fObj).longValue();
		} else if(fObj instanceof Double) {
			lhs = ((Double)fObj).longValue();
		} else if(fObj instanceof Integer) {
			lhs = (long)(((Integer)fObj).intValue());
		} else
			return first;
				
		Object sObj = second.getRawValue();
		if(sObj instanceof String) {
			try {
				sObj = Long.parseLong((String)sObj,16);
			} catch(Exception e) {return first;}
		} else if(sObj instanceof Double) {
			// A Double second is rounded to a Long, so 2.0 with SLEF turns 6.7 into 6 << 2 = 24.
			sObj = Math.round(((Double)sObj).doubleValue());
		}
		
		// res defaults to lhs, so if second is neither an Integer nor a Long, first's value is
		// still rewritten as a Long.
		Object res = Long.valueOf(lhs);
		if(sObj instanceof Integer) {
			if(t==0) {
				res = Long.valueOf(((Integer)sObj).longValue());
			} else {
				switch(o) {
					// Shifts on a long use only the low six bits of the distance, and >> keeps the
					// sign.
					case SLEF: lhs <<= ((Integer)sObj).intValue();
					      break;
					case SRIG: lhs >>= ((Integer)sObj).intValue();
					      break;
					case AND: lhs &=  ((Integer)sObj).intValue();
					      break;
					case OR:  lhs |= ((Integer)sObj).intValue();
					      break;
					case XOR: lhs ^= ((Integer)sObj).intValue();
					      break;
					default: break;
				}
				res = Long.valueOf(lhs);
			}
					
		} else if(sObj instanceof Long) {
			if(t==0) {
				res = sObj;
			} else {
				switch(o) {
					case SLEF: lhs <<=((Long)sObj).longValue();
					      break;
					case SRIG: lhs >>=((Long)sObj).longValue();
					      break;
					case AND: lhs &=((Long)sObj).longValue();
					      break;
					case OR:  lhs |=((Long)sObj).longValue();
					      break;
					case XOR: lhs ^=((Long)sObj).longValue();
					      break;
					default: break;
				}
				res = Long.valueOf(lhs);
			}
		}
		
		first.setValue((Serializable)res);
		return first;
	}
	
	/**
	 * l is a 1-based position in ops; out of range gives DEFAULT. For example, opCalc(2, "*<")
	 * gives SLEF.
	 */
	protected static Operators opCalc(int l, String ops) {
		if(l<1) return Operators.DEFAULT;
		if(l>ops.length()) return Operators.DEFAULT;
		char c = ops.charAt(l-1);
		if(c=='+') return Operators.ADD;
		if(c=='-') return Operators.SUB;
		if(c=='*') return Operators.MUL;
		if(c=='/') return Operators.DIV;
		if(c=='%') return Operators.REM; 
		if(c=='<') return Operators.SLEF;
		if(c=='>') return Operators.SRIG;
		return Operators.DEFAULT;
	}
	
	/**
	 * Reports NaN as well as positive and negative infinity, so getSensitivity drops to 0.0 for
	 * all three.
	 */
	private boolean isValueInfinity(Object val) {
		if(val==null) return false;
		if(val instanceof Double) {
			Double o = (Double) val;
			if(o.isInfinite() || o.isNaN()) return true;
		}
		return false;
	}
}
