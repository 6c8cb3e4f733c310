/*
 * Rounds a boxed Double to the nearest whole number and returns it as a double, through one shared
 * instance.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.util.function.ToDoubleFunction;

public final class DoubleRoundingFunction implements ToDoubleFunction {

    public static final DoubleRoundingFunction INSTANCE = new DoubleRoundingFunction();

    private DoubleRoundingFunction() {
        super();
    }

    @Override
    public final double applyAsDouble(final Object value) {
        // The cast throws ClassCastException for anything but a Double; Math.round returns a long
        // that is widened back to double, so 2.5 gives 3.0 and -2.5 gives -2.0.
        return Math.round((Double) value);
    }
}
