package net.java.dalvinix.communicator.service.netaddr;

import java.net.InetAddress;

import net.java.dalvinix.communicator.service.netaddr.event.NetworkConfigurationChangeListener;

/**
 * Tells the program about the local network: which of its addresses it reaches a host from.
 */
public interface NetworkAddressManagerService
{
    /** Whether the BSSID of the wireless network in use can be read. */
    enum BSSIDAvailability
    {
        /**
         * UNKNOWN is the only value, so availability can never be reported as known.
         */
        UNKNOWN
    }

    /**
     * @param intendedDestination the host to be reached
     * @return the local address that packets to the host leave from
     */
    InetAddress getLocalHost(InetAddress intendedDestination);

    /**
     * Asks for word of changes to the network's configuration.
     *
     * @param listener told of each change
     */
    void addNetworkConfigurationChangeListener(NetworkConfigurationChangeListener listener);
}
