package org.melnolin.sn.protocol.phy.udp;

import org.melnolin.sn.protocol.ForwardService;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * This class is responsible for triggering the connectors for the UDP proxy service.
 */
public class UDPForwardService extends ForwardService
{

    /**
     * Attempts to connect to the supplied UDP host and port using a prepared {@link UDPForwardSession}.
     *
     * @param host          the target url or ip address.
     * @param port          the bound port to use on the UDP forwarding service.
     * @param protocol      the data source protocol to receive the forwarded data.
     *
     * @return true if the forwarding connection was successful, otherwise false.
     */
    @Override
    public boolean connect( String host, int port, SNProtocol protocol )
    {
        // Each call builds a fresh session. Only a session that connects is added to sessions, so
        // failed attempts are never tracked.
        UDPForwardSession forwardSession = new UDPForwardSession( this );

        if( forwardSession.connect( host, port, protocol ) )
        {
            sessions.add( forwardSession );
            return true;
        }
        else
        {
            Notification.report( protocol.getID(), Severity.WARNING, "Unable to connect UDP forwarding client to: " + host + ":" + port );
            return false;
        }
    }


    /**
     * Package-private, so only classes in this package can create the service.
     */
    UDPForwardService() {}
}
