package net.java.dalvinix.communicator.impl.netaddr;

import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.netaddr.event.NetworkConfigurationChangeListener;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Finds the local address for a destination by asking the operating system's routing: a datagram
 * socket connected to the destination is bound to the address that packets to it leave from.
 */
public class NetworkAddressManagerServiceImpl implements NetworkAddressManagerService
{
    private static final Logger sLogger =
        Logger.getLogger(NetworkAddressManagerServiceImpl.class.getName());

    /** Any port serves: connecting a datagram socket sends nothing. */
    private static final int ANY_PORT = 9;

    /**
     * @param intendedDestination the host to be reached
     * @return the local address that packets to the host leave from, or null if it can't be reached
     */
    @Override
    public InetAddress getLocalHost(InetAddress intendedDestination)
    {
        // try-with-resources closes the socket whether an address is found or not.
        try (DatagramSocket socket = new DatagramSocket())
        {
            // Connecting a datagram socket only picks the route and the local address. A null
            // destination gives an IllegalArgumentException, which isn't caught here.
            socket.connect(intendedDestination, ANY_PORT);
            // Once connected, the socket is bound to the address that the route leaves from.
            return socket.getLocalAddress();
        }
        catch (SocketException | UncheckedIOException e)
        {
            sLogger.warn("No route to " + intendedDestination + ": " + e);
            // Null tells the caller that no route leads to the destination.
            return null;
        }
    }

    /**
     * This manager doesn't watch the network, so it has no change to report: the listener isn't
     * kept.
     *
     * @param listener the listener
     */
    @Override
    public void addNetworkConfigurationChangeListener(NetworkConfigurationChangeListener listener)
    {
    }
}
