/*
 * Stands in for a SIP listening point with fixed values: UDP transport on the shared test SIP port
 * and a constant IPv4 address; setSentBy discards its argument, so getSentBy returns null.
 */
package net.java.dalvinix.communicator.impl.dns.sip;

import javax.sip.ListeningPoint;

/**
 * Bare-bones stub implementation of a ListeningPoint.
 */
public class DummyListeningPoint implements ListeningPoint
{
    /**
     * The serialisation version id.
     */
    private static final long serialVersionUID = 1L;

    public DummyListeningPoint()
    {
    }

    public int getPort()
    {
        // Uses the same port constant that DNSSipUtils passes into every SRV test response, so
        // this point and those records agree.
        return DNSSipUtils.sSipPort;
    }

    public String getTransport()
    {
        return "UDP";
    }

    public String getIPAddress()
    {
        return "1.2.3.4";
    }

    public void setSentBy(String sentBy)
    {
    }

    public String getSentBy()
    {
        return null;
    }
}
