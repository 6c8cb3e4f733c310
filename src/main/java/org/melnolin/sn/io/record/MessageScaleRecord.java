/*
 * Package-private MessageRecord that adds a mutable scale timestamp, a link to another record, and
 * its own repeat count. Its repeatCount field is separate from the value passed to super. It
 * starts at 0 whatever the constructor receives, and only setRepeatCount changes it.
 */
package org.melnolin.sn.io.record;

final class  MessageScaleRecord extends MessageRecord {

    private long scaleTimestamp =0;
    private MessageRecord nextRecord = null;
    private int repeatCount=0;

    MessageScaleRecord(int msg, byte[] args, byte len, long creationTimestamp, int repeatCount) {
        super(msg, args, len, creationTimestamp, repeatCount);
    }

    long getScaleTimestamp() {
        return scaleTimestamp;
    }

    void setScaleTimestamp(long scaleTimestamp) {
        this.scaleTimestamp = scaleTimestamp;
    }

    void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    int getRepeatCount(){
        return repeatCount;
    }

    MessageRecord getNextRecord() {
        return nextRecord;
    }

    void setNextRecord(MessageRecord nextRecord) {
        this.nextRecord = nextRecord;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
