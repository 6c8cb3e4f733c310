package org.melnolin.sn.protocol.message.parser;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.InterpreterParameterVars;

/**
 * Interface to be implemented by classes that wish to parse protocol messages.
 */
public interface MessageParser
{
	/**
	 * Printing mode used when printing a message to output.
	 */
	public static enum PrintMode
	{
		/**
		 * Standard plain text.
		 */
		PLAIN,

		/**
		 * HTML
		 */
		HTML,

		/**
		 * href.-ed HTML with text links to target messages.
		 */
		LINK_HTML,

		/**
		 * Optimized html for use with dark backgrounds.
		 */
		DARK_HTML
	};

	/**
	 * Mode to execute code with.
	 */
	public static enum InterpreterMode
	{
		/**
		 * Parses code.
		 */
		ORDINARY,

		/**
		 * Sets code in record mode used for wrapping device.
		 */
		RECORD
	};

	/**
	 * Initializes the device with the specified messages.
	 *
	 * @param messages list of messages
	 * @param deviceParseTreeRoot logical representation of device
	 *
	 * @return <code>TRUE</code> if initialization was successful otherwise <code>FALSE</code>
	 */
	public boolean initialize( Message[] messages, Device deviceParseTreeRoot );

	/**
	 * Checks whether the parser is initialized.
	 *
	 * @return <code>TRUE</code> if initialized<br>
	 *         <code>FALSE</code> if not initialized
	 */
	public boolean isInitialized();

	/**
	 * Gets minimum version parameter of the device.
	 *
	 * @return Minimum version number.
	 */
	public int getMinimumVersion();

	/**
	 * Gets maximum value length for specified parameter.
	 *
	 * @param parameter the name
	 *
	 * @return maximum length
	 */
	public int getMaximumValueLength( final String parameter );

	/**
	 * Sets value(s) according to format specified by tree structure of {@link Variable}. Where successive variables
	 * represents the number of vector parameter each with one parameter leaf.
	 *
	 * @param parameter variable object
	 * @return message containing the specified variable
	 * @throws SNException if a bad message occurs
	 */
	public Message setValue( Variable parameter ) throws SNException;

	/**
	 * Sets values according to format specified by tree structure of {@link SNTreeNode}. Where successive N-ary tree
	 * nodes represents the number of vector parameter each with two leaves; parameter name and parameter value.
	 *
	 * @param parameterTreeNode node object
	 * @return message(s) containing all parameter nodes
	 * @throws SNException if a bad message occurs
	 */
	public Message[] setValue( SNTreeNode parameterTreeNode ) throws SNException;

	/**
	 * Gets messages, each expressed as a tree, that is needed to set the specified parameter.
	 *
	 * @param parameter which parameter
	 * @param filterProperties filter properties
	 * @return full data tree for specified parameter
	 */
	public SNTreeNode getVariableTree( Variable parameter, Properties filterProperties );

	/**
	 * Gets the vector parameters of the specified parameter as a tree.
	 *
	 * @param parameter parameter name
	 * @param filterProperties filter properties
	 * @return tree with the vector parameters
	 */
	public SNTreeNode getVectorParameters( String parameter, Properties filterProperties );

	/**
	 * Prints the device structure to output and values.
	 *
	 * @param parserMode Printing mode.
	 * @param stream PrintStream
	 * @param parameterToHightlight optional parameter to highlight in device tree
	 * @param exclusionProperties key/value map where name is regex for parameters to include or exclude and
	 *            corresponding value indicates if match should be included or not.
	 * @param globalsFilter flag to indicate if filters should be applied
	 * @param fromIndex indicates from where SN addresses should be included
	 * @param toIndex indicates to where SN addresses should be included
	 */
	public void printDevice( final PrintMode parserMode, final OutputStream stream, String parameterToHightlight,
			Properties exclusionProperties, boolean globalsFilter, int fromIndex, int toIndex );

	/**
	 * Gets number of errors reported when initializing parser
	 *
	 * @param initialized flag if parser should be marked as initialized if all
	 *            communication errors has been ignored
	 *
	 * @return error count
	 */
	public int getParseErrorNum( boolean initialized );

	/**
	 * Gets the number of errors.
	 *
	 * @return error count
	 */
	public int getErrorCount();

	/**
	 * Gets the exceptions raised while parsing.
	 *
	 * @return exceptions by key
	 */
	public Map<Integer, Throwable> getParseExceptions();

	/**
	 * Sets status of a parameter
	 *
	 * @param parameter parameter name
	 * @param newStatus new status
	 *
	 * @return {@code true} if the status has been changed. {@code false} otherwise.
	 */
	public boolean setStatus( final String parameter, MessageStatus newStatus );

	/**
	 * Finds a variable in the device which matches specified parameter. The variable object only contains information
	 * about the parameter and no value.
	 *
	 * @param name parameter mnemonic
	 * @param targets leaf nodes of current nodes needed to locate parameter
	 * @return variable object
	 */
	public Variable findVariable( String name, Variable targets );

	/**
	 * Gets the variable for the specified parameter.
	 *
	 * @param name parameter name
	 * @param filterProperties filter properties
	 * @return variable object
	 */
	public Variable getVariable( String name, Properties filterProperties );

	/**
	 * Gets all current variables specified by tree node.
	 *
	 * @param filterProperties filter properties
	 * @param varTree variable tree
	 * @param applyFilters flag enables use of available filters
	 * @return A list, each position having a map with
	 *         children/subchildren
	 */
	public List<Variable[]> getVariableList( Properties filterProperties, Variable varTree, boolean applyFilters );

	/**
	 * Gets the names of all parameters having the specified status
	 *
	 * @param status the status to filter on
	 * @return A list with the parameter names
	 */
	public List<String> getParametersWithStatus( MessageStatus status );

	/**
	 * Enables or disables the cache.
	 *
	 * @param enable set to true to enable caching.
	 */
	public void setCacheEnabled( boolean enable );

	/**
	 * Entry point for parser to notify about incoming messages.
	 *
	 * @param message The message received
	 */
	public void notifyUpdate( final Message message );

	/**
	 * Entry point for parser to discard messages.<br>
	 * <I>Note. This message should only be called when processing logs. Its functionality has no effect in reversed mode!</I>
	 *
	 * @param message the message to discard
	 */
	public void notifyDiscard( final Message message );

	/**
	 * Calculates the checksum over all <i>device parameter</i> messages that starts with AM message zero.
	 *
	 * @return checksum
	 */
	public String getStaticChecksum();

	/**
	 * Calculates and returns the checksum of the mnemonic comment string of DeviceParameterNames in the
	 * <i>device parameter</i> definition.
	 *
	 * @return 8 bit checksum or null if no mnemonics comments exists in the device parameter definition.
	 */
	public String getCalculatedChecksum();

	/**
	 * Get flag indicating whether the checksum from the file matches the calculated checksum.
	 *
	 * @return TRUE if matching
	 */
	public boolean isMatchingChecksum();

	/**
	 * Gets flag indicating whether first AM message is empty. If message is empty or missing <code>true</code> will be
	 * returned, otherwise <code>false</code> will be returned.
	 *
	 * @return true if empty or missing
	 */
	public boolean isStaticMsgZero();

	/**
	 * Checks if the parameter exists and is marked for exclusion when looking a dependant messages.<br>
	 * <I>Note! This is relevant to MultiWrite messages and notify messages</I>
	 *
	 * @param parameter Name of parameter. Any vector indexes must be specified in the name. Vector properties is ignored.
	 * @param filterProperties additional filter List
	 * @return true if exists and excluded, otherwise false
	 */
	public boolean isExcludedFilter( final String parameter, final Properties filterProperties );

	/**
	 * Set the operation mode of the MessageParser.
	 *
	 * @param mode InterpreterMode is either ORDINARY or RECORD
	 */
	public void setInterpreterMode( final InterpreterMode mode );

	/**
	 * Check if the parameter is settable '¤'-parameters. Description, value range are not checked.
	 *
	 * @param parameter parameter name
	 * @return TRUE if the parameter exists and is settable.
	 */
	public boolean isSettable( String parameter );

	/**
	 * Checks if current parameter represents a vector variable.
	 *
	 * @param variableName variable name
	 * @param incValueVariable flag indicates if the returned variables should include value leaf
	 * @return flag indicating if variable is vector or not
	 */
	public boolean isVector( String variableName, boolean incValueVariable );

	/**
	 * Checks if current tree node represents a vector variable.
	 *
	 * @param variableName variable name
	 * @return flag indicating if variable is vector or not
	 */
	public boolean isVector( String variableName );

	/**
	 * Retrieves a device variables interactive interpreter representation for use in dynamic parameter function. If
	 * device variable holds data which are to be regarded as static (i.e. not dynamic format objects) this data will be
	 * merged with that returned by the dynamic parameter representation.
	 *
	 * @param parameter device variable name
	 * @param functionData additional function data such as tags for dynamic parameters
	 * @param isStatic flag to indicate that all device data is static
	 *
	 * @return function object which can be used by host MessageParser for parameter interpretation
	 */
	public InterpreterParameterVars getInterpreterVars( String parameter, String functionData, boolean isStatic );

	/**
	 * Parses the supplied string and creates a Serializable object based on the devices data type. Such as SNLong,
	 * SNFloat etc.
	 *
	 * @param parameter parameter name
	 * @param value value to parse
	 *
	 * @return parsed value
	 *
	 * @throws SNException if deserialization fails
	 */
	public Serializable parseValue( String parameter, String value ) throws SNException;

	/**
	 * Get dependent messages for the specified message based on current set values.
	 *
	 * @param position generated argment position of current deployment
	 * @return array with all message indexes that current message depends on
	 */
	public int[] getMessageDependencyList( int position );

	/**
	 * Get dependent messages for the specified message template based on current arguments.
	 *
	 * @param messageTemplate message template that allows a finer granularity.
	 * @param getAllArgumentOrder flag to return in order that resembles the most likely response order
	 * @param extractMsgArgs if flag is true message length will be returned otherwise only message (4) byte header length will be returned.
	 * @return array with variable sized arguments for message template supplied.
	 * @see #getMessageDependencyList(int)
	 */
	public int[] getMessageDependencyList( String messageTemplate, boolean getAllArgumentOrder, boolean extractMsgArgs );

	/**
	 * Get number of message parameter arguments, ignoring implicit header parameter.
	 *
	 * @param msgNum message number
	 * @return number of {@code value} arguments that specified message accepts.
	 */
	public int getMsgArgumentLength( int msgNum );

	/**
	 * Get message number corresponding to site and direction.
	 *
	 * @param msgTemplate Message template
	 * @return AM message index( Argument according to SN definition) or negative value if not found.
	 */
	public int getMsgNum( String msgTemplate );

	/**
	 * Checks if parameter is settable
	 *
	 * @param parameterNode node of parameter to check
	 *
	 * @return {@code true} if settable otherwise {@code false}
	 */
	public boolean isSettable( SNTreeNode parameterNode);
}
