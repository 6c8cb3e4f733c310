package org.melnolin.sn.protocol.phy.udp;

import org.melnolin.sn.protocol.ForwardService;

/**
 * Creates the UDP forwarding services for the {@link ForwardService}.
 */
public class UDPForwardFactory implements ForwardService.ForwardServiceFactory
{

    @Override
    public ForwardService createNewForwardService()
    {
        return new UDPForwardService();
    }
}
