/*
 * Holds one recorded message: an integer id, argument bytes and a length byte, plus a timestamp
 * and optional repeat count kept by Record. The valid and sync flags can be changed after
 * construction. The argument array is copied both when it comes in and when it is read out. equals
 * and hashCode are Record's, and equalsArgs compares argument contents.
 */
package org.melnolin.sn.io.record;

import java.util.Arrays;

import org.melnolin.utilities.ByteUtil;

public class MessageRecord extends Record {

    private boolean valid = true;
    private boolean sync = false;
    private final int msg;
    private final byte[] args;
    /**
     * Stored as given and not checked against args.length.
     */
    private final byte len;

    public MessageRecord(int msg, byte[] args, byte len, long creationTimestamp) {
        super(creationTimestamp);
        this.msg = msg;
        // Copies the array so later changes to the caller's array do not affect the record; null
        // is kept as null.
        this.args = (args != null) ? args.clone() : null;
        this.len = len;
    }

    public MessageRecord(int msg, byte[] args, byte len, long creationTimestamp, int repeatCount) {
        super(creationTimestamp, repeatCount);
        this.msg = msg;
        this.args = (args != null) ? args.clone() : null;
        this.len = len;
    }

    /**
     * @return the args
     */
    public byte[] getArgs() {
        // Returns a fresh copy on each call, so callers cannot change the stored bytes.
        return (args != null) ? args.clone() : null;
    }

    /**
     * @return the len
     */
    public byte getLength() {
        return len;
    }

    /**
     * @return the msg
     */
    public int getMsg() {
        return msg;
    }

    /**
     * @return the sync
     */
    public boolean isSync() {
        return sync;
    }

    /**
     * @param sync the sync to set
     */
    public void setSync(boolean sync) {
        this.sync = sync;
    }

    /**
     * @return the valid
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * @param valid the valid to set
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }
    
    /**
     * Compares contents with Arrays.equals, so two null arrays are equal.
     */
    boolean equalsArgs(byte[] cmp){
        return Arrays.equals(args, cmp);
    }

    @Override
    public String toString() {
        // The returned text contains line breaks.
        return "MessageRecord{"
                + "msg=" + msg
                + ", args=[" + ByteUtil.bytesToHexNoSpaces(args) + "],\nlen=" + len
                + ", valid=" + valid
                + ",\nsync=" + sync + '}';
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
