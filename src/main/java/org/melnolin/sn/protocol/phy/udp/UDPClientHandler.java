/*
 * Connects a UDP datagram channel to one host and port, sends each write as its own datagram on a
 * shared executor, and receives datagrams in a background selector loop that hands each one to
 * processInput. connect stores the address and broadcast flag, then connectChannel opens and
 * connects the channel before the receive loop is started, since that loop registers whatever
 * channel is in the datagramChannel field. That field is shared by the send tasks, the receive
 * loop and stop, and the loop replaces it when the port is reported unreachable. isConnected gates
 * both the send tasks and each pass of the receive loop.
 */
package org.melnolin.sn.protocol.phy.udp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.UnresolvedAddressException;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.PhysicalHandler;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Class used as a {@link PhysicalHandler} handling UDP connections.
 *
 * @see PhysicalHandler
 */
public final class UDPClientHandler extends PhysicalHandler
{
    private static final Logger logger = LogManager.getLogger( UDPClientHandler.class );

    private static final int DEFAULT_ROUNDTRIP_TIMEOUT = 1000;
    /**
     * The receive loop re-checks isConnected at least this often, so it ends within about 500 ms
     * of a close even when no datagrams arrive.
     */
    private static final int SOCKET_SELECTION_TIMEOUT_MS = 500;
    /**
     * DatagramChannel.receive silently drops the part of a datagram that does not fit, so a
     * 600-byte datagram arrives here as its first 512 bytes.
     */
    private static final int MAXIMUM_INPUT_PACKET_SIZE = 512;
    /**
     * Only reported through getMaxTxSize; write itself does not check len against it.
     */
    private static final int MAX_PACKET_SIZE = 64;

    /**
     * Compared by exact string equality, so only this literal host turns on SO_BROADCAST.
     */
    private static final String BROADCAST_ADDRESS = "255.255.255.255";

    private DatagramChannel datagramChannel = null;
    private SocketAddress socketAddress = null;
    private boolean broadcast = false;


    /**
     * Connects a UDP channel to the supplied host and port and starts receiving in the background.
     * @param host the target url or ip address.
     * @param port the target port
     * @param description a brief description of this connection and its intended use.
     * @return true if a connection was successful, otherwise false.
     */
    public boolean connect( String host, int port, String description )
    {
        try
        {
            setIdentifiers( host + ":" + port, description );

            // Must be set before connectChannel, which reads it to decide on the broadcast option.
            broadcast = host.equals( BROADCAST_ADDRESS );

            setDumpData( preferencesHandler.getDumpDataMode( description ) );

            Notification.report( getID(), Severity.INFO, "Connecting UDP to " + getID() );

            // A host that cannot be resolved gives an unresolved address here, and connect then
            // throws UnresolvedAddressException, which is caught below. A port outside 0 to 65535
            // throws IllegalArgumentException, which none of these catches handle, so it reaches
            // the caller.
            socketAddress = new InetSocketAddress( host, port );

            connectChannel();

            // Started only after connectChannel succeeded, so the loop finds an open, connected,
            // non-blocking channel to register.
            DefaultScheduledExecutor.getExecutor().execute( getSocketIoRunnable() );
            notifyConnect( this );

            Notification.report( getID(), Severity.INFO, "Connected UDP client to " + getID() );
            return true;
        }
        catch( SocketException e )
        {
            Notification.report( getID(), Severity.WARNING, "UDP Socket exception: " + e.getMessage() );
        }
        catch( UnknownHostException e )
        {
            Notification.report( getID(), Severity.WARNING, "UDP Unknown Host exception: " + e.getMessage() );
        }
        catch( IOException e )
        {
            Notification.report( getID(), Severity.WARNING, "UDP IO exception: " + e.getMessage() );
        }
        catch( UnresolvedAddressException e )
        {
            Notification.report( getID(), Severity.WARNING, "UnresolvedAddressException: " + e.getMessage() );
        }

        // Every caught exception falls through to here, leaving the state at ERROR and returning
        // false so the caller can release the handler.
        Notification.report( getID(), Severity.ERROR, "Unable to connect UDP to " + getID() );
        setState( SNPhysicalProtocol.State.ERROR );

        return false;
    }

    private void connectChannel() throws IOException
    {
        setState( SNPhysicalProtocol.State.CONNECTING );
        datagramChannel = DatagramChannel.open();

        if( broadcast )
        {
            datagramChannel.setOption( StandardSocketOptions.SO_BROADCAST, true );
            logger.debug( String.format( "Setting broadcast option for UDP client %s", getID() ) );
        }

        // On failure the channel opened just above is closed before rethrowing; the state stays
        // CONNECTING until the caller sets ERROR.
        try
        {
            datagramChannel.connect( socketAddress );
            // A channel must be non-blocking before it can be registered with a Selector,
            // otherwise register throws IllegalBlockingModeException.
            datagramChannel.configureBlocking( false );
        }
        catch( IOException | RuntimeException e )
        {
            datagramChannel.close();
            throw e;
        }
        setState( SNPhysicalProtocol.State.CONNECTED );
    }

    @Override
    protected int close()
    {
        // stop returns false when not connected, so a second close leaves the state as it is.
        if( stop() )
        {
            setState( SNPhysicalProtocol.State.INACTIVE );
        }

        return 0;
    }


    @Override
    public int disconnectOnError()
    {
        return disconnect();
    }


    @Override
    protected int closeOnError()
    {
        if( stop() )
        {
            setState( SNPhysicalProtocol.State.ERROR );
        }

        return 0;
    }


    @Override
    protected void write( byte[] data, int len )
    {
        // Checked both here and inside the task, because the link can close between queueing the
        // send and the executor running it.
        if( !isConnected() ) return;

        final UDPClientHandler handler = this;

        DefaultScheduledExecutor.getExecutor().execute( () ->
        {
            if( handler.isConnected() )
            {
                try
                {
                    logger.trace( "sending packet to: " + handler.socketAddress );
                    // ByteBuffer.wrap shares the caller's array, so the bytes are read when the
                    // task runs, not when write is called.
                    handler.datagramChannel.send( ByteBuffer.wrap( data, 0, len ), handler.socketAddress );
                    // Counted only after a successful send, on the executor thread; a failed send
                    // is logged and not added to txErrorCount.
                    handler.txCount += len;
                }
                catch( IOException e )
                {
                    logger.error( e );
                }
            }
        } );
    }

    @Override
    public AdapterType getAdapterType()
    {
        return AdapterType.UDP_CLIENT;
    }

    @Override
    protected List<SNProtocol.Layer> getUpperLayerFilter()
    {
        return Arrays.asList( SNProtocol.Layer.FRAME, SNProtocol.Layer.CUSTOM,
                SNProtocol.Layer.TRANSPORT, SNProtocol.Layer.MESSAGE );
    }

    @Override
    public int getMaxTxSize()
    {
        return MAX_PACKET_SIZE;
    }

    private boolean stop()
    {
        if( isConnected() )
        {
            try
            {
                // Closing the channel also cancels its key in the receive loop's selector.
                datagramChannel.close();
            }
            catch( Exception e )
            {
                logger.error( e );
            }
            return true;
        }

        return false;
    }


    private Runnable getSocketIoRunnable()
    {
        final UDPClientHandler handler = this;

        return () ->
        {
            try( Selector udpReceiverSelector = Selector.open() )
            {
                ByteBuffer buffer = ByteBuffer.allocate( MAXIMUM_INPUT_PACKET_SIZE );

                handler.datagramChannel.register( udpReceiverSelector, SelectionKey.OP_READ );

                while( handler.isConnected() )
                {
                    try
                    {
                        // Returns 0 when the timeout passes with nothing to read, and the loop
                        // goes back to re-check isConnected.
                        int keys = udpReceiverSelector.select( SOCKET_SELECTION_TIMEOUT_MS );

                        if( keys == 0 ) continue;

                        SocketAddress senderAddress = handler.datagramChannel.receive( buffer );

                        // flip sets the limit to the bytes received and the position to 0, so a
                        // 20-byte datagram gives a 20-byte array.
                        byte[] bytes = fromByteBuffer( (ByteBuffer) ( (Buffer) buffer ).flip() );

                        logger.trace( String.format( "received packet from: %s [%s]",
                                senderAddress.toString(), ByteUtil.bytesToHexNoSpaces( bytes ) ) );

                        handler.processInput( new ByteArrayInputStream( bytes ) );

                        // Without clearing, the key would stay in the selected set and later
                        // selects would not count it again; the buffer is cleared for the next
                        // datagram.
                        udpReceiverSelector.selectedKeys().clear();
                        ( (Buffer) buffer ).clear();

                    }
                    catch( PortUnreachableException e )
                    {
                        // reopen the channel and register it again
                        logger.trace( "port is unreachable" );
                        try
                        {
                            // The old channel is closed, which cancels its key, then a new channel
                            // is connected and registered with the same selector so the loop can
                            // go on.
                            handler.datagramChannel.close();
                            handler.connectChannel();
                            handler.datagramChannel.register( udpReceiverSelector, SelectionKey.OP_READ );
                        }
                        catch( IOException | RuntimeException ex )
                        {
                            // The ERROR state set here makes the outer catch call
                            // disconnectOnError after the rethrow.
                            handler.setState( SNPhysicalProtocol.State.ERROR );
                            handler.datagramChannel.close();
                            throw ex;
                        }
                    }
                    catch( BufferUnderflowException e )
                    {
                        // An underflow is reported and the loop continues with the next select.
                        logger.warn( e );
                        Notification.report( handler.getID(), Severity.WARNING, "UDP buffer underflow exception: " + e.getMessage() );
                        e.printStackTrace();
                    }
                }
            }
            catch( Exception e )
            {
                logger.error( e );
                Notification.report( handler.getID(), Severity.WARNING, "UDP Socket exception: " + e.getMessage() );
                // Releases the stack and notifies, as a heartbeat timeout does; a link that was
                // disconnected on purpose is left alone.
                if( handler.isConnected() || handler.getState() == SNPhysicalProtocol.State.ERROR )
                    handler.disconnectOnError();
            }
        };
    }

    /**
     * Copies from the buffer's position up to its limit, so it expects a flipped buffer whose
     * position is 0.
     */
    private static byte[] fromByteBuffer( ByteBuffer byteBuffer )
    {
        byte[] bytes = new byte[byteBuffer.limit()];
        byteBuffer.get( bytes );
        return bytes;
    }


    @Override
    public int getRetryTimeout()
    {
        return DEFAULT_ROUNDTRIP_TIMEOUT;
    }
}
