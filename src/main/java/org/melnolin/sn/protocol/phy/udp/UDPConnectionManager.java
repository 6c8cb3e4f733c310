package org.melnolin.sn.protocol.phy.udp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.AdapterEntry;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.AdapterCallable;
import org.melnolin.utilities.ConnectionWatchdog;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.PresetEntry;

/**
 * This class is used as an interface to open, close and access UDP connections.
 */
public final class UDPConnectionManager implements AdapterCallable
{
    /**
     * Used as the notification source when the local port is already taken.
     */
    private static final String TAG = "UDP Client";

    private static UDPConnectionManager instance = null;

    public static final String FIELD_HOST = "host";
    public static final String FIELD_PORT = "port";

    /**
     * Returns, after instantiation if needed, the singleton instance of this class.
     * @return the instance
     */
    public static UDPConnectionManager getInstance()
    {
        if( instance == null )
        {
            instance = new UDPConnectionManager();
        }

        return instance;
    }


    /**
     * Private constructor.
     */
    private UDPConnectionManager()
    {
    }

    /**
     * Will attempt to trigger a connection by the supplied preset.
     * @param preset the preset used in the attempt.
     * @param manager the protocol manager instance to use.
     */
    public void openPreset( PresetEntry preset, @Nonnull SNProtocolManager manager )
    {
        Map<String, String> fields = preset.getAdapter().getParameters();
        // A missing or non-numeric port throws NumberFormatException before any thread starts.
        openUDPConnection( fields.get( FIELD_HOST ), Integer.parseInt( fields.get( FIELD_PORT ) ), preset.getName(), manager );
    }

    /**
     * Opens a UDP connection using the supplied SNprotocolManager.
     *
     * @param host the host to connect to.
     * @param port the destination port used in the connection.
     * @param identifier this is used to keep track of the UDP connection and can be used by higher level protocol instances
     * to route SNData and messages to its respective UDP connector.
     * @param manager the SNProtocol manager to use.
     *
     * @return 0 on success, any other value indicates an error.
     */
    public int openUDPConnection( String host, int port, String identifier, SNProtocolManager manager )
    {
        // This check runs on the caller's thread, so -1 is the only failure returned directly.
        // Later failures show only as handler state.
        if( isPortInUse( host, port, manager ) )
        {
            Notification.report( TAG, Severity.ERROR,
                    "Unable to open connection to local port " + port + ", it's currently in use for UDP proxy service" );
            return -1;
        }

        final UDPConnectionManager connectionManager = this;

        Runnable connectorRunnable = () ->
        {
            String trimmedHost = host.trim();

            // close an existing connection identified by host:port
            connectionManager.closeUDPConnection( trimmedHost.trim() + ":" + port, manager );

            // close an existing connection with this identifier
            connectionManager.closeUDPConnection( identifier, manager );

            UDPClientHandler udpHandler = new UDPClientHandler();

            manager.addProtocolHandler( udpHandler );

            // The watchdog is given this connector thread, the handler and the value 20000.
            ConnectionWatchdog.startWatchdog( Thread.currentThread(), 20000, udpHandler, true );

            if( !udpHandler.connect( trimmedHost, port, identifier ) )
            {
                // release the handler when connecting failed
                manager.releaseLayer( udpHandler );
            }
        };

        new Thread( connectorRunnable ).start();

        return 0;
    }


    /**
     * Closes the open UDP connection matching the supplied identification strings and releases associated resources.
     *
     * @param host the host address string to compare against.
     * @param port the port number to compare against.
     * @param manager the SNProtocol manager used by this connection.
     *
     * @return true if a connection was found using the specified compare values.
     */
    public boolean closeUDPConnection( String host, int port, SNProtocolManager manager )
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
     * Closes the open UDP connection with supplied identifier and releases associated resources.
     *
     * @param identifier the identifier string to compare against.
     * @param manager the SNProtocol manager used by this connection.
     *
     * @return true if a connection was found using the specified compare values.
     */
    public boolean closeUDPConnection( String identifier, SNProtocolManager manager )
    {
        SNPhysicalProtocol protocol = manager.getPhysicalHandler( identifier );
        if( protocol != null )
        {
            protocol.disconnect();
            return true;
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


    private boolean isPortInUse( String host, int port, SNProtocolManager manager )
    {
        if( host.contains( "localhost" ) || host.contains( "127.0.0.1" ) )
        {
            for( SNPhysicalProtocol phy : manager.getPhysicalHandlers() )
            {
                if( phy.getProxyPort( true ) == port )
                {
                    return true;
                }
            }
        }

        return false;
    }
}
