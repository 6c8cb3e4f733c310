/*
 * Holds one numbered protocol message: its description and argument bytes, flags, timestamps,
 * retry and NACK counters, and the feedback state used to confirm a written value. Equality,
 * hashing and ordering use only the number, so two messages with the same number are equal
 * whatever their content. The constructors, setters and getters for the byte arrays store and
 * return clones. addFeedbackRequest records byte ranges and sets WAITING_FEEDBACK.
 * setArgsWithoutMask then leaves those ranges untouched, and compareFeedbackArgs checks a reply
 * against them.
 */
package org.melnolin.sn.protocol.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.melnolin.utilities.ByteUtil;

/**
 * Provides the message format for transferring messages in the message queues.
 */
public final class Message implements Comparable<Message> {
    private static final int DEFAULT_MAX_RETRY_COUNT = 10;

    private int number;
    private byte[] description;
    private byte[] args;
    private boolean invalid;
    private boolean initialized;
    private MessageFlags flags;
    private long lastUpdated = -1;
    private long lastSent = -1;
    private boolean processing;
    private int retryCount;
    private int maxRetryCount = DEFAULT_MAX_RETRY_COUNT;
    private MessageStatus status = MessageStatus.NORMAL;
    /**
     * Stays null until the first addFeedbackRequest. Each entry covers bytes idx up to but not
     * including idx + len.
     */
    private ArrayList<ArgumentMask> masks;
    private int nackCounter;
    private boolean multipleFastUpdate;
    /**
     * When soft is set, compareFeedbackArgs checks replies against softArgs, the backup copy, as
     * well as against args.
     */
    private boolean soft;
    private byte[] softArgs;

    /**
     * A range of len bytes starting at idx. A len of zero or less matches no byte in isByteMasked
     * and is skipped by compareFeedbackArgs.
     */
    public static class ArgumentMask {
        public final int idx;
        public final int len;

        public ArgumentMask(int idx, int len) {
            this.idx = idx;
            this.len = len;
        }
    }

    public Message(int msgNum, @Nullable byte[] msgDescription, int bufferLength, MessageFlags flags) {
        number = msgNum;
        // A negative length gives a buffer of the same size, filled with zeros, and initialized
        // stays false even though args is not null.
        args = new byte[Math.abs(bufferLength)];
        description = cloneOrNull(msgDescription);
        this.flags = flags;
        this.initialized = false;
        this.lastUpdated = System.currentTimeMillis();
    }

    /**
     * Constructs message for query.
     *
     * @param msgNum         message number
     * @param msgDescription message description
     * @param msgArgs        message args
     * @param msgFlags       message flags
     */
    public Message(int msgNum, @Nullable byte[] msgDescription, @Nullable byte[] msgArgs, @Nullable MessageFlags msgFlags) {
        number = msgNum;
        args = cloneOrNull(msgArgs);
        description = cloneOrNull(msgDescription);
        flags = msgFlags;
        // Only a message built with real args counts as initialized; a query built with null args
        // does not.
        if (msgArgs != null) {
            this.initialized = true;
        }
        this.lastUpdated = System.currentTimeMillis();
    }

    /**
     * Copy Constructor.
     *
     * @param that message
     */
    public Message(@Nonnull Message that) {
        // Copies only the number, description, args, flags and timestamps. Counters, status, masks
        // and soft state start at their defaults.
        Objects.requireNonNull(that);
        number = that.number;
        description = cloneOrNull(that.getDescription());
        if (that.args != null) {
            args = that.getArgs();
            this.initialized = that.isInitialized();
        }
        flags = that.getFlags();
        lastUpdated = that.getLastUpdated();
        lastSent = that.getLastSent();
    }

    public static boolean isQuery(@Nullable MessageFlags flags) {
        return MessageFlags.isQuery(flags);
    }

    public static boolean isQueryDesc(@Nullable MessageFlags flags) {
        return MessageFlags.isQueryDesc(flags);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int msgNum, long timestamp) {
        // Stamps lastUpdated directly, so multipleFastUpdate is not recomputed here.
        number = msgNum;
        lastUpdated = timestamp;
    }

    public byte[] getDescription() {
        return cloneOrNull(description);
    }

    public void setDescription(@Nullable byte[] description, long timestamp) {
        this.description = cloneOrNull(description);
        this.lastUpdated = timestamp;
    }

    /**
     * @return copy of raw message args
     */
    public synchronized byte[] getArgs() {
        return cloneOrNull(args);
    }

    /**
     * Replaces the message args with a copy of the given args.
     *
     * @param msgArgs raw message args
     * @param timestamp update time for args
     */
    synchronized public void setArgs(@Nullable byte[] msgArgs, long timestamp) {
        // Null input changes nothing, not even the timestamp or the invalid flag.
        if (msgArgs == null) {
            return;
        }

        this.initialized = true;
        this.invalid = false;
        this.args = msgArgs.clone();

        // Update timestamp
        this.setLastUpdated(timestamp);
    }

    /**
     * Updates the message args, all masked bytes will be ignored.
     *
     * @param msgArgs raw message args
     * @param timestamp update time for args
     */
    synchronized public void setArgsWithoutMask(@Nullable byte[] msgArgs, long timestamp) {
        if (msgArgs == null) {
            return;
        }

        if (!this.initialized) {
            this.initialized = true;
        }
        this.invalid = false;

        if (this.args == null) {
            this.args = msgArgs.clone();
        } else {
            // Input longer than the stored args is dropped without a timestamp update. Shorter
            // input overwrites only its unmasked prefix; with 4 stored bytes, mask (1,2) and input
            // {9,9,9}, only byte 0 changes.
            if (this.args.length < msgArgs.length) {
                return;
            }
            for (int i = 0; i < msgArgs.length; i++) {
                if (!isByteMasked(i)) {
                    this.args[i] = msgArgs[i];
                }
            }
        }

        // Update timestamp
        this.setLastUpdated(timestamp);
    }

    public boolean isWholeMessageMasked() {
        // Null args count as unmasked. An empty args array returns true, because there is no byte
        // left to check.
        if (this.args == null) {
            return false;
        }
        for (int i = 0; i < this.args.length; i++) {
            if (!isByteMasked(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears current message args.
     */
    synchronized public void clearArgs() {
        // Also resets multipleFastUpdate and stamps lastUpdated directly.
        this.args = null;
        this.initialized = false;
        this.multipleFastUpdate = false;
        this.lastUpdated = System.currentTimeMillis();
    }

    public synchronized boolean isInvalidArgs() {
        return invalid;
    }

    public synchronized void setInvalidArgs(boolean invalid) {
        this.invalid = invalid;
    }

    public synchronized MessageFlags getFlags() {
        return this.flags;
    }

    /**
     * Adds new flags to the currently applied flags after clearing the bits of retainFlags.
     *
     * @param newFlags    modifying flags
     * @param retainFlags flags cleared from the currently applied flags. If {@code null} none are cleared.
     */
    public synchronized void setFlags(@Nonnull MessageFlags newFlags, @Nullable MessageFlags retainFlags) {
        // With no current flags, newFlags is taken as is and retainFlags is ignored.
        if (this.flags == null) {
            this.flags = newFlags;
        } else {
            int cur = this.flags.getFlag();
            int mask = (retainFlags != null) ? retainFlags.getFlag() : 0;
            // Clears the retainFlags bits and then ORs in newFlags. For example, current 0110,
            // retain 0100 and new 0001 give (0110 & 1011) | 0001 = 0011.
            this.flags = MessageFlags.constructFlags((cur & ~mask) | newFlags.getFlag());
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        // True when the new timestamp equals the previous one, that is, two updates carry the same
        // time value.
        this.multipleFastUpdate = (lastUpdated == this.lastUpdated);
        this.lastUpdated = lastUpdated;
    }

    public boolean isMultipleFastUpdate() {
        return multipleFastUpdate;
    }

    public long getLastSent() {
        return lastSent;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing, long timeStamp) {
        // lastSent is stamped both when processing starts and when it ends.
        this.processing = processing;
        this.lastSent = timeStamp;
    }

    public void increaseRetryCount(long timestamp) {
        retryCount++;
        lastSent = timestamp;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    public void addFeedbackRequest(int start, int length) {
        // Repeated calls append ranges and never replace earlier ones.
        this.status = MessageStatus.WAITING_FEEDBACK;
        if (masks == null) {
            masks = new ArrayList<>();
        }
        masks.add(new ArgumentMask(start, length));
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
        // Counts both NACK kinds and is never reset.
        if (status == MessageStatus.NACK || status == MessageStatus.TIMEOUT_NACK) {
            nackCounter++;
        }
    }

    public int getNackCount() {
        return nackCounter;
    }

    public void setSoftValue(boolean value, byte[] backupArgs) {
        soft = value;
        softArgs = cloneOrNull(backupArgs);
    }

    public boolean isSoftValue() {
        return soft;
    }

    public boolean compareFeedbackArgs(@Nullable byte[] newArgs, boolean allowQueryDesc) {
        // Only WAITING_FEEDBACK and NACK are checked; any other status accepts every reply.
        if (this.status == MessageStatus.WAITING_FEEDBACK || this.status == MessageStatus.NACK) {
            // Always ignore any desc for query desc during feedback
            if (getFlags() == MessageFlags.MID_QUERY_DESC && !allowQueryDesc) {
                return false;
            }
            // With no ranges recorded, any reply is accepted.
            if (masks == null) {
                return true;
            }

            // The first usable mask decides the result
            for (ArgumentMask mask : masks) {
                // The first range with a positive length decides the result. In soft mode, a range
                // whose data is missing or too short moves on to the next range, and if every
                // range is skipped the reply is accepted. In soft mode a reply is accepted when it
                // differs from softArgs in the range or matches args. For example, softArgs {1}
                // and args {2} reject reply {1} but accept {2} and {3}. In hard mode the reply
                // must cover the range and match args.
                if (mask.len <= 0) {
                    continue;
                }
                if (soft) {
                    if (newArgs == null || softArgs == null
                            || newArgs.length < mask.idx + mask.len || softArgs.length < mask.idx + mask.len
                            || this.args == null) {
                        continue;
                    }
                    // Check soft arguments
                    return !equals(softArgs, newArgs, mask.idx, mask.len)
                            || equals(this.args, newArgs, mask.idx, mask.len);
                } else {
                    // Check hard arguments
                    return newArgs != null && this.args != null && newArgs.length >= mask.idx + mask.len
                            && this.args.length >= mask.idx + mask.len
                            && equals(this.args, newArgs, mask.idx, mask.len);
                }
            }
        }
        // No feedback required
        return true;
    }

    /**
     * Returns a new array on every call, and an empty one when no ranges exist.
     */
    public ArgumentMask[] getArgumentMasks() {
        if (masks != null) {
            return masks.toArray(new ArgumentMask[masks.size()]);
        }
        return new ArgumentMask[0];
    }

    @Override
    public int compareTo(Message msg) {
        return Integer.compare(this.getNumber(), msg.getNumber());
    }

    @Override
    public int hashCode() {
        // Uses only the number, to match equals.
        return Objects.hash(number);
    }

    /**
     * Returns Object's own hash, so toString can tell apart instances that share a number.
     */
    public int hashCodeSup() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Message)) {
            return false;
        }
        final Message msg2 = (Message) o;
        return number == msg2.number;
    }

    @Override
    public String toString() {
        return "Message{" +
                "number=" + number +
                ", flags=" + flags +
                ",\ndescription=" + Arrays.toString(description) +
                ", args=[" + ByteUtil.bytesToHex(args) + "]" +
                ",\nlastUpdated=" + lastUpdated +
                ", lastSent=" + lastSent +
                ",\ninitialized=" + initialized +
                ", invalid=" + invalid +
                ",\nprocessing=" + processing +
                ", multipleFastUpdate=" + multipleFastUpdate +
                ",\nnackCounter=" + nackCounter +
                ", soft=" + soft +
                ",\nsoftArgs=" + Arrays.toString(softArgs) +
                ", status=" + status +
                ",\nretryCount=" + retryCount +
                ", maxRetryCount=" + maxRetryCount +
                ",\nmasks=" + masks +
                ", hash=" + hashCodeSup() +
                '}';
    }

    /**
     * Positions past an array's end read as 0, so {1,0} and {1} match over offset 0 and length 2.
     * Two null arrays match each other.
     */
    private static boolean equals(byte[] a, byte[] b, int off, int len) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        for (int i = off; i < off + len; i++) {
            byte lhs = (i < a.length) ? a[i] : 0;
            byte rhs = (i < b.length) ? b[i] : 0;
            if (lhs != rhs) {
                return false;
            }
        }
        return true;
    }

    private boolean isByteMasked(int byteNum) {
        // Returns false when args or masks are null, or when the index lies past args.
        if (this.args == null || this.masks == null || args.length <= byteNum) {
            return false;
        }
        // Check if byte is intended to be masked
        for (ArgumentMask mask : this.masks) {
            if (byteNum >= mask.idx && byteNum < mask.idx + mask.len) {
                return true;
            }
        }
        return false;
    }

    private static byte[] cloneOrNull(byte[] data) {
        return (data != null) ? data.clone() : null;
    }
}
