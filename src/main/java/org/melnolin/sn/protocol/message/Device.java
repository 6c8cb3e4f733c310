package org.melnolin.sn.protocol.message;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.parser.MessageParser;

/**
 * Services for the device are taken from the message layer and abstract interface functions
 * are added to the device to enable drivers to interact with the device data model.
 */

public interface Device extends HTML {

    String DEVICE_LAYER_LOAD_FROM_RECORDS = "device_layer_load_from_records";

    /**
     * Possible states for the current device status.
     **/
    public enum DeviceStatus {
        ACTIVE,
        ACTIVE_MOSTLY_UP_TO_DATE,
        ACTIVE_PARTIALLY_LOADED,
        ACTIVE_LOADING,
        DETECTED,
        INACTIVE,
        ERROR_UPDATE,
        ERROR_LOADING,
        ERROR_BAD_LINK
    }

    /**
     * Device update mode.
     * The values are:  <br>
     * NORMAL mode updates the drivers continuously<br>
     * PAUSE mode stops continuous updates <br>
     * SINGLE_SHOT performs a single update and then reverts to pause mode<br>
     */
    public enum UpdateMode {
        NORMAL,
        PAUSE,
        SINGLE_SHOT
    }

    /**
     * The loader passed here holds its own Device reference and sends its queries through it.
     */
    void setDescriptionLoader( final DescriptionLoader descriptionLoader );

    void setAutoLoad( final boolean autoLoad );

    boolean getAutoLoad();

    /**
     * Add a device state listener.
     */
    void addDeviceStateListener( DeviceStateListener deviceStateListener );

    /**
     * Remove a device state listener.
     */
    void removeDeviceStateListener( DeviceStateListener deviceStateListener );

    /**
     * Clear all device state listeners.
     */
    void clearDeviceStateListeners();

    void acknowledgeCallback( final Driver driver );

    void addDriver( final Driver driver );

    /**
     * Disassociate <code>driver</code> from the current device ignoring the fact that the <code>Driver</code> is
     * currently registered.
     */
    void clearDriver( final Driver driver );

    /**
     * Disassociate <b>all</b> previously associated <code>Driver</code> from the current device ignoring the fact
     * that the <code>Driver</code> is currently registered.
     *
     * @see #clearDriver(org.melnolin.sn.protocol.message.Driver)
     */
    void clearAllDrivers();

    boolean isRegisteredDriver( final Driver driver );

    void addMessageDriver( final MessageCallable messageCallable );

    void clearMessageDriver();

    int size();

    int clearMessages();

    /**
     * DeviceInfo reports this as loaded_messages.
     */
    int getLoadedMessageCount();

    /**
     * Shutdown the device, including an interface explicitly for destroying it.
     */
    void shutdown();

    /**
     * Check full load status, does not take queue into account, simple yes/no answer for device readiness
     */
    boolean isFinishedLoading();

    int getDiscardedRequestCount();

    /**
     * Paired with the loader's notifyDiscard, which refills the discarded description with an
     * empty one.
     */
    void notifyDiscardMessage( final Message message, final MessageCallable messageCallable );

    Message get( final int msg, final Driver driver );

    /**
     * DescriptionLoader calls this with a null driver to inject an empty-description update.
     */
    void put( final Message message, final Driver driver );

    String getLabel();

    void setLabel( final String label );

    boolean isSettable( final String varName );

    /**
     * Parses the value of a variable into the {@link Serializable} format.
     */
    Serializable parseValue( final String path, final String variable ) throws SNException;

    boolean setValue( final Variable variable ) throws SNException;

    /**
     * Sends a single value SNML request to the Device
     *
     */
    void sendValue( final SNTreeNode var );

    int[] setValue( final SNTreeNode args ) throws SNException;

    /**
     * DescriptionLoader sends queries as a Message with only a number and a query flag, and null
     * payload fields.
     */
    boolean sendMessage( final Message message );

    void putMessages( final List<Message> variables, final boolean append );

    boolean scheduleParameterRestore( final boolean all );

    void setInterpreterMode( final MessageParser.InterpreterMode interpreterMode );


    /**
     * DeviceInfo reports this as pending_requests.
     */
    int getPendingRequestCount();
    /**
     * With removeFromQueue false this only tests for an outstanding request. DescriptionLoader
     * treats a non-null result as a pending query and does not send a duplicate.
     */
    Message getQuery( final int msg, final boolean removeFromQueue );

    /**
     * Triggered by the clear_pending setting in DeviceInfo.
     */
    void clearPendingRequests();

    /**
     * Returns {@link DeviceRefreshManager} which handles refresh
     * for this device.
     */
    DeviceRefreshManager getDeviceRefreshManager();

    /**
     * Information about number of errors that this device has detected in
     * messages, or caused during sending messages.
     */
    int getErrorCount();

    List<String> getErrorParameters();

    /**
     *  Simply creates a status summary for user consumption.
     */
    String getMsgZeroOutput();

    /**
     * Returns a {@link DeviceStatus} for the device.
     */
    DeviceStatus getStatus( final int[] relaxStats );

    /**
     * Computes the relaxation status.
     */
    int getRelaxStatus( final MessageFlags flags );

    /**
     * Get the message interpreter which parses messages and updates the variable elements
     * @see MessageParser
     */
    MessageParser getMessageParser();

    /**
     * DeviceInfo treats a null handler as an inactive device.
     */
    MessageCallable getMessageHandler();

    int getMaxMessageNumber();

    int[] getMessageDependencyList( final int mid );

    int[] getMessageDependencyList( final String variableName, final boolean fromChildrenToRoot, final boolean includeTarget );

    String outputDevice( final String msgList, final Properties filterExclude, int firstVariableIndex, final int lastVariableIndex );

    void disableDescriptionParsing( final int timeout );

    void enableDescriptionParsing();

    long getLastUpdated();

    boolean isSoftValue( final String varName );

    boolean isSettable( final SNTreeNode var );

    TextAccess getTextAccess();

    /**
     * DescriptionLoader calls this with 127 once the end marker reveals the real highest message.
     */
    boolean removePendingMessage( final int msgId );

    List<Variable[]> getVariableList( final Properties filters, final Variable template, final boolean returnPath );

    List<Variable[]> getVariableList( final Properties filters, final boolean returnPath );

    /**
     * Get tree containing all {@link Message} objects below the identifier.
     *
     *
     * @param filters           determine which message layers are visible to the caller
     *
     * @return                  an {@link SNTreeNode} tree with Objects of type
     *                          {@link Variable}
     */
    SNTreeNode getVariableTree( final Variable template, final Properties filters );

    /**
     * Get tree containing all {@link Message} objects below the identifier.
     *
     * @return                  an {@link SNTreeNode} tree with Objects of type
     *                          {@link Variable}
     */
    SNTreeNode getVariableTree( final Variable identifier );

    Variable getVariable( final String varName, final Properties filters );

    /**
     * Finds variable ignoring Mid.
     */
    Variable findVariable( final String identifier, final Variable template );

    /**
     * Returns a snapshot of complete loaded device description
     */
    Map<Integer, byte[]> getDescriptions();

    /**
     * Returns the current update mode of the device
     */
    UpdateMode getUpdateMode();

    void setUpdateMode( final UpdateMode updateMode );

    int getMessageNum( final Variable symbol );

    boolean isLoadFromRecords();

    void setLoadFromRecords( final boolean loadFromRecords );

    void clearArguments();

    void setLoaded( final boolean loaded );

    /**
     * Returns {@link MessageStore} object used as logging facility for the current device. When null-ed, no
     * recording is made of device messages.
     */
    MessageStore getMessageStore();

    /**
     * Set {@link MessageStore} object to serve as a inbound/outbound message recorder for the current device.
     *
     * @param messageStore     the {@link MessageStore} object to <code>assign</code> to logging purposes of this device.
     * @param useDefaultData  determines whether default values should be exported as default data.
     */
    void setMessageStore( final MessageStore messageStore, final boolean useDefaultData );

    /**
     * Clears {@link MessageStore} to null.
     */
    void clearMessageStore( final boolean useDefaultData );

    Optional<DeviceNotificationManager> getNotificationManager();

    void setCacheEnabled( final boolean cacheEnabled );

    /**
     * Accessor for internal flag
     */
    boolean isStaticDescriptionZero();
}
