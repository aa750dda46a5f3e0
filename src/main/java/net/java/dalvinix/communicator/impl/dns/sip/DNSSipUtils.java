package net.java.dalvinix.communicator.impl.dns.sip;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.sip.TransactionUnavailableException;

import net.java.dalvinix.communicator.impl.dns.DNSUtils;
import net.java.dalvinix.communicator.impl.dns.DummyResourceService;
import net.java.dalvinix.communicator.impl.protocol.sip.SipActivator;
import net.java.dalvinix.communicator.impl.version.VersionServiceImpl;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;

import org.jitsi.service.configuration.DummyConfigurationService;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.xbill.DNS.Message;
import org.xbill.DNS.TextParseException;

/**
 * Shared fixture for the SIP DNS tests. mockupClasses() must run before prepareMocks(), and
 * closeMocks() must follow, because the static SipActivator mock is held in a field across those
 * calls.
 */
public class DNSSipUtils {

    /*
     * Commonly used test data
     */
    static final String sUser              = "1234567890";
    static final String sPassword          = "password";
    static final String sUDP               = "_udp";
    static final String sTCP               = "_tcp";
    static final String sSip               = "_sip";
    static final String sSips              = "_sips";
    /**
     * The UDP SRV name that the NAPTR response points at and that the default SRV response answers
     * for.
     */
    static final String sSipAddr           = sSip + "." + sUDP + ".sipprovider.example.";
    static final String sSipAddrTcp        = sSip + "." + sTCP + ".sipprovider.example.";
    static final String sSipsAddrTcp       = sSips + "." + sTCP + ".sipprovider.example.";
    static final int    sSipPort           = 5060;
    /**
     * Returned by DummyNetworkAddressManager.getLocalHost() for every destination.
     */
    static final String sLocalHost         = "4.3.2.1";            // local IP address we fake up for test purposes

    /*
     * Commonly used mocks
     */
    static private ClassOfServiceService classOfServiceService;
    /**
     * A static mock is active only on the thread that created it, and it must be closed before
     * SipActivator can be mocked statically again.
     */
    static private MockedStatic<SipActivator> sipActivatorMockedStatic;

    /**
     * Setup mocks which don't need to be recreated for each test (i.e. don't depend on the given test parameters)
     */
    static void mockupClasses()
    {
        // Mockup the classes used in the DNS process
        DNSUtils.mockupCommonClasses();
        // Static mocks that don't need to be created for each test
        classOfServiceService = Mockito.mock(ClassOfServiceService.class);
        // Throws if SipActivator is already mocked statically on this thread, so closeMocks() has
        // to run between two calls.
        sipActivatorMockedStatic = Mockito.mockStatic(SipActivator.class);
    }

    /**
     * Callback invoked by prepareMocks() while the construction mocks are active.
     */
    interface MockConstructionCallback
    {
        /**
         * Runs while ExtUDPMessageChannel construction is mocked, so any channel the test creates
         * is a Mockito mock.
         */
        public void onConstructionMocked() throws IOException, OperationFailedException, TransactionUnavailableException;
    }

    /**
     * Prepare mocks for use by a test.
     * Sets up the static SipActivator mocks, then calls the passed-in callback while the construction
     * of ExtUDPMessageChannel is mocked.
     * Anything added here is removed again in closeMocks()
     */
    public static void prepareMocks(MockConstructionCallback callback) throws OperationFailedException, TransactionUnavailableException, IOException
    {
        // Set up the global mock instances we use
        sipActivatorMockedStatic.when(SipActivator::getConfigurationService).thenReturn(new DummyConfigurationService());
        // Each call to prepareMocks() hands out fresh dummy services, so state kept in one of them
        // does not carry over to the next test.
        sipActivatorMockedStatic.when(SipActivator::getResources).thenReturn(new DummyResourceService());
        sipActivatorMockedStatic.when(SipActivator::getClassOfServiceService).thenReturn(classOfServiceService);
        sipActivatorMockedStatic.when(SipActivator::getNetworkAddressManagerService).thenReturn(new DummyNetworkAddressManager());
        sipActivatorMockedStatic.when(SipActivator::getVersionService).thenReturn(new VersionServiceImpl());

        // Mock the UDP message channel construction, and call back to run the test while it is mocked
        try (MockedConstruction<TestDNSSip.ExtUDPMessageChannel> udpMessageChannelMockedConstruction = Mockito.mockConstruction(TestDNSSip.ExtUDPMessageChannel.class))
        {
            // Construction mocking stops when the try block closes, including when the
            // callback throws.
            callback.onConstructionMocked();
        }
    }

    /**
     * Creates a "successful" NAPTR response (rc == 0).
     * @return the NAPTR response
     * @throws TextParseException
     * @throws UnknownHostException
     */
    static Message createNaptrResponse() throws TextParseException, UnknownHostException
    {
        // An rc of 0 means no error.
        return createNaptrResponse(0);
    }

    /*
     * Creates a NAPTR response
     */
    static Message createNaptrResponse(int rc) throws TextParseException
    {
        // The NAPTR record maps the bare domain to the UDP SRV name sSipAddr.
        return DNSUtils.createNaptrResponse(rc, "sipprovider.example.", sSipAddr);
    }

    /**
     * Creates a "successful" SRV response (rc == 0) for the UDP SIP address.
     * @return the SRV response
     * @throws TextParseException
     * @throws UnknownHostException
     */
    static Message createSrvResponse() throws TextParseException, UnknownHostException
    {
        return createSrvResponse(0, sSipAddr);
    }

    static Message createSrvResponse(int rc, String host) throws TextParseException, UnknownHostException
    {
        // The default target and address match the A response from createAResponse(), so a full
        // NAPTR, SRV and A chain resolves to 1.2.3.4.
        return createSrvResponse(rc, host, "dummy.sipprovider.example.", "1.2.3.4");
    }

    static Message createSrvResponse(int rc, String host, String target, String addr) throws TextParseException, UnknownHostException
    {
        // Every SRV record uses the same port.
        return DNSUtils.createSrvResponse(rc, host, sSipPort, target, addr);
    }

    /**
     * Creates a AAAA blocking test response
     */
    static Message createAAAAResponseSOA() throws TextParseException
    {
        // An SOA answer for AAAA, so the lookup yields no IPv6 address.
        return DNSUtils.createAAAAResponseSOA("sipprovider.example.", "dummy.sipprovider.example.");
    }

    /**
     * Creates an A response
     */
    static Message createAResponse() throws TextParseException, UnknownHostException
    {
        return createAResponse("dummy.sipprovider.example.", "1.2.3.4");
    }

    static Message createAResponse(String target, String ip) throws TextParseException, UnknownHostException
    {
        return DNSUtils.createAResponse(target, ip);
    }

    /**
     * Anything started in prepareMocks() needs to be finished here
     */
    public static void closeMocks()
    {
        // Release our retained mocks
        sipActivatorMockedStatic.close();
        // The static mock must be closed so that a later mockupClasses() can register it again.
        classOfServiceService = null;

        // Releases the common mocks set up by DNSUtils.mockupCommonClasses().
        DNSUtils.closeMocks();
    }
}
