package org.melnolin.sn.io.record;

import org.melnolin.sn.protocol.SNTreeNode;

/**
 * This class represents the aggregate VariableRecord.
 * <p>
 *     This Record can be obtained after the aggregate
 *     Record processing operation completed successfully.
 * </p>
 */
public class AggregateRecord extends VariableRecord {

    // The number of samples used in calculation
    private int sum ;

    AggregateRecord(String parameter, SNTreeNode value, long timestamp, int count) {
        super(parameter, value, timestamp, count);
        // A fresh record counts as one sample until setSum records how many values were
        // aggregated.
        sum = 1;
    }

    public int getSum() {
        return sum;
    }

    /**
     * Package-private, so only aggregation code in this package sets it.
     */
    void setSum(int sum) {
        this.sum = sum;
    }

}
