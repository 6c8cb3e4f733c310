/*
 * Drives the loading of message descriptions from a Device. Each received message goes to
 * checkLoadingStatus, which records its number in messages and has handleDescLoading send the next
 * MID_QUERY_DESC. Loading first probes the top number; a reply carrying the end marker fixes the
 * real maximum, and the numbers below it are then queried one by one down to 1. Message 0 is
 * queried separately by checkZeroLoadingStatus. The synchronized methods share the flags and
 * counters.
 */
package org.melnolin.sn.protocol.message;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class DescriptionLoader {

    /**
     * Highest message number, and also the value currentLoadingMessageNumber holds while the top
     * is still being probed and the real maximum is unknown.
     */
    protected final static int MAX_MSG = 127;

    /**
     * Static, so the marker mode is shared by every loader; when false, isEOMMarked treats any
     * description as the last one.
     */
    private static boolean eomMarker = true;

    /**
     * List of message numbers whose descriptions have already been received from the device.
     */
    protected final ArrayList<Integer> messages = new ArrayList<>();

    private final Logger logger = LogManager.getLogger( DescriptionLoader.class );

    protected boolean loadingMode=false;
    protected boolean autoLoad = true;
    protected boolean loaded = false;
    protected boolean loadingFinished = false;
    protected boolean loadedMsg0=false;
    protected boolean loadEnabled = false;

    /**
     * Number whose description could not be loaded, set by notifyDiscard; its empty placeholder
     * skips the not-implemented warning.
     */
    protected int missingDescription = -1;

    protected int currentLoadingMessageNumber = MAX_MSG;//highest message number, by default
    protected int maximumLoadingMessageNumber = MAX_MSG;

    protected final Device device;

    public DescriptionLoader( final Device device ) {
        this.device = device;
    }

    public static void setEOMMarkerMode( final boolean marker ) {
        eomMarker = marker;
    }

    public static boolean isEOMMarkerModeEnabled() {
        return eomMarker;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public synchronized void setLoaded( final boolean loaded ) {
        // Setting true also marks message 0 and the whole loading as finished; setting false
        // clears both loaded flags but leaves loadingFinished as it was.
        this.loaded = loaded;
        this.loadedMsg0 = loaded;
        if (loaded == true) loadingFinished = true;
    }

    public synchronized boolean isLoadedMsg0() {
        return loadedMsg0;
    }

    public synchronized void setLoadedMsg0( final boolean loadedMsg0 ) {
        this.loadedMsg0 = loadedMsg0;
    }

    public boolean isCurrentlyLoading( final int messageNumber ) {
        // While currentLoadingMessageNumber is still 127 the top is being probed, so any number
        // counts as currently loading.
        return !loaded && (currentLoadingMessageNumber == messageNumber || 127 == currentLoadingMessageNumber);
    }

    public synchronized void checkLoadingStatus( final Message message ) {
        logger.trace( "check loading status for message {}", message.getNumber() );

        final int msgNum = message.getNumber();
        if ( loaded ) {
            logger.debug( "all messages loaded " + messages.size() + " loadEnabled " + loadEnabled + " fin " + isFinishedLoading() + " loaded: " + loaded);

        } else {

            if( message.getDescription() != null ) {
                if( !messages.contains( msgNum ) ) {
                    // An empty description is recorded only for the number being loaded, such as
                    // the placeholder put by notifyDiscard; other empty ones return before the
                    // message-0 check.
                    if( message.getDescription().length != 0 || isCurrentlyLoading( msgNum ) ) {
                        messages.add( msgNum );
                    } else {
                        return;
                    }
                }

                if( loadEnabled && messages.size() <= maximumLoadingMessageNumber + 1 ) {
                    handleLoadWhenDescriptionAvailable( message, msgNum );
                }

            } else if( messages.size() < maximumLoadingMessageNumber + 1 && loadEnabled ) {
                // A message without a description, while loading is enabled and numbers remain
                // unrecorded, restarts loading from the first unrecorded number.
                loadingMode = true;
                handleDescLoading( firstUnloaded() );
            }
            checkZeroLoadingStatus();
        }
    }

    public synchronized void notifyResumeLoading() {
        logger.debug( "notify resume loading {}", isLoadedMsg0() );
        loadEnabled = true;
        loadingMode = true;
        handleDescLoading( firstUnloaded() );
    }

    public boolean isFinishedLoading() {
        return loaded || loadingFinished;
    }

    public synchronized int firstUnloaded() {
        // Message 0 takes priority; otherwise the highest unrecorded number wins. For example,
        // with 0, 127 and 126 recorded and maximum 127, the result is 125; with everything
        // recorded it falls back to 0.
        if( !messages.contains( 0 ) ) {
            return 0;
        }

        for ( int i = maximumLoadingMessageNumber; i >= 0; i-- ) {
            if ( !messages.contains( i ) ) {
                return i;
            }
        }
        return 0;
    }

    public synchronized int clearMessages() {
        // Resets the recorded set and both loading targets but not loaded or loadingFinished, and
        // returns how many numbers had been recorded.
        final int size = messages.size();
        messages.clear();

        loadingMode = false;
        currentLoadingMessageNumber = MAX_MSG;
        maximumLoadingMessageNumber = MAX_MSG;

        return size;
    }

    boolean isAutoLoad() {
        return autoLoad;
    }

    public void setAutoLoad( final boolean autoLoad ) {
        this.autoLoad = autoLoad;
    }

    protected void setMaxMessageNumber( final int maxMsg ) {
        // Values above MAX_MSG are ignored and the previous maximum is kept.
        if( maxMsg <= MAX_MSG ) {
            maximumLoadingMessageNumber = maxMsg;
        }
    }

    protected int getMaxMessageNumber() {
        return maximumLoadingMessageNumber;
    }

    protected synchronized void handleDescLoading( final int msg ) {
        logger.trace( "loading description for message {}", msg );

        // Queries only in loading mode with auto load on and no pending query for msg; the current
        // number is set before sending so the reply can be matched to it.
        if( loadingMode && autoLoad && !containsQuery( msg ) ) {
            currentLoadingMessageNumber = msg;
            device.sendMessage( new Message( msg, null, null, MessageFlags.MID_QUERY_DESC ) );
        }
    }

    protected synchronized void notifyDiscard( final int msg ) {
        // Only a discard of the number being loaded counts, and an empty-description update for it
        // is put on the device so loading can move on.
        if( loadingMode && autoLoad && msg == currentLoadingMessageNumber ) {
            Notification.report( device.toString(), Severity.ERROR, String.format( "Unable to load description for message %d, resuming device loading.", msg ) );
            missingDescription = msg;
            device.put( new Message( msg, new byte[ 0 ], null, MessageFlags.MID_UPDATE ), null );
        }
    }

    protected synchronized void handleArgQuery( final int msg ) {
        device.sendMessage( new Message( msg, null, null, MessageFlags.MID_QUERY_ARG ) );
    }

    private void checkZeroLoadingStatus() {
        // Message 0 is asked for its description first and, once recorded, for its arguments,
        // until isLoadedMsg0 becomes true.
        if( !isLoadedMsg0() && autoLoad && !containsQuery( 0 ) ) {
            logger.debug( "Sending {} query for description ", messages.contains( 0 ) ? "ARGS" : "DESC" );
            device.sendMessage( new Message( 0, null, null, messages.contains( 0 ) ? MessageFlags.MID_QUERY_ARG : MessageFlags.MID_QUERY_DESC ) );
        }
    }

    private boolean isEOMMarked( final Message message ) {
        // With marker mode on, the trimmed description must end with %!; with it off, every
        // message counts as marked.
        if( eomMarker ) {
            if( message.getDescription() != null ) {
                return new String( message.getDescription() ).trim().endsWith( "%!" );
            }
            return false;
        }
        return true;
    }



    private void handleLoadWhenDescriptionAvailable( final Message message, final int msgNum ) {
        logger.trace( "loading message {} with description available, loaded: {}, current: {}, max: {}", msgNum, messages.size(), currentLoadingMessageNumber, maximumLoadingMessageNumber );

        // The first description seen outside loading mode starts loading by querying the maximum
        // number.
        if( !loadingMode && !loadingFinished && autoLoad ){
            loadingMode = true;
            handleDescLoading( maximumLoadingMessageNumber );
        } else if( currentLoadingMessageNumber == MAX_MSG ) {
            // A marked reply during the probe fixes the maximum at its number. For example, a
            // marked reply for 40 makes 40 the maximum, queries 39 next and drops the pending
            // probe for 127.
            if( isEOMMarked( message ) ) {
                if( autoLoad ) {
                    maximumLoadingMessageNumber = msgNum;
                    logger.debug( "Setting max loading number: " + msgNum );
                }
                currentLoadingMessageNumber = msgNum - 1;
                handleDescLoading( currentLoadingMessageNumber );
                device.removePendingMessage( MAX_MSG );
                // Finishes at once when message 0 is recorded and either the reply was for 1 or
                // every number up to the maximum is recorded.
                if( autoLoad && messages.contains( 0 ) && (msgNum == 1 || messages.size() >= maximumLoadingMessageNumber+1) ) {
                    logger.trace( "loading finished" );
                    loadingMode = false;
                    loadingFinished = true;
                }
            } else {
                // An unmarked reply re-sends the probe, which handleDescLoading suppresses while
                // the earlier query is still pending.
                handleDescLoading( currentLoadingMessageNumber );
            }
        } else if( msgNum == currentLoadingMessageNumber ) {
            // After 0 the sequence wraps back to the maximum; after n > 1 it asks for n - 1; after
            // 1 it finishes only when 0 is recorded.
            if( msgNum == 0 ) {
                handleDescLoading( maximumLoadingMessageNumber );
            } else if( msgNum > 1 ) {
                handleDescLoading( msgNum - 1 );
            } else if( messages.contains( 0 ) ) {
                loadingMode = false;
                loadingFinished = true;
            }
        } else if( maximumLoadingMessageNumber != MAX_MSG && messages.size() >= maximumLoadingMessageNumber + 1 ) {
            // A reply out of sequence still ends loading once the maximum is known and all maximum
            // + 1 numbers are recorded.
            loadingMode = false;
            loadingFinished = true;
            logger.debug( "Loading finished " + messages.size() );
        }
        // Empty descriptions other than the notifyDiscard placeholder raise a warning.
        if( message != null && message.getDescription().length == 0 && msgNum != missingDescription ) {
            Notification.report( device.toString(), Severity.WARNING, "Feature not implemented: IDM cannot serve description to device yet" );
        }
    }

    private boolean containsQuery( final int msg ) {
        // Looks up a pending query without removing it from the device queue.
        return device.getQuery( msg, false ) != null;
    }

}
