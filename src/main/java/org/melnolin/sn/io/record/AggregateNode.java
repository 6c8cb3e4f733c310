package org.melnolin.sn.io.record;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Variable;

/**
 * This class represents the aggregate SNTree node.
 * <p>
 *     This node can be obtained after the aggregate
 *     SNTree processing operation completed.
 * </p>
 */
public class AggregateNode extends SNTreeNode {

    // The number of samples used in calculation
    private int sum;

    AggregateNode(Variable userObject) {
        super(userObject, true);
        // A fresh node counts as one sample until setSum records how many values were aggregated.
        sum = 1;
    }

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }
}
