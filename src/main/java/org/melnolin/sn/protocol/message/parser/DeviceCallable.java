package org.melnolin.sn.protocol.message.parser;

import java.io.Serializable;

import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.InterpreterParameterVars;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.Operand;

/**
 * Interface used by functions to interact with the devices.
 */
public interface DeviceCallable
{
	/**
	 * Get the message arguments of the specified message.
	 *
	 * @param msgNum message number
	 * @param extractMsgArgs first flag
	 * @param getAllArgumentOrder second flag
	 * @return argument bytes
	 */
	public byte[] getArguments( int msgNum, boolean extractMsgArgs, boolean getAllArgumentOrder );

	/**
	 * All cached accessors are keyed by parameter name.
	 */
	public double getCachedAccuracy( String parameterName );

	public String[] getCachedListValues( String parameterName );

	public double getCachedPrecision( String parameterName );

	public long getCachedTimestamp( String parameterName );

	public Operand getCachedValue( String parameterName );

	/**
	 * Get logical representation of device.
	 *
	 * @return device representation
	 */
	public Device getDeviceReference();

	public boolean getDynamicAccuracy( String parameterName );

	/**
	 * Same signature and parameters as MessageParser.getInterpreterVars.
	 */
	public InterpreterParameterVars getInterpreterVars( String parameter, String functionData, boolean isStatic );

	/**
	 * Get latest received message identifier
	 *
	 * @return id of latest message
	 */
	public int getLastMsgID();

	public long getLastUpdated( int msgNum );

	public SNPNode getRootParseNode();

	/**
	 * Status can be looked up by message number or, in the overload below, by parameter name.
	 */
	public MessageStatus getStatus( int msgNum );

	public MessageStatus getStatus( String parameterName );

	public boolean isAccuracySynced( String parameterName );

	public boolean isListValuesSynced( String parameterName );

	public boolean isPrecisionSynced( String parameterName );

	public boolean isSettable( String parameterName );

	public boolean isValueSynced( String parameterName );

	public boolean isVector( String parameterName );

	public void setCachedAccuracy( String parameterName, double accuracy );

	public void setCachedListValues( String parameterName, String[] listValues );

	public void setCachedPrecision( String parameterName, double precision );

	/**
	 * This overload takes a Serializable value with explicit precision and accuracy; the Operand
	 * overload below takes only the value and timestamp.
	 */
	public void setCachedValue( String parameterName, Serializable value, double precision, double accuracy, long timestamp );

	public void setCachedValue( String parameterName, Operand value, long timestamp );

	public void setDynamicAccuracy( String parameterName, boolean dynamicAccuracy );
}
