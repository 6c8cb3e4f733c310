package org.melnolin.sn.protocol.phy.tcp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.AdapterEntry;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.utilities.AdapterCallable;
import org.melnolin.utilities.ConnectionWatchdog;
import org.melnolin.utilities.config.PresetEntry;

/**
 * This class is used as an interface to open, close and access TCP connections.
 */
public class TCPConnectionManager implements AdapterCallable
{
    private static TCPConnectionManager instance = null;

    public static final String FIELD_HOST = "host";
    public static final String FIELD_PORT = "port";

    private static final String TAG = "TCP Client";

    /**
     * Used by the overloads that take no manager. It stays null until setProtocolManager is
     * called.
     */
    private SNProtocolManager manager = null;

    /**
     * Basic singleton instantiator/getter.
     * @return the TCPConnectionManager instance.
     */
    public static TCPConnectionManager getInstance()
    {
        if( instance == null )
        {
            instance = new TCPConnectionManager();
        }

        return instance;
    }

    /**
     * Private constructor.
     */
    private TCPConnectionManager()
    {
    }

    /**
     * Sets the singleton instances' protocol manager.
     */
    public void setProtocolManager( SNProtocolManager manager )
    {
        this.manager = manager;
    }

    /**
     * Uses the supplied preset to open a TCP connection.
     * @param preset the preset to use
     */
    public void openPreset( PresetEntry preset )
    {
        openPreset( preset, manager );
    }

    /**
     * Uses the supplied preset to open a TCP connection.
     * @param preset the preset to use
     * @param manager the manager to use
     */
    public void openPreset( PresetEntry preset, @Nonnull SNProtocolManager manager )
    {
        Map<String, String> fields = preset.getAdapter().getParameters();
        // The preset must carry "host" and "port". A missing or non-numeric port throws
        // NumberFormatException here, before any thread is started.
        openTCPConnection( fields.get( FIELD_HOST ), Integer.parseInt( fields.get( FIELD_PORT ) ), preset.getName(), manager );
    }

    /**
     * Opens a TCP connection using the underlying protocol manager.
     * <p>
     * Existing connections to the same host and port or with the same identifier are closed first.
     *
     * @param host the host address to try and connect to.
     * @param port the remote port to connect to on the host.
     * @param identifier this is used to keep track of the TCP connection and can be used by higher level protocol instances
     * to route SNData and messages to its respective TCP connector.
     *
     * @return 0 on success, any other value indicates an error.
     */
    public int openTCPConnection( String host, int port, String identifier )
    {
        return openTCPConnection( host, port, identifier, manager );
    }

    /**
     * Opens a TCP connection using the supplied SNprotocolManager.
     *
     * @param host the host address to try and connect to.
     * @param port the remote port to connect to on the host.
     * @param identifier this is used to keep track of the TCP connection and can be used by higher level protocol instances
     * to route SNData and messages to its respective TCP connector.
     * @param manager the protocol manager to use
     *
     * @return 0 on success, any other value indicates an error.
     */
    public int openTCPConnection( String host, int port, String identifier, SNProtocolManager manager )
    {
        final TCPConnectionManager connectionManager = this;

        // Connecting runs on its own thread so the caller never waits on the socket. The return
        // value 0 only means the attempt was started; a failure shows up as the handler's ERROR
        // state and a notification.
        Runnable connectorRunnable = () ->
        {
            // Trimming makes " host " and "host" produce the same "host:port" identifier.
            String trimmedHost = host.trim();

            // close an existing connection identified by host:port
            connectionManager.closeTCPConnection( trimmedHost.trim() + ":" + port, manager );

            // close an existing connection with this identifier
            connectionManager.closeTCPConnection( identifier, manager );

            TCPClientHandler tcpHandler = new TCPClientHandler();

            // The handler is registered before connecting so a failed attempt can be released
            // through the same manager.
            manager.addProtocolHandler( tcpHandler );

            // The watchdog is given this connector thread, the handler and the value 20000.
            ConnectionWatchdog.startWatchdog( Thread.currentThread(), 20000, tcpHandler, true );

            if( !tcpHandler.connect( trimmedHost, port, identifier ) )
            {
                // release the handler when connecting failed
                manager.releaseLayer( tcpHandler );
            }
        };

        new Thread( connectorRunnable ).start();

        return 0;
    }

    /**
     * Closes the open TCP connection that matches the host address and port number and releases associated resources.
     * <p>
     * Note that a connection is identified by its identification string, i.e. "host:port", not by the identifier
     * it was attached to on connection, see {@link #openTCPConnection(String, int, String, SNProtocolManager)}.
     *
     * @param host the host address string to compare against.
     * @param port the port number to compare against.
     * @param manager the protocol manager to use
     *
     * @return true if a connection was found using the specified compare values.
     */
    public boolean closeTCPConnection( String host, int port, SNProtocolManager manager )
    {
        SNPhysicalProtocol protocol = manager.getPhysicalHandler( host + ":" + port );
        if( protocol != null )
        {
            protocol.disconnect();
            return true;
        }

        return false;
    }

    /**
     * Closes the open TCP connection that matches the host address and port number and releases associated resources.
     * <p>
     * Note that a connection is identified by its identification string, i.e. "host:port", not by the identifier
     * it was attached to on connection, see {@link #openTCPConnection(String, int, String, SNProtocolManager)}.
     *
     * @param host the host address string to compare against.
     * @param port the port number to compare against.
     *
     * @return true if a connection was found using the specified compare values.
     */
    public boolean closeTCPConnection( String host, int port )
    {
        return closeTCPConnection( host, port, manager );
    }

    /**
     * Closes the open TCP connection matching the supplied identifier and releases associated resources.
     *
     * @param identifier the identifier to search for.
     *
     * @return true if a connection was found using the specified compare values.
     */
    public boolean closeTCPConnection( String identifier )
    {
        return closeTCPConnection( identifier, manager );
    }

    /**
     * Closes the open TCP connection matching the supplied identifier and releases associated resources.
     *
     * @param identifier the identifier to search for.
     * @param manager the protocol manager to use
     *
     * @return true if a connection was found using the specified compare values.
     */
    public boolean closeTCPConnection( String identifier, SNProtocolManager manager )
    {
        SNPhysicalProtocol protocol = manager.getPhysicalHandler( identifier );
        if( protocol != null )
        {
            protocol.disconnect();
            return true;
        }

        return false;
    }

    /**
     * Calculates and returns the unique (within {@link AdapterCallable} class scope) identifier
     * for a TCP adapter parameter configurations.
     *
     * @param host      The host field of the configuration to calculate the identifier from.
     * @param port      The port field of the configuration to calculate the identifier from.
     *
     * @return          The unique identifier.
     */
    public String calculateIdentifier( String host, int port )
    {
        return String.format( "%s:%d", host, port );
    }

    /**
     * Checks if there is an active connection to the supplied identifier.
     * @param identifier the identifier to search for.
     * @return true if there is an active connection, otherwise false.
     */
    public boolean isConnected( String identifier )
    {
        // Also returns false when no protocol manager has been set, not only when there is no
        // connection.
        if( manager != null )
        {
            SNPhysicalProtocol protocol = manager.getPhysicalHandler( identifier );
            return ( protocol != null );
        }

        return false;
    }

    @Override
    public String calculateDescription( AdapterEntry adapter )
    {
        return null;    // no description for this adapter
    }

    @Override
    public String calculateIdentifier( AdapterEntry adapter )
    {
        Map<String, String> fields = adapter.getParameters();
        // The port is used as the raw string. A missing field formats as "null".
        return String.format( "%s:%s", fields.get( FIELD_HOST), fields.get( FIELD_PORT ) );
    }

    @Override
    public List<AdapterEntry> listAvailableAdapters()
    {
        return new ArrayList<>();   // no available adapters
    }

    /**
     * Getter for a list of all TCP streams accessible via the supplied tcp client protocol.
     *
     * @param tcpProtocol the protocol whose upper binds are searched for streams.
     *
     * @return A list of strings with the available TCP streams.
     */
    public static List<String> getConnectedStreamPorts( SNPhysicalProtocol tcpProtocol )
    {
        List<String> localPorts = new ArrayList<>();

        if( tcpProtocol != null )
        {
            traverse( tcpProtocol, localPorts );
        }

        return localPorts;
    }


    private static void traverse( SNProtocol protocol, List<String> portNumbers )
    {
        // Matches any layer whose name contains "stream" in any case. Such a protocol must be an
        // SNStreamProtocol, or the cast throws ClassCastException.
        if( protocol.getProtocolLayerName().toLowerCase().contains( "stream") )
        {
            SNStreamProtocol streamProtocol = (SNStreamProtocol) protocol;
            portNumbers.add( String.format( "localhost:%s", streamProtocol.getStreamPort() ) );
        }

        // Depth-first over the upper binds, so ports are listed in traversal order.
        for( SNProtocol child : protocol.getUpperBinds() )
        {
            traverse( child, portNumbers );
        }
    }
}
