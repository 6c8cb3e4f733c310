package org.melnolin.sn.protocol.message;

/**
 * Wrapper for overriding callback functions.
 */
public interface MessageCallable extends Driver {
    /**
     * Adds the message to the message queue.
     *
     * @param msg               message to send
     * @param callbackInterface interface for request management
     */
    void sendMessage(Message msg, Object callbackInterface);

    /**
     * determines maximum retries for confirmation timeout
     *
     * @param numRetries retry counter
     */
    void setMaxRetryCount(int numRetries);

    /**
     * determines maximum retry count for confirmation timeout
     *
     * @return retry count
     */
    int getMaxRetryCount();

    /**
     * sets confirmation timeout interval in milliseconds
     *
     * @param millis time for interval
     */
    void setTimeout(int millis);

    /**
     * gets confirmation timeout interval in milliseconds
     */
    int getTimeout();

    /**
     * Gets a pending message from the message queue.
     *
     * @param msgNum  message number
     * @param virtual if {@code true} check only virtual pending messages.
     * @return pending message or {@code null}.
     */
    Message getPendingMessage(int msgNum, boolean virtual);

    /**
     * Checks if a pending message exists
     *
     * @param msgNum  message number
     * @param virtual if {@code true} check only virtual pending messages.
     * @return {@code true} if message is pending
     */
    boolean containsPendingMessage(int msgNum, boolean virtual);

    /**
     * @return current pending requests
     */
    int getPendingRequestCount();

    /**
     * Removes all pending messages with specific number. This should be used with caution.
     *
     * @param key message key
     */
    int removePendingMessage(int key);

    /**
     * Clears all pending messages. This should be used with caution.
     */
    void clearPendingRequests();
}
