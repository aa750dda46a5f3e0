package net.java.dalvinix.communicator.impl.dns.sip;

import gov.nist.javax.sip.SipProviderImpl;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.header.CallID;
import gov.nist.javax.sip.stack.MessageChannel;
import gov.nist.javax.sip.stack.SIPClientTransactionImpl;
import gov.nist.javax.sip.stack.SIPTransactionStack;
import gov.nist.javax.sip.stack.UDPMessageChannel;
import gov.nist.javax.sip.stack.UDPMessageProcessor;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionUnavailableException;
import javax.sip.message.Request;

import mockit.Invocation;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.StrictExpectations;

import net.java.dalvinix.communicator.impl.dns.DNSQueryMatcher;
import net.java.dalvinix.communicator.impl.dns.DNSUtils;
import net.java.dalvinix.communicator.impl.dns.NativeResolver;
import net.java.dalvinix.communicator.impl.dns.SecurityAuthorityImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.SipAccountID;
import net.java.dalvinix.communicator.impl.protocol.sip.SipStackSharing;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;

/**
 * Tests that NAPTR, SRV, AAAA and A lookups decide where a SIP REGISTER is sent, and that a failed
 * or timed-out REGISTER moves on to the next server. Each test records the exact DNS queries and
 * SIP calls it expects, in order.
 */
public class TestDNSSip {
    // Test class extensions to allow the protecteds to be accessed
    private class ExtendedSIPAccountID extends SipAccountID
    { 
        /**
         * Exists only to reach SipAccountID's constructor with a fixed prefix.
         */
        public ExtendedSIPAccountID(String userId, Map<String, String> accProps) 
        {
            super(userId, accProps, "accountprefix.example");
        }
    }

    private class ExtendedProtocolProviderService extends ProtocolProviderServiceSipImpl
    {
        public ExtendedProtocolProviderService() throws IllegalArgumentException, OperationFailedException
        {
            Hashtable<String, String> table = new Hashtable<String, String>();
            table.put("USER_ID", "1234567890");
            table.put("PASSWORD", "password");
            // Every DNS expectation starts from this domain ("sipprovider.example."). Changing it
            // means changing all the query names in the tests.
            table.put("SERVER_ADDRESS", "sipprovider.example");

            // The user part of the account ID matches USER_ID, and its domain matches
            // SERVER_ADDRESS.
            initialize("1234567890", new ExtendedSIPAccountID("1234567890@sipprovider.example", table));
        }
    }

    // The mock object we are using to pretend to be the real thing
    ExtendedProtocolProviderService mExtProtProvSvc;

    // To avoid lots of callbacks, use the security authority impl for the prov svc
    SecurityAuthorityImpl mSecAuth;

    // Our own sip stack implementation so that one can be constructed for the tests
    private class ExtSipStackImpl extends SipStackImpl
    {
        /**
         * Public no-argument constructor so the tests can build a stack directly.
         */
        public ExtSipStackImpl()
        {
            super();
        }
    }

    // The sip provider we'll actually use
    SipProvider mSipProvider;

    private class ExtSipProviderImpl extends SipProviderImpl
    {
        /**
         * Lets the tests build a provider around a bare stack.
         */
        public ExtSipProviderImpl(SipStackImpl sipStack)
        {
            super(sipStack);
        }
    }


    /** Extended SIP transaction to allow SIP retries to work. */
    private class ExtSipClientTransaction extends SIPClientTransactionImpl
    {
        private static final long serialVersionUID = 1L;

        /** Set to throw a SipException on the next sendRequest call to simulate failure. */
        private boolean mThrowOnSend = false;

        /** Constructor - equivalent to the parent's
        *
        * @param newSIPStack
        * @param newChannelToUse
        */
        protected ExtSipClientTransaction(SIPTransactionStack newSIPStack,
                                          MessageChannel newChannelToUse)
        {
           // Defaults to a transaction whose sends succeed.
           this(newSIPStack, newChannelToUse, false);
        }

        /** Constructor - allows the mThrowOnSend flag to be set
        *
        * @param newSIPStack
        * @param newChannelToUse
        */
        protected ExtSipClientTransaction(SIPTransactionStack newSIPStack,
                                          MessageChannel newChannelToUse,
                                          boolean throwOnSend)
        {
           super(newSIPStack, newChannelToUse);
           mThrowOnSend = throwOnSend;
        }

        /**
         * Overrides the parent send so no message leaves the test. It either does nothing or
         * throws once.
         */
        public void sendRequest() throws SipException
        {
            // One-shot failure: the flag is cleared before throwing, so only the first send fails.
            // Any later send on the same transaction does nothing.
            if (mThrowOnSend)
            {
                // If the flag is set, reset it and throw a SIPException.

                mThrowOnSend = false;
                throw new SipException("Dummy", new SocketException());
            }
        }
    }

    // Fake MessageChannel. Extends the UDP channel to make it easy to override
    class ExtUDPMessageChannel extends UDPMessageChannel
    {
        /**
         * Lets the tests build a UDP channel with whatever arguments they pass, including null.
         */
        protected ExtUDPMessageChannel(InetAddress targetAddr,
                int port, SIPTransactionStack sipStack, UDPMessageProcessor messageProcessor)
        {
            super(targetAddr, port, sipStack, messageProcessor);
        }
    }


    private static final Logger sLogger = Logger.getLogger(TestDNSSip.class.getName());

    /**
     * Records a call-ID request followed by one REGISTER transaction, and the order is enforced.
     * The returned transaction's sendRequest succeeds without sending anything.
     */
    private void expectRegisterTransaction(final SipProviderImpl sipProv) throws TransactionUnavailableException
    {
        new StrictExpectations()
        {{
            sipProv.getNewCallId(); result = new CallID("1234");
            sipProv.getNewClientTransaction((Request) withArgThat(new SipRegisterMatcher()));
                 // The channel gets a null address, port 0 and no stack or processor. It never
                 // sends, because sendRequest is overridden.
                 result = new ExtSipClientTransaction(new ExtSipStackImpl(), new ExtUDPMessageChannel(null, 0, null, null));
        }};
    }


    @Before
    // Before the tests we need to set up the ProtocolProviderService
    // This is constructed using a mock registration functions
    public void setupSipImpl() throws TextParseException, IllegalArgumentException, OperationFailedException
    {
        DNSSipUtils.mockupClasses();

        // Make it returns IPv6 addresses as first choice
        Properties p = System.getProperties();
        // This changes JVM-wide system properties, and the setting stays in place for later tests
        // in the same run.
        p.setProperty("java.net.preferIPv6Addresses", "true");

        // Must be built before the AccountUtils mock below, because the mock returns this field.
        mExtProtProvSvc = new ExtendedProtocolProviderService();

        // create our security authority
        mSecAuth = new SecurityAuthorityImpl("password".toCharArray());

        // Use the custom resolver rather than the default system one
        NativeResolver resolver = new NativeResolver();
        // The default resolver and search path are static on Lookup, so they affect every lookup
        // in the JVM, not only this test.
        Lookup.setDefaultResolver(resolver);

        // And empty the search path so we don't try to do anything sensible
        Lookup.setDefaultSearchPath((String[]) null);


        // Give the ProtocolProviderService a registration function
        // that just calls the resolver.accountLoaded() - this checks the
        // NAPTR and makes the ProtocolProviderService behave as if its been
        // registered and received an appropriate notification.
        new MockUp<AccountUtils>()
        {
            // This mock has to be in place before resolver.accountLoaded() is called below. It
            // reports exactly one provider, the test's own.
            @Mock
            Collection<ProtocolProviderService> getRegisteredProviders()
            {
                LinkedList<ProtocolProviderService> registeredProviders = new LinkedList<ProtocolProviderService>();
                registeredProviders.add(mExtProtProvSvc);
                return registeredProviders;
            }
        };

        // Call the accountLoaded function
        resolver.accountLoaded();

        // Get the jsip SipProvider - this is used by register to send
        // the REGISTER. At this point in time, it only returns an empty object.
        mSipProvider = new ExtSipProviderImpl(new ExtSipStackImpl());
        new MockUp<SipStackSharing>()
        {
            @Mock
            SipProvider getJainSipProvider(String transport)
            {
                // Reads the field at call time, so every transport gets whatever mSipProvider
                // holds when register runs.
                return mSipProvider;
            }
        };
    }

    /** Releases the fixture's mocks, so that the next test can set them up again. */
    @After
    public void closeMocks()
    {
        DNSSipUtils.closeMocks();
    }

    /**
     * Non-retry REGISTER.
     *
     * @param extRes
     * @param sipProv
     * @throws IOException
     * @throws OperationFailedException
     * @throws TransactionUnavailableException
     */
    @Test
    // Happy path - we send the NAPTR, get the response,
    // send/receive the SRV, send/receive the ip address.
    // After this we should have an address to send the SIP register to
    public void successfulNaptrLogin(@Mocked final ExtendedResolver extRes,
                                     @Mocked SipProviderImpl sipProv) throws IOException, OperationFailedException, TransactionUnavailableException
    {
        DNSSipUtils.prepareMocks(() -> {
        sLogger.info("**** Running successfulNaptrLogin *****");

        Message naptrResponse = DNSSipUtils.createNaptrResponse();
        Message srvResponse = DNSSipUtils.createSrvResponse();
        Message aaaaResponse = DNSSipUtils.createAAAAResponseSOA();
        Message aResponse = DNSSipUtils.createAResponse();

        // @Mocked replaces every ExtendedResolver, so only these recorded replies are returned.
        // The order is NAPTR, then SRV for _sip._udp, then AAAA and A for the SRV target.
        new StrictExpectations() {{
            extRes.send((Message) withArgThat(new DNSQueryMatcher("sipprovider.example.", naptrResponse)));
            result = naptrResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sip._udp.sipprovider.example.", srvResponse)));
            result = srvResponse;
            // AAAA is expected before A for the same target name.
            extRes.send((Message) withArgThat(new DNSQueryMatcher("dummy.sipprovider.example.", aaaaResponse)));
            result = aaaaResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("dummy.sipprovider.example.", aResponse)));
            result = aResponse;
        }};

        expectRegisterTransaction(sipProv);

        // Sets off the chain of DNS queries and (mocked) SIP REGISTER to the
        // SIP stack.
        mExtProtProvSvc.register(mSecAuth);

        // The host string keeps the trailing dot of the SRV target name.
        Assert.assertEquals("dummy.sipprovider.example.", mExtProtProvSvc.getIntendedDestination("0.0.0.0").getHostString());

        sLogger.info("**** successfulNaptrLogin success ****");
        });
    }

    @Test
    // Happy path - we send the NAPTR, get SIP/SIPS response,
    // send/receive SIPS, send/receive the SRV/ip address.
    // After this we should have an address to send the SIP register to
    public void successfulSrvTcpLogin(@Mocked final ExtendedResolver extRes,
                                      @Mocked SipProviderImpl sipProv) throws IOException, OperationFailedException, TransactionUnavailableException
    {
        DNSSipUtils.prepareMocks(() -> {
        sLogger.info("**** Running successfulSrvTcpLogin *****");

        Message naptrResponse = DNSSipUtils.createNaptrResponse(9);
        Message naptrBackResponse = DNSSipUtils.createNaptrResponse(9);
        Message srvResponse = DNSSipUtils.createSrvResponse(0, "_sips._tcp.sipprovider.example.");
        Message aaaaResponse = DNSSipUtils.createAAAAResponseSOA();
        Message aResponse = DNSSipUtils.createAResponse();

        new StrictExpectations() {{
            extRes.send((Message) withArgThat(new DNSQueryMatcher("sipprovider.example.", naptrResponse)));
            result = naptrResponse;
            // The NAPTR name is expected a second time, with an identical response, before the SRV
            // lookup.
            extRes.send((Message) withArgThat(new DNSQueryMatcher("sipprovider.example.", naptrBackResponse)));
            result = naptrBackResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sips._tcp.sipprovider.example.", srvResponse)));
            result = srvResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("dummy.sipprovider.example.", aaaaResponse)));
            result = aaaaResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("dummy.sipprovider.example.", aResponse)));
            result = aResponse;
        }};

        expectRegisterTransaction(sipProv);

        // Sets off the chain of DNS queries and (mocked) SIP REGISTER to the
        // SIP stack.
        mExtProtProvSvc.register(mSecAuth);

        Assert.assertEquals("dummy.sipprovider.example.", mExtProtProvSvc.getIntendedDestination("0.0.0.0").getHostString());

        sLogger.info("**** successfulSrvTcpLogin success ****");
        });
    }

    @Test
    // Happy path - we send the NAPTR, get SIP/SIPS response,
    // send/receive SIPS, send/receive SIP, get NAPTR UDP response,
    // send/receive the SRV/ip address.
    // After this we should have an address to send the SIP register to
    // This extends the above test to test that if we get SIPS records for
    // only TCP and we don't find any such results, we fallback to other SIP
    // service.
    public void successfulSrvUdpLogin(@Mocked final ExtendedResolver extRes, @Mocked SipProviderImpl sipProv)
        throws IOException, OperationFailedException, TransactionUnavailableException
    {
        DNSSipUtils.prepareMocks(() -> {
        sLogger.info("**** Running successfulSrvUdpLogin *****");

        Message naptrResponse = DNSSipUtils.createNaptrResponse(9);
        Message naptrBackResponse = DNSSipUtils.createNaptrResponse(9);
        Message srvSipsTcp = DNSSipUtils.createSrvResponse(10, "_sips._tcp.sipprovider.example.");
        Message srvSipsTcpBack = DNSSipUtils.createSrvResponse(0, "_sips._tcp.sipprovider.example.");
        // Emptying both the answer and additional sections leaves an SRV reply with no target.
        // That is what moves resolution on from _sips._tcp to the next service in the expectations
        // below.
        srvSipsTcpBack.removeAllRecords(Section.ANSWER);
        srvSipsTcpBack.removeAllRecords(Section.ADDITIONAL);
        Message srvSipTcp = DNSSipUtils.createSrvResponse(6, "_sip._tcp.sipprovider.example.");
        Message srvSipTcpBack = DNSSipUtils.createSrvResponse(6, "_sips._tcp.sipprovider.example.");
        Message srvSipUdp = DNSSipUtils.createSrvResponse();
        Message aaaaResponse = DNSSipUtils.createAAAAResponseSOA();
        Message aResponse = DNSSipUtils.createAResponse();

        // Strict expectations must be met in exactly this order. The NAPTR name, _sips._tcp and
        // _sip._tcp are each queried twice in a row before _sip._udp supplies the target. Dropping
        // or reordering any entry fails the test.
        new StrictExpectations() {{
            extRes.send((Message) withArgThat(new DNSQueryMatcher("sipprovider.example.", naptrResponse)));
            result = naptrResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("sipprovider.example.", naptrBackResponse)));
            result = naptrBackResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sips._tcp.sipprovider.example.", srvSipsTcp)));
            result = srvSipsTcp;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sips._tcp.sipprovider.example.", srvSipsTcpBack)));
            result = srvSipsTcpBack;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sip._tcp.sipprovider.example.", srvSipTcp)));
            result = srvSipTcp;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sip._tcp.sipprovider.example.", srvSipTcpBack)));
            result = srvSipTcpBack;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sip._udp.sipprovider.example.", srvSipUdp)));
            result = srvSipUdp;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("dummy.sipprovider.example.", aaaaResponse)));
            result = aaaaResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("dummy.sipprovider.example.", aResponse)));
            result = aResponse;
        }};

        expectRegisterTransaction(sipProv);

        // Sets off the chain of DNS queries and (mocked) SIP REGISTER to the
        // SIP stack.
        mExtProtProvSvc.register(mSecAuth);

        Assert.assertEquals("dummy.sipprovider.example.", mExtProtProvSvc.getIntendedDestination("0.0.0.0").getHostString());

        sLogger.info("**** successfulSrvUdpLogin success ****");
        });
    }

    @Test
    // Happy path - we send the NAPTR, get SIP/SIPS response, send/receive SIPS,
    // send/receive SIP, send/receive SIP UDP, then look up the domain's own
    // AAAA/A records.
    // After this we should have an address to send the SIP register to
    public void successfulALogin(@Mocked final ExtendedResolver extRes, @Mocked SipProviderImpl sipProv)
        throws IOException, OperationFailedException, TransactionUnavailableException
    {
        DNSSipUtils.prepareMocks(() -> {
        sLogger.info("**** Running successfulALogin *****");

        Message naptrResponse = DNSSipUtils.createNaptrResponse(9);
        Message naptrBackResponse = DNSSipUtils.createNaptrResponse(9);
        Message srvSipsTcp = DNSSipUtils.createSrvResponse(10, "_sips._tcp.sipprovider.example.");
        Message srvSipsTcpBack = DNSSipUtils.createSrvResponse(0, "_sips._tcp.sipprovider.example.");
        srvSipsTcpBack.removeAllRecords(Section.ANSWER);
        srvSipsTcpBack.removeAllRecords(Section.ADDITIONAL);
        Message srvSipTcp = DNSSipUtils.createSrvResponse(6, "_sip._tcp.sipprovider.example.");
        Message srvSipTcpBack = DNSSipUtils.createSrvResponse(6, "_sips._tcp.sipprovider.example.");
        Message srvSipUdp = DNSSipUtils.createSrvResponse(3, "_sip._udp.sipprovider.example.");
        Message srvSipUdpBack = DNSSipUtils.createSrvResponse(3, "_sip._udp.sipprovider.example.");
        Message aaaaResponse = DNSSipUtils.createAAAAResponseSOA();
        // A record for the domain itself, not for an SRV target.
        Message aResponse = DNSSipUtils.createAResponse("sipprovider.example.", "1.2.3.4");

        new StrictExpectations() {{
            extRes.send((Message) withArgThat(new DNSQueryMatcher("sipprovider.example.", naptrResponse)));
            result = naptrResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("sipprovider.example.", naptrBackResponse)));
            result = naptrBackResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sips._tcp.sipprovider.example.", srvSipsTcp)));
            result = srvSipsTcp;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sips._tcp.sipprovider.example.", srvSipsTcpBack)));
            result = srvSipsTcpBack;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sip._tcp.sipprovider.example.", srvSipTcp)));
            result = srvSipTcp;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sip._tcp.sipprovider.example.", srvSipTcpBack)));
            result = srvSipTcpBack;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sip._udp.sipprovider.example.", srvSipUdp)));
            result = srvSipUdp;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sip._udp.sipprovider.example.", srvSipUdpBack)));
            result = srvSipUdpBack;
            // Once every SRV name has been tried, AAAA and then A are queried for the bare domain.
            extRes.send((Message) withArgThat(new DNSQueryMatcher("sipprovider.example.", aaaaResponse)));
            result = aaaaResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("sipprovider.example.", aResponse)));
            result = aResponse;
        }};

        expectRegisterTransaction(sipProv);

        // Sets off the chain of DNS queries and (mocked) SIP REGISTER to the
        // SIP stack.
        mExtProtProvSvc.register(mSecAuth);

        // No trailing dot here, unlike the other tests. The address comes from the A lookup on the
        // domain itself, and the string comparison is exact.
        Assert.assertEquals("sipprovider.example", mExtProtProvSvc.getIntendedDestination("0.0.0.0").getHostString());

        sLogger.info("**** successfulALogin success ****");
        });
    }


    // Tests that when sending the REGISTER to the first server fails, the
    // alternate NAPTR entry is resolved and the REGISTER is sent there.
    // sipProv is a mocked object
    @Test
    public void failureSendTrySecondServer(@Mocked final ExtendedResolver extRes, @Mocked SipProviderImpl sipProv)
        throws IOException, OperationFailedException, TransactionUnavailableException {
        DNSSipUtils.prepareMocks(() -> {

        sLogger.info("**** Running failureSendTrySecondServer *****");

        //------------------------------------------------------------------
        // First server  !!
        //
        // Sending a REGISTER gives a SipException

        Message naptrResponse = DNSSipUtils.createNaptrResponse();

        // Build an alternate NAPTR
        String altSip = "_sip.udp.sipprovider2.example.";
        String altTarget = "dummy2.sipprovider.example.";
        String altIP = "1.2.3.5";

        // Order 0, preference 1, flag "S", service "SIP+D2U". Its replacement, altSip, is what the
        // retry queries after the first REGISTER fails.
        Record r = new NAPTRRecord(
                new Name("sipprovider.example."), DClass.IN, 3600L, 0, 1,
                "S", "SIP+D2U", "", new Name(altSip));

        // Added to the same NAPTR answer as the default record, giving the resolver a second entry
        // to fall back to.
        naptrResponse.addRecord(r, Section.ANSWER);

        Message srvResponse = DNSSipUtils.createSrvResponse();
        Message aaaaResponse = DNSSipUtils.createAAAAResponseSOA();
        Message aResponse = DNSSipUtils.createAResponse();

        // Build an alternate SRV
        Message srvResponse2 = DNSSipUtils.createSrvResponse(0, altSip, altTarget, altIP);
        Message aaaaResponse2 = DNSSipUtils.createAAAAResponseSOA();
        Message aResponse2 = DNSSipUtils.createAResponse(altTarget, altIP);

        new StrictExpectations() {{
            extRes.send((Message) withArgThat(new DNSQueryMatcher("sipprovider.example.", naptrResponse)));
            result = naptrResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sip._udp.sipprovider.example.", srvResponse)));
            result = srvResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("dummy.sipprovider.example.", aaaaResponse)));
            result = aaaaResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("dummy.sipprovider.example.", aResponse)));
            result = aResponse;
        }};

        // Recorded after the DNS block, so the REGISTER is expected only once the first target's
        // AAAA and A lookups are done. This transaction is built with throwOnSend set, so its
        // first sendRequest fails with a SipException.
        new StrictExpectations()
        {{
            sipProv.getNewCallId(); result = new CallID("1234");
            sipProv.getNewClientTransaction((Request) withArgThat(new SipRegisterMatcher()));
                 result = new ExtSipClientTransaction(new ExtSipStackImpl(),
                                                                 new ExtUDPMessageChannel(null, 0, null, null),
                                                                 true);
        }};

        // The alternate NAPTR entry is resolved next
        new StrictExpectations() {{
            // The fallback starts at the SRV lookup for altSip; the NAPTR name is not queried
            // again.
            extRes.send((Message) withArgThat(new DNSQueryMatcher(altSip, srvResponse2)));
            result = srvResponse2;
            extRes.send((Message) withArgThat(new DNSQueryMatcher(altTarget, aaaaResponse2)));
            result = aaaaResponse2;
            extRes.send((Message) withArgThat(new DNSQueryMatcher(altTarget, aResponse2)));
            result = aResponse2;
        }};

        //----------------------------------------------------------------
        // Second server  !!
        //
        // Send the register, now this works fine (by default)

        new StrictExpectations()
        {{
            // No getNewCallId is recorded for the retry. Under strict expectations, an extra
            // call-ID request would fail the test.
            sipProv.getNewClientTransaction((Request) withArgThat(new SipRegisterMatcher()));
                 result = new ExtSipClientTransaction(new ExtSipStackImpl(),
                                                                 new ExtUDPMessageChannel(null, 0, null, null));
        }};

        // Sets off the chain of DNS queries and (mocked) SIP REGISTER to the
        // SIP stack.
        mExtProtProvSvc.register(mSecAuth);

        // The final destination is the alternate target, so the REGISTER has moved to the second
        // server.
        Assert.assertEquals(altTarget, mExtProtProvSvc.getIntendedDestination("0.0.0.0").getHostString());

        sLogger.info("**** failureSendTrySecondServer success ****");
        });
    }


    // Tests that when the REGISTER to the first server times out, the
    // second SRV target is resolved and the REGISTER is sent there.
    @Test
    public void failureRspTrySecondServer(@Mocked final ExtendedResolver extRes, @Mocked SipProviderImpl sipProv)
        throws IOException, OperationFailedException, TransactionUnavailableException {
        DNSSipUtils.prepareMocks(() -> {

        sLogger.info("**** Running failureRspTrySecondServer *****");

        //-------------------------------------------------------------
        // Server one !!
        //
        // The REGISTER times out


        Message naptrResponse = DNSSipUtils.createNaptrResponse();

        // Use the default alternate data
        String altTarget = "dummy2.sipprovider.example.";
        String altIP = "1.2.3.5";

        // Alias the SRV and build an alternate record
        Message srvResponse = DNSSipUtils.createSrvResponse();

        // Priority 1, weight 0, port 5060 for the second target. The test expects this target to
        // be used only after the REGISTER to the first one times out.
        Record r = new SRVRecord(
                new Name("_sip._udp.sipprovider.example."), DClass.IN, 3600L,
                1, 0, DNSSipUtils.sSipPort, new Name(altTarget));

        // Also adjust the additional records section
        Record ra = new ARecord(new Name(altTarget), DClass.IN, 3600L, InetAddress.getByName(altIP));
        srvResponse.addRecord(r, Section.ANSWER);
        // The second target's address is placed in the additional section, yet its AAAA and A
        // queries are still expected after the timeout.
        srvResponse.addRecord(ra, Section.ADDITIONAL);

        Message aaaaResponse = DNSSipUtils.createAAAAResponseSOA();
        Message aResponse = DNSSipUtils.createAResponse();
        Message aaaaResponse2 = DNSSipUtils.createAAAAResponseSOA();
        Message aResponse2 = DNSSipUtils.createAResponse(altTarget, altIP);

        new StrictExpectations() {{
            extRes.send((Message) withArgThat(new DNSQueryMatcher("sipprovider.example.", naptrResponse)));
            result = naptrResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sip._udp.sipprovider.example.", srvResponse)));
            result = srvResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("dummy.sipprovider.example.", aaaaResponse)));
            result = aaaaResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("dummy.sipprovider.example.", aResponse)));
            result = aResponse;
        }};

        // This transaction is handed to the matcher and later put in the TimeoutEvent, so the
        // timeout is raised against the same object the REGISTER matched.
        ExtSipClientTransaction sipTrans = new ExtSipClientTransaction(new ExtSipStackImpl(),
                                                                       new ExtUDPMessageChannel(null, 0, null, null));

        new StrictExpectations()
        {{
            sipProv.getNewCallId(); result = new CallID("1234");
            sipProv.getNewClientTransaction((Request) withArgThat(new SipRegisterMatcher(sipTrans)));
                 result = new ExtSipClientTransaction(new ExtSipStackImpl(),
                                                                 new ExtUDPMessageChannel(null, 0, null, null));
        }};


        // Sets off the chain of DNS queries and (mocked) SIP REGISTER to the
        // SIP stack.
        mExtProtProvSvc.register(mSecAuth);

        // Before the timeout, the destination is still the first SRV target.
        Assert.assertEquals("dummy.sipprovider.example.", mExtProtProvSvc.getIntendedDestination("0.0.0.0").getHostString());

        //----------------------------------------------------------------
        // Second server  !!
        //
        // Send the register, now this works fine (by default)

        // The second SRV target is resolved next
        new StrictExpectations() {{
            extRes.send((Message) withArgThat(new DNSQueryMatcher(altTarget, aaaaResponse2)));
            result = aaaaResponse2;
            extRes.send((Message) withArgThat(new DNSQueryMatcher(altTarget, aResponse2)));
            result = aResponse2;
        }};

        // As in the send-failure test, the retry asks for a new client transaction but not for a
        // new call ID.
        new StrictExpectations()
        {{
            sipProv.getNewClientTransaction((Request) withArgThat(new SipRegisterMatcher()));
                 result = new ExtSipClientTransaction(new ExtSipStackImpl(),
                                                                 new ExtUDPMessageChannel(null, 0, null, null));
        }};

        // Simulates the REGISTER timing out. The DNS lookups and REGISTER recorded just above must
        // happen inside processTimeout.
        TimeoutEvent tmOut = new TimeoutEvent(mSipProvider, sipTrans, null);
        mExtProtProvSvc.processTimeout(tmOut);

        Assert.assertEquals(altTarget, mExtProtProvSvc.getIntendedDestination("0.0.0.0").getHostString());

        sLogger.info("**** failureRspTrySecondServer success ****");
        });
    }


    // Tests that an address this host has no route to, such as an IPv6 address on a host without
    // IPv6, is passed over for the target's next address.
    @Test
    public void noRouteTryNextAddress(@Mocked final ExtendedResolver extRes, @Mocked SipProviderImpl sipProv)
        throws IOException, OperationFailedException, TransactionUnavailableException {
        DNSSipUtils.prepareMocks(() -> {

        Message naptrResponse = DNSSipUtils.createNaptrResponse();
        Message srvResponse = DNSSipUtils.createSrvResponse();
        Message aaaaResponse = DNSUtils.createAAAAResponse("dummy.sipprovider.example.", "1:2:3:4:5:6:7:8");
        Message aResponse = DNSSipUtils.createAResponse();

        new MockUp<DummyNetworkAddressManager>()
        {
            @Mock
            InetAddress getLocalHost(Invocation invocation, InetAddress intendedDestination)
            {
                return intendedDestination instanceof Inet6Address ? null : invocation.proceed();
            }
        };

        new StrictExpectations() {{
            extRes.send((Message) withArgThat(new DNSQueryMatcher("sipprovider.example.", naptrResponse)));
            result = naptrResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("_sip._udp.sipprovider.example.", srvResponse)));
            result = srvResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("dummy.sipprovider.example.", aaaaResponse)));
            result = aaaaResponse;
            extRes.send((Message) withArgThat(new DNSQueryMatcher("dummy.sipprovider.example.", aResponse)));
            result = aResponse;
        }};

        expectRegisterTransaction(sipProv);

        mExtProtProvSvc.register(mSecAuth);

        Assert.assertEquals("1.2.3.4", mExtProtProvSvc.getIntendedDestination("0.0.0.0").getAddress().getHostAddress());
        });
    }

}
