package net.java.dalvinix.communicator.impl.protocol.sip;

import net.java.dalvinix.communicator.impl.netaddr.NetworkAddressManagerServiceImpl;
import net.java.dalvinix.communicator.impl.version.VersionServiceImpl;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * Hands the SIP protocol's code the services it uses.
 */
public class SipActivator
{
    /**
     * One instance, made when the class loads, is shared by every provider.
     */
    private static final NetworkAddressManagerService sNetworkAddressManagerService =
        new NetworkAddressManagerServiceImpl();

    private static final VersionServiceImpl sVersionService = new VersionServiceImpl();

    /**
     * @return the settings service: none in this build, as the SIP code reads no setting
     */
    public static ConfigurationService getConfigurationService()
    {
        // Returns null, not an empty service, so calling anything on the result throws
        // NullPointerException.
        return null;
    }

    /**
     * @return the resource service: none in this build, as the SIP code uses no resource
     */
    public static ResourceManagementService getResources()
    {
        return null;
    }

    /**
     * @return the class of service service: none in this build, as the SIP code asks it nothing
     */
    public static ClassOfServiceService getClassOfServiceService()
    {
        return null;
    }

    /**
     * @return the service that finds the local address for a destination
     */
    public static NetworkAddressManagerService getNetworkAddressManagerService()
    {
        return sNetworkAddressManagerService;
    }

    /**
     * @return the service that tells the program's version
     */
    public static VersionServiceImpl getVersionService()
    {
        return sVersionService;
    }
}
