package org.melnolin.sn.io.record;

import static java.util.Objects.requireNonNull;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Variable;

/**
 * Class is responsible for performing aggregate functions:
 * sum, average, min, max, count on aggregate SNTree nodes.
 *
 */
public final class AggregateCalculation {

    /**
     * Resolves the corresponding aggregate function for the parameter SNTree.
     *
     * @param samples   non empty list of samples, where first element of the
     *                  list is the aggregate target sample, collection may
     *                  keep nodes of different SNTree structures.
     * @param function  a AggregateFunction enum element.
     * @param skipMissing flag, if set to <code>false</code>, all samples should
     *                  contain every parameter of the target sample.
     * @return the aggregates SNTree node
     *
     * @throws IllegalArgumentException one of samples contains invalid data, the function
     *         cannot be calculated, or, if skipMissing flag is <code>false</code>,
     *         one of samples lacks a parameter of the target sample.
     * @throws NullPointerException some of the parameters is <code>null</code>
     */
    @Nonnull
    public static SNTreeNode resolveFunction(@Nonnull List<SNTreeNode> samples, @Nonnull AggregateFunction function, boolean skipMissing) {
        // An empty list throws IndexOutOfBoundsException at samples.get(0) below, not
        // IllegalArgumentException.
        requireNonNull(samples);
        requireNonNull(function);
        // The root starts with a null user object. Traversal fills it, so the result tree mirrors
        // the structure of the first sample.
        final AggregateNode target = new AggregateNode(null);
        traverseForCalculation(samples.get(0), target, samples, function, skipMissing);

        return target;
    }

    /**
     * Resolves the corresponding aggregate function for the list of samples.
     *
     * @param samples a List of VariableRecord samples
     * @param function  a AggregateFunction enum element, cannot be <code>null</code>
     * @param parameters  a object that describes record parameter structure
     * @return the array of resolved VariableRecord samples
     *
     * @throws IllegalArgumentException the record parameters are not scaled or sample
     *         timestamps don't match with others.
     *
     * @throws NullPointerException some of the parameters is <code>null</code>
     */
    @Nonnull
    public static AggregateRecord[] resolveRecordFunction(@Nonnull List<VariableRecord[]> samples,
                                                              @Nonnull AggregateFunction function,
                                                              @Nonnull RecordParameters parameters) {
        requireNonNull(samples);
        requireNonNull(function);
        requireNonNull(parameters);

        // The record count is taken from the first sample. Every other array must be at least this
        // long, or indexing by i fails.
        final int count = samples.get(0).length;
        // This is checked before the loop, so unscaled parameters are rejected even when count is
        // 0.
        if (!parameters.scale) {
            throw new IllegalArgumentException("Unable to calculate <" + function + ">, unable to process one of data samples");
        }

        final AggregateRecord[] aggregateRecords = new AggregateRecord[count];

        for (int i=0; i<count; i++) {
            SNTreeNode target = null;
            long ts = 0;
            String parameter = null;

            final List<Variable> list = new ArrayList<>();
            final List<Variable> nValues = new ArrayList<>();

            for (VariableRecord[] sample : samples) {
                final VariableRecord record = sample[i];
                if (parameter == null) {
                    parameter = record.getParameter();
                }
                // A timestamp of 0 means "not yet set". A first record stamped 0 makes the next
                // record the reference instead.
                if (ts == 0) {
                    ts = record.getTimestamp();
                } else {
                    // Records at the same index across samples must lie within 1000 timestamp
                    // units of the reference, e.g. 5000 and 5900 pass, 5000 and 6001 throw.
                    if (Math.abs(record.getTimestamp() - ts) > 1000L) {
                        throw new IllegalArgumentException("Unable to calculate <" + function + ">, record sample timestamps don't match: "
                                + record.getTimestamp() + " : " + ts);
                    }
                }
                // An N entry is added for every record, valid or not. Only valid records with a
                // value feed the data list.
                nValues.add(new Variable("N", record.getCount(), null, Variable.Type.PARAMETER));
                if (record.isValid() && record.getValue() != null){
                    list.add(record.getValue().getUserObject());
                }
            }
            final Variable nVariable = calculateFunction(nValues, function);
            // N goes through the same function as the data. Counts 3 and 5 give 8 for SUM and 4
            // for AVERAGE.
            final int cnt = ((Number) nVariable.getRawValue()).intValue();

            final Variable variable = calculateFunction(list, function);
            if (variable != null) {
                target = new SNTreeNode(variable);
            }
            final AggregateRecord aggregateRecord = new AggregateRecord(parameter, target, ts, cnt);
            aggregateRecord.setValid(target != null);
            // Sum counts only the values actually aggregated, while cnt covers all records.
            aggregateRecord.setSum(list.size());

            aggregateRecords[i] = aggregateRecord;
        }

        return aggregateRecords;
    }

    /**
     * Aggregates one parameter across records, skipping invalid or value-less ones together with
     * their counts. Returns null when none remain.
     */
    @Nullable
    public static AggregateRecord resolveRFunction(@Nonnull VariableRecord[] records, @Nonnull AggregateFunction function) {
        requireNonNull(records);
        requireNonNull(function);
        final List<Variable> list = new ArrayList<>();
        final List<Variable> nValues = new ArrayList<>();

        for (VariableRecord record : records) {
            if (record.isValid() && record.getValue() != null){
                list.add(record.getValue().getUserObject());
                nValues.add(new Variable("N", record.getCount(), null, Variable.Type.PARAMETER));
            }
        }
        final Variable variable = calculateFunction(list, function);
        if (variable != null) {
            Variable resultN = calculateFunction(nValues, function);

            // The record name and timestamp come from the aggregated variable, i.e. the first
            // valid record's name and the latest timestamp.
            final AggregateRecord aggregateRecord = new AggregateRecord(variable.getName(), new SNTreeNode(variable), variable.getTimestamp(), ((Number) resultN.getRawValue()).intValue());
            aggregateRecord.setSum(list.size());
            return aggregateRecord;
        }

        return null;
    }

    /**
     * Traverses the target SNTree, reads the matching parameter values from the sample trees
     * and calculates the function into the corresponding aggregate node.
     *
     * @param target the node of the aggregate calculation target sample
     * @param next the aggregate node that receives the result
     * @param samples list of all samples
     * @param function the aggregate function
     * @param skipMissing if <code>true</code>, samples without the parameter are skipped
     *
     * @throws IllegalArgumentException a parameter is not numeric, the function cannot be calculated,
     *         or a sample lacks the parameter and <code>skipMissing</code> is <code>false</code>
     */
    private static void traverseForCalculation(@Nonnull  SNTreeNode target,
                                              @Nonnull AggregateNode next,
                                              @Nonnull List<SNTreeNode> samples,
                                              @Nonnull AggregateFunction function,
                                              boolean skipMissing) {
        final Variable targetUserObject = target.getUserObject();

        // Only PARAMETER nodes get a value and only STRUCTURE nodes recurse. Any other type leaves
        // its aggregate node with a null user object.
        if (targetUserObject.getType() == Variable.Type.PARAMETER) {
            final String paramName = targetUserObject.getName();
            // Non-numeric target parameters are rejected up front, because the calculations cast
            // raw values to Number.
            if (!targetUserObject.isNumeric()) {
                throw new IllegalArgumentException("Unable to calculate <" + function + "> for parameter " + paramName + ", invalid data format detected");
            }

            final List<Variable> list = new ArrayList<>();
            list.add(targetUserObject);

            for (SNTreeNode sample : samples.subList(1, samples.size())) {
                if (sample.equals(target)) {
                    continue;
                }
                // Matches by name, depth-first, first hit wins, so samples may differ in tree
                // structure.
                Variable value = getValue(sample, paramName);
                if (value != null ) {
                    list.add(value);
                } else {
                    if (skipMissing) {
                        continue;
                    }
                    throw new IllegalArgumentException("Unable to process one of data samples for parameter " + paramName);
                }
            }
            final Variable variable = calculateFunction(list, function);
            if (variable == null) {
                throw new IllegalArgumentException("Unable to calculate <" + function + "> for parameter " + paramName);
            }
            next.setUserObject(variable);
            // Includes the target's own value. This is lower than samples.size() when skipMissing
            // dropped samples.
            next.setSum(list.size());
        } else if (targetUserObject.getType() == Variable.Type.STRUCTURE) {
            if (target.getChildCount() > 0) {
                for (int i = 0; i < target.getChildCount(); i++) {
                    final SNTreeNode childNode = target.getChildAt(i);
                    final AggregateNode child = new AggregateNode(null);
                    next.add(child);

                    traverseForCalculation(childNode, child, samples, function, skipMissing);
                }
            }
        }
    }

    @Nullable
    private static Variable calculateFunction(@Nonnull List<Variable> list, @Nonnull AggregateFunction function) {
        // Null means "no result". Callers either throw or mark the record invalid.
        if (list.isEmpty()) {
            return null;
        }

        // Name, unit, type, precision and accuracy come from the first entry only. Later entries'
        // metadata are ignored.
        final Variable template = list.get(0);
        final Variable result = new Variable(template.getName(), null, template.getUnit(), template.getType());
        result.setPrecision(template.getPrecision());
        result.setAccuracy(template.getAccuracy());

        // The result carries the latest input timestamp.
        final long maxTimestamp = getMaxTimestamp(list);

        switch (function) {
            case SUM:
                calculateSumAndAverage(list, result, maxTimestamp, false);
                break;
            case AVERAGE:
                calculateSumAndAverage(list, result, maxTimestamp, true);
                break;
            case MIN:
                calculateMin(list, result, maxTimestamp);
                break;
            case MAX:
                calculateMax(list, result, maxTimestamp);
                break;
            case COUNT:
                // COUNT stores the list size as an int, while the other functions store a double.
                result.setValue(list.size(), maxTimestamp);
                break;
            case MEDIAN:
                final double[] sorted = list.stream().mapToDouble(v -> ((Number) v.getRawValue()).doubleValue()).sorted().toArray();
                result.setValue((sorted[(sorted.length - 1) / 2] + sorted[sorted.length / 2]) / 2, maxTimestamp);
                break;
            default:
                return null;
        }

        return result;
    }

    private static void calculateMax(@Nonnull List<Variable> list, @Nonnull Variable result, long maxTimestamp) {
        Double max = null;
        double stdDe = 0.0;

        for (Variable variable : list) {
            final double value = ((Number) variable.getRawValue()).doubleValue();
            // The comparison is strict, so on ties the first variable's standard deviation is
            // kept.
            if (max == null || value > max) {
                max = value;
                stdDe = variable.getStandardDeviation();
            }
        }

        result.setStandardDeviation(stdDe);
        result.setValue(max, maxTimestamp);
    }

    private static void calculateMin(@Nonnull List<Variable> list, @Nonnull Variable target, long maxTimestamp) {
        Double min = null;
        double stdDe = 0.0;

        for (Variable variable : list) {
            final double value = ((Number) variable.getRawValue()).doubleValue();
            // The comparison is strict, so on ties the first variable's standard deviation is
            // kept.
            if (min == null || value < min) {
                min = value;
                stdDe = variable.getStandardDeviation();
            }
        }

        target.setStandardDeviation(stdDe);
        target.setValue(min, maxTimestamp);
    }

    @Nullable
    private static Variable getValue(@Nonnull SNTreeNode node, @Nonnull String paramName) {
        final Variable userObject = node.getUserObject();

        // Types other than PARAMETER and STRUCTURE never match.
        switch (userObject.getType()) {
            case PARAMETER:
                if (userObject.getName().equals(paramName)) {
                    return userObject;
                }
                break;
            case STRUCTURE:
                for (SNTreeNode child : node.children()) {
                    final Variable value = getValue(child, paramName);
                    if (value != null) {
                        return value;
                    }
                }
                break;
        }

        return null;
    }

    private static void calculateSumAndAverage(@Nonnull List<Variable> list,
                                               @Nonnull Variable result, long maxTimestamp, boolean average) {
        double sum = 0.0;
        double stdDev = 0.0;

        for (Variable variable : list) {
            sum += ((Number) variable.getRawValue()).doubleValue();
            // Standard deviations are combined linearly like the values. For values 2 and 4 with
            // deviations 0.1 and 0.3, AVERAGE gives 3.0 ± 0.2 and SUM gives 6.0 ± 0.4.
            stdDev += variable.getStandardDeviation();
        }

        if (average) {
            sum /= list.size();
            stdDev /= list.size();
        }
        result.setValue(sum, maxTimestamp);
        result.setStandardDeviation(stdDev);
    }

    private static long getMaxTimestamp(@Nonnull List<Variable> list) {
        return list.stream()
                .mapToLong(Variable::getTimestamp)
                .max().orElse(0L);
    }

    private AggregateCalculation() {}
}
