/*
 * Turns request text into aggregate functions. Each constant carries a short and a long name, and
 * a token matches either one, ignoring case. Request maps are read under the "aggr" or "calc" key,
 * and the value is split on '|'. Unknown tokens are dropped, so an absent key or a value with only
 * unknown tokens gives an empty array rather than null.
 */
package org.melnolin.sn.io.record;

import static java.util.Objects.requireNonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents the aggregate data processing function that can be applied
 * to particular data sets.
 *
 */
public enum AggregateFunction {

    SUM     ("sum",     "sum"       ),
    AVERAGE ("avg",     "average"   ),
    MEDIAN  ("med",     "median"    ),
    MIN     ("min",     "minimum"   ),
    MAX     ("max",     "maximum"   ),
    COUNT   ("cnt",     "count"     );

    public static final String AGGR_PARAMETER = "aggr";
    public static final String CALC_PARAMETER = "calc";
    public static final String SHOW_PARAMETER = "show";

    private final String name;
    private final String altName;

    @Nullable
    public static AggregateFunction parseFunction(@Nonnull String str) {
        requireNonNull(str);
        for (AggregateFunction func : values()) {
            // For example, "AVG" and "Average" both resolve to AVERAGE. Constants are checked in
            // declaration order and the first match is returned.
            if (str.equalsIgnoreCase(func.getName())|| str.equalsIgnoreCase(func.getAltName())) {
                return func;
            }
        }
        return null;
    }

    @Nonnull
    public static AggregateFunction[] parseFunctions(@Nonnull Map<String, String> requestParams) {
        requireNonNull(requestParams);
        final String aggrValue = requestParams.get(AGGR_PARAMETER);
        return aggrValue != null ? parseFunctions(aggrValue) : new AggregateFunction[0];
    }

    @Nonnull
    public static AggregateFunction[] parseRecordFunctions(@Nonnull Map<String, String> requestParams) {
        requireNonNull(requestParams);
        final String aggrValue = requestParams.get(CALC_PARAMETER);
        return aggrValue != null ? parseFunctions(aggrValue) : new AggregateFunction[0];
    }

    @Nonnull
    public static AggregateFunction[] parseFunctions(@Nonnull String str) {
        requireNonNull(str);
        List<AggregateFunction> functionList = new ArrayList<>();
        // The pipe is escaped because split takes a regular expression. For example, "sum|foo|max"
        // gives SUM and MAX in that order: "foo" is skipped, and repeated tokens are kept.
        for (String token : str.split("\\|")) {
            final AggregateFunction function = parseFunction(token);
            if (function != null) {
                functionList.add(function);
            }
        }
        return functionList.toArray(new AggregateFunction[functionList.size()]);
    }

    public String getName() {
        return name;
    }

    public String getAltName() {
        return altName;
    }

    @Override
    public String toString() {
        // Returns the short name, so error messages built from a function show text such as
        // "<avg>".
        return name;
    }

    AggregateFunction(String name, String altName) {
        this.name = name;
        this.altName = altName;
    }
}
