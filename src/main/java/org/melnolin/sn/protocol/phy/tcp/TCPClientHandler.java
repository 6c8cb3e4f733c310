package org.melnolin.sn.protocol.phy.tcp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.PhysicalHandler;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Class responsible for handling a TCP socket.
 * @see PhysicalHandler
 */
public class TCPClientHandler extends PhysicalHandler
{
    private static final int DEFAULT_ROUNDTRIP_TIMEOUT = 1000;
    private static final int DEFAULT_SOCKET_COMMUNICATION_TIMEOUT = 5000;
    private static final int OUTPUT_QUEUE_SIZE = 128;
    private static final int INPUT_BUFFER_SIZE = 1024;

    private static final Logger logger = LogManager.getLogger( TCPClientHandler.class );

    /**
     * Reused for every read. Only the input thread touches it, and each chunk is copied out before
     * it is passed on, so the next read may overwrite it.
     */
    private final byte[] buffer = new byte[INPUT_BUFFER_SIZE];
    private InputStream inputStream;
    private OutputStream outputStream;
    private Socket socket;
    private Thread inputThread;
    private Thread outputThread;
    /**
     * Bounded to 128 packets so write never blocks the caller. When the queue is full the packet
     * is dropped and counted instead of waiting.
     */
    private final BlockingQueue<byte[]> outputQueue = new ArrayBlockingQueue<>( OUTPUT_QUEUE_SIZE );
    private SNProtocol.Layer upperLayer = SNProtocol.Layer.FRAME;
    private String host = null;
    private int port = 0;
    private int outputPacketDropped = 0;

    /**
     * Connects a TCP socket to the supplied host and port and starts the input and output threads.
     * @param host the target url or ip address.
     * @param port the target port
     * @param description a brief description of this connection and its intended use.
     * @return true if a connection was successful, otherwise false.
     */
    public boolean connect( String host, int port, String description )
    {
        try
        {
            // Identifiers are set first so every later report, including the one in the catch
            // block, carries "host:port".
            setIdentifiers( host+":"+port, description );

            this.host = host;
            this.port = port;

            setDumpData( preferencesHandler.getDumpDataMode( description ) );

            Notification.report( getID(), Severity.INFO, "Connecting TCP client to " + getID() );

            // Blocks until the connection is made or fails. Any exception leaves the state at
            // ERROR and returns false, without starting any thread.
            socket = new Socket( host, port );
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // Must come before the threads start, because both thread loops run only while
            // isConnected() is true.
            setState( SNPhysicalProtocol.State.CONNECTED );

            inputThread = new Thread( getSocketInputRunnable() );
            inputThread.start();

            outputThread = getOutputThread();
            outputThread.start();
            notifyConnect( this );

            Notification.report( getID(), Severity.INFO, "Successfully established connection to " + getID() );
            return true;
        }
        catch( Exception e )
        {
            Notification.report( getID(), Severity.WARNING, "Exception while Connecting TCP client to: " + e );
            setState( SNPhysicalProtocol.State.ERROR );

            return false;
        }
    }


    @Override
    protected int close()
    {
        if( stop() )
        {
            setState( SNPhysicalProtocol.State.INACTIVE );
        }

        return 0;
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
    public int disconnectOnError()
    {
        return disconnect();
    }


    private boolean stop()
    {
        if( isConnected() )
        {
            try
            {
                socket.close();
            }
            catch( IOException e )
            {
                logger.warn( "error closing TCPClientHandler", e );
            }

            if( outputThread != null )
            {
                outputThread.interrupt();
            }

            return true;
        }

        return false;
    }


    /**
     * Sends the supplied data to the underlying client socket.
     * @param data the block of data to send
     * @param len the length of the data to send, must be smaller or equal to the data block size.
     */
    @Override
    protected void write( byte[] data, int len )
    {
        if( isConnected() )
        {
            // The queue holds its own copy of the first len bytes, so the caller may reuse data as
            // soon as this returns.
            if( !outputQueue.offer( Arrays.copyOfRange( data, 0, len ) ) )
            {
                outputPacketDropped++;
                logger.warn( "output packet dropped" );
                txErrorCount++;
            }
            else
            {
                // Counts consecutive drops only, so any successful queueing resets it.
                outputPacketDropped = 0;
                // Counts bytes queued, not bytes already written to the socket.
                txCount += len;
            }
        }
    }


    @Override
    protected List<SNProtocol.Layer> getUpperLayerFilter()
    {
        return Arrays.asList( SNProtocol.Layer.FRAME, SNProtocol.Layer.CUSTOM );
    }

    @Override
    public AdapterType getAdapterType()
    {
        return AdapterType.TCP_CLIENT;
    }


    /**
     * Returns a new input thread runnable.
     * @return the new input thread runnable.
     */
    private Runnable getSocketInputRunnable()
    {
        final TCPClientHandler handler = this;

        return () ->
        {
            while( handler.isConnected() )
            {
                try
                {
                    handler.processCommunication();
                }
                catch( Exception e )
                {
                    // Any read failure closes the handler with state INACTIVE rather than ERROR.
                    handler.close();
                    Notification.report( handler.getID(), Severity.WARNING, "TCP Socket exception: " + e.getMessage() );
                }
            }
        };
    }

    private void processCommunication() throws IOException
    {
        // Blocks until data arrives. Closing the socket from another thread makes this read throw.
        int read = inputStream.read( buffer );
        // -1 is end of stream: nothing is passed on for it and the link is disconnected, as a
        // heartbeat timeout would.
        if( read < 0 )
        {
            disconnect();
            return;
        }
        if( read > 0 )
        {
            byte[] bytes = new byte[read];
            // The copy has exactly the bytes read. For example, a 300-byte read gives a 300-byte
            // array.
            System.arraycopy( buffer, 0, bytes, 0, read );

            processInput( new ByteArrayInputStream( bytes ) );
        }
    }

    /**
     * TCP output thread that writes data from the queue to the socket.
     */
    private Thread getOutputThread()
    {
        final TCPClientHandler handler = this;

        return new Thread( () ->
        {
            try
            {
                while( handler.isConnected() )
                {
                    // take() blocks until a packet is queued. Packets go out in queue order, and
                    // each one is flushed on its own.
                    handler.outputStream.write( handler.outputQueue.take() );
                    handler.outputStream.flush();
                }
            }
            catch( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
            catch( IOException e )
            {
                // A write that fails because the socket was closed on purpose is expected and is
                // not logged.
                if( !handler.socket.isClosed() )
                {
                    logger.warn( "exception while sending data: " + e.getMessage() );
                }
            }

            try
            {
                // Reached on every exit from the loop, so the output stream is always closed when
                // the thread ends.
                handler.outputStream.close();
            }
            catch( IOException e )
            {
                logger.error( "error closing TCPStreamSession output stream" );
            }
        } );
    }


    @Override
    public int getRetryTimeout()
    {
        return DEFAULT_ROUNDTRIP_TIMEOUT;
    }
}
