package org.melnolin.sn.protocol.message;

/**
 * State of a message. The names are used as text in the access formats.
 */
public enum MessageStatus
{
	NORMAL, WAITING, WAITING_FEEDBACK, ACK, NACK, TIMEOUT, TIMEOUT_NACK, ERROR, WRITE_ONLY
}
