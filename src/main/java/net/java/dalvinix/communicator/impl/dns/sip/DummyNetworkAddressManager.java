/*
 * Gives the SIP DNS tests a network address manager with fixed answers: the local host is the fake
 * address from DNSSipUtils, every address counts as connected but not Wi-Fi, and interface,
 * hardware address, SSID and socket requests return null. DNSSipUtils.prepareMocks() hands a new
 * instance to the mocked SipActivator.getNetworkAddressManagerService(). Listener registration and
 * reload calls do nothing, so no network change events reach the code under test.
 */
package net.java.dalvinix.communicator.impl.dns.sip;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.netaddr.event.NetworkConfigurationChangeListener;

import org.jitsi.util.CustomAnnotations;

public class DummyNetworkAddressManager implements NetworkAddressManagerService
{
    public InetAddress getLocalHost(InetAddress intendedDestination)
    {
        try
        {
            // The intendedDestination is ignored and the IP literal is parsed without a name
            // lookup, so every caller gets the same address.
            return InetAddress.getByName(DNSSipUtils.sLocalHost);
        }
        catch(UnknownHostException e)
        {
            // If the constant cannot be parsed, callers receive null rather than an exception.
            return null;
        }
    }

    @CustomAnnotations.Nullable
    public InetAddress getOsLocalHostWithTimeout(long timeout, TimeUnit unit)
    {
        return null;
    }

    public byte[] getHardwareAddress(NetworkInterface iface)
    {
        return null;
    }

    public boolean isAddressWifi(InetAddress address)
    {
        return false;
    }

    public String getSSID(InetAddress address)
    {
        return null;
    }

    public String getBSSID(InetAddress address)
    {
        return null;
    }

    public boolean isConnected(InetAddress address)
    {
        // Reporting every address as connected lets the code under test behave as though the
        // network were up.
        return true;
    }

    public List<NetworkInterface> getNetworkInterfaces(boolean forceRefresh)
            throws SocketException
    {
        return null;
    }

    public BSSIDAvailability getBSSIDAvailability()
    {
        return BSSIDAvailability.UNKNOWN;
    }

    public DatagramSocket createDatagramSocket(InetAddress laddr,
                                               int preferredPort,
                                               int minPort,
                                               int maxPort)
            throws IllegalArgumentException
    {
        // No socket is created, so any caller expecting one receives null.
        return null;
    }

    @Override
    public void addNetworkConfigurationChangeListener(
            NetworkConfigurationChangeListener listener)
    {
    }

    public void removeNetworkConfigurationChangeListener(
            NetworkConfigurationChangeListener listener)
    {
    }

    public void reloadAddressNetworkConnectionMap()
    {
    }

    public void requestLocationPermission()
    {
    }
}
