package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;

import org.melnolin.sn.protocol.SNException;

/**
 * Class containing functions usable in SNML.
 */
final class FunctionUtil {

    /**
     * Filled once in the static block and only read afterwards. Names are matched exactly,
     * including case.
     */
    private static final Map<String, ToDoubleFunction<Double>> functions = new HashMap<>();
    private static final Map<String, ToDoubleBiFunction<Double, Double>> biFunctions = new HashMap<>();

    static {
        functions.put("abs", Math::abs);
        functions.put("acos", Math::acos);
        functions.put("asin", Math::asin);
        functions.put("atan", Math::atan);
        functions.put("cbrt", Math::cbrt);
        functions.put("cos", Math::cos);
        functions.put("cosh", Math::cosh);
        functions.put("exp", Math::exp);
        functions.put("expm1", Math::expm1);
        functions.put("log", Math::log);
        functions.put("log10", Math::log10);
        // Math.round gives a long, which is widened to double here.
        functions.put("round", Math::round);
        functions.put("sin", Math::sin);
        functions.put("sinh", Math::sinh);
        functions.put("sqrt", Math::sqrt);
        functions.put("tan", Math::tan);
        functions.put("tanh", Math::tanh);
        biFunctions.put("round", FunctionUtil::round);
    }

    private FunctionUtil() {
    }

    static double getSensitivity(String function, Operand value) {

        // A rounded result changes in whole steps, so its sensitivity is fixed at 1.0. Every other
        // function keeps the operand's sensitivity.
        if(function.equals("round")) {
            return 1.0;
        }

        return value.getSensitivity();
    }

    static double getAccuracy(String function, Operand value) {
        return value.getAccuracy();
    }

    /**
     * Makes the actual function calculation, currently only does it on values that are Numbers in Java.
     * If the value is a {@link java.lang.Double#NaN} it will return the value directly without making the function calulation
     * @param function The name of the calculation
     * @param value The number that should be used in the calculation
     * @return {@link org.melnolin.sn.protocol.message.parser.javacc.interpreter.Operand} with the result of the calculation or just the operand if value is {@link java.lang.Double#NaN}
     * @throws SNException if no function with the name function have been implemented
     */
    static Operand calculateFunction(String function, Operand value) throws SNException {
        // This check runs before the lookup, so an unknown function name on a non-number yields
        // NaN instead of throwing.
        if(!(value.getRawValue() instanceof Number)) {
            return new Operand(Double.NaN);
        }

        ToDoubleFunction<Double> calc = functions.get(function);

        if(calc != null) {
            double number = ((Number) value.getRawValue()).doubleValue();
            if(Double.isNaN(number)) {
                // The same Operand instance is returned, so its sensitivity and accuracy are kept
                // unchanged.
                return value;
            } else {
                return new Operand(calc.applyAsDouble(number), getSensitivity(function, value), getAccuracy(function, value));
            }
        } else {
            throw new SNException(String.format("Function '%s' not supported", function));
        }
    }

    /**
     * Similar to {@link #calculateFunction(String, Operand)} this makes a function calculation but takes two arguments.
     * Current function supported that takes two arguments are {@link #round(double, double)}
     *
     * @param function The name of the calculation
     * @param value The value that should be worked on
     * @param stepSize An additional input value that is needed to calculate the result (currently only used in {@link #round(double, double)})
     * @return {@link org.melnolin.sn.protocol.message.parser.javacc.interpreter.Operand} with the result of the calculation, a {@link org.melnolin.sn.protocol.message.parser.javacc.interpreter.Operand} wrapping {@link java.lang.Double#NaN} if the value is not a number, or the result of {@link #calculateFunction(String, Operand)} if no two-argument function exists
     * @throws SNException if the function is not supported
     * @see FunctionUtil#calculateFunction(String, Operand)
     */
    static Operand calculateBiFunction(String function, Operand value, double stepSize) throws SNException {

        // Names without a two-argument form fall back to the one-argument function, and the step
        // size is then ignored.
        ToDoubleBiFunction<Double, Double> operator = biFunctions.get(function);

        if(operator != null) {
            if(value.getRawValue() instanceof Number) {
                // Unlike the one-argument path, NaN is not passed through. Math.round(NaN) is 0,
                // so round(NaN, 2) gives 2.
                double number = ((Number) value.getRawValue()).doubleValue();
                return new Operand(operator.applyAsDouble(number, stepSize), value.getSensitivity(), value.getAccuracy());
            } else {
                return new Operand(Double.NaN);
            }
        } else {
            return calculateFunction(function, value);
        }
    }

    /**
     * Rounds the given value to the nearest multiple of the step size (at least 1)
     * @param value The number to be rounded
     * @param stepSize The rounding step; values not above 1 count as 1
     * @return the value rounded to the step
     */
    static double round(double value, double stepSize) {
        // For example, round(2.4, 0.5) = 2 and round(7.6, 5) = 10. Halves round up, so -2.5
        // rounds to -2.
        double step = stepSize > 1 ? stepSize : 1;
        return Math.round(value / step) * step;
    }

}
