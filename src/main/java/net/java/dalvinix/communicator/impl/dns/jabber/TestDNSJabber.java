/*
 * Drives the Jabber provider's registration against a mocked dnsjava ExtendedResolver and a mocked
 * Smack XMPPConnection, checking which DNS queries are sent, in what order, and which address is
 * connected to. Setup builds a fresh provider, installs a NativeResolver as the dnsjava default,
 * and mocks AccountUtils and CarbonManager. Each test records strict expectations: SRV, AAAA and A
 * queries answered with canned Messages from DNSJabberUtils, then connection calls through
 * expectConnectionSuccess or an inline failure block. Each test then calls register with the
 * shared SecurityAuthorityImpl, so any extra, missing or reordered query or connection call fails
 * it. The cache tests then run a plain Lookup while every send is forbidden.
 */
package net.java.dalvinix.communicator.impl.dns.jabber;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.StrictExpectations;

import net.java.dalvinix.communicator.impl.dns.DNSQueryMatcher;
import net.java.dalvinix.communicator.impl.dns.NativeResolver;
import net.java.dalvinix.communicator.impl.dns.SecurityAuthorityImpl;
import net.java.dalvinix.communicator.impl.protocol.jabber.ProtocolProviderServiceJabberImpl;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.debugger.XmppLogger;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class TestDNSJabber
{
  /** Create a Jabber account ID using named properties */
  private class ExtendedJabberAccountID extends AccountID
  {
    /**
     * Fixes the protocol name to "Jabber" and passes "corp.example" as the fourth AccountID
     * argument; username and properties go through unchanged.
     */
    public ExtendedJabberAccountID(String username, Map<String, String> properties)
    {
      super(username, properties, "Jabber", "corp.example");
    }
  }

  /** Subclass of ProtocolProviderServiceJabberImpl to enable unit test. */
  private class ExtendedProtocolProviderService extends ProtocolProviderServiceJabberImpl
  {
    public ExtendedProtocolProviderService()
    {
      // SERVER_ADDRESS corp.example is the domain on which every expected query name in the tests
      // is built, such as _xmpp-client._tcp.corp.example.
      Hashtable<String, String> accountProperties = new Hashtable<String, String>();
      accountProperties.put("USER_ID", "john.smith");
      accountProperties.put("PASSWORD", "password");
      accountProperties.put("SERVER_ADDRESS", "corp.example");
      initialize("john.smith", new ExtendedJabberAccountID("john.smith@corp.example", accountProperties));
      // Runs inside the constructor, so each provider is past this step before any test calls
      // register.
      this.onAllUnresolvedContactsLoaded();
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////////////////

  ExtendedProtocolProviderService mExtProtProvSvc;
  /**
   * Recreated before every test; its password characters match the PASSWORD account property, and
   * each register call in the tests passes it.
   */
  SecurityAuthorityImpl mSecAuth;
  /**
   * Logs the start and success markers that bracket each test.
   */
  private static final Logger sLogger = Logger.getLogger(TestDNSJabber.class.getName());

  /////////////////////////////////////////////////////////////////////////////
  // Expectations Helper Functions
  /////////////////////////////////////////////////////////////////////////////

  private void expectConnectionSuccess(final XMPPConnection xmppConn) throws XMPPException
  {
    expectConnectionSuccess(xmppConn, "1.2.3.4");
  }

  private void expectConnectionSuccess(final XMPPConnection xmppConn, final String addr) throws XMPPException
  {
    // Defaults to no carbon listener registration; failureTrySecondServer is the only test that
    // passes true.
    expectConnectionSuccess(xmppConn, addr, false); 
  }

  /**
   * Records, in strict order, every Smack call that a successful connect and login makes. Because
   * it is recorded after the test's DNS expectations, the connection must also come after those
   * queries; a missing, extra or reordered call fails the test.
   */
  private void expectConnectionSuccess(final XMPPConnection xmppConn, final String addr, final boolean expectCarbonListener) throws XMPPException
  {
    new StrictExpectations() {{
      // The static logger hook is expected before the connection object is constructed.
      Connection.initXmppLogger((XmppLogger.Logger)any);
      // The constructor call is itself an expectation: its configuration must satisfy
      // XMPPConnectionMatcher for addr, which is how a test pins the connection to one resolved
      // address.
      new XMPPConnection((ConnectionConfiguration)withArgThat(new XMPPConnectionMatcher(addr)));
      // The listener and interceptor are both registered with a null filter, and both before
      // connect.
      xmppConn.addPacketListener((PacketListener)any, null);
      xmppConn.addPacketInterceptor((PacketInterceptor)any, null);
      // connect returns normally here; the failure tests record it with an XMPPException result
      // instead.
      xmppConn.connect();
      // Expected exactly four times, and it returns the same host string whatever addr was matched
      // above.
      xmppConn.getHost(); times = 4; result="1.2.3.4";
      // No socket object is handed back, and the connection then reports itself as not secure.
      xmppConn.getSocket(); result=null;
      xmppConn.isSecureConnection(); result = false;
      // The isConnected and isAuthenticated calls always answer true, and their interleaving below
      // is part of the required order.
      xmppConn.isConnected(); result = true;
      xmppConn.addConnectionListener((ConnectionListener)any);
      xmppConn.addConnectionListener((ConnectionListener)any);
      // The sending listener and the second packet listener each take a filter, unlike the pair
      // registered before connect.
      xmppConn.addPacketSendingListener((PacketListener)any, (PacketFilter)any);
      xmppConn.addPacketListener((PacketListener)any, (PacketFilter)any);
      xmppConn.isConnected(); result = true;
      xmppConn.isAuthenticated(); result = true;
      // The static creation listener is expected only when the caller asks for it, and at this
      // point in the sequence.
      if (expectCarbonListener)
      {
        XMPPConnection.addConnectionCreationListener((ConnectionCreationListener) any);
      }
      xmppConn.isAuthenticated(); result = true;
      xmppConn.isConnected(); result = true;
      xmppConn.isAuthenticated(); result = true;
    }};
  }


  /////////////////////////////////////////////////////////////////////////////
  // Test Setup
  /////////////////////////////////////////////////////////////////////////////

  @Before
  public void setupJabberImpl() throws TextParseException
  {
    // Runs first, before the provider, authority or resolver is built.
    DNSJabberUtils.mockupClasses();

    Properties props = System.getProperties();
    // Set on the JVM-wide system properties, so it also stays in force for every later test in the
    // same run.
    props.setProperty("java.net.preferIPv6Addresses", "true");

    // A new provider per test, so registration state does not carry over. The AccountUtils mock
    // below reads this field when it is called, so it always returns the current test's provider.
    mExtProtProvSvc = new ExtendedProtocolProviderService();
    // The same authority is reused for every register call within a test, including the second
    // call in failureCacheClear.
    mSecAuth = new SecurityAuthorityImpl("password".toCharArray());

    //Lookup setup
    NativeResolver resolver = new NativeResolver();
    // Installed as the dnsjava default, so every Lookup without its own resolver uses this
    // NativeResolver, including the ones the cache tests build after register.
    Lookup.setDefaultResolver(resolver);
    // With a null search path no domains are appended to relative names; every name queried here
    // is absolute anyway.
    Lookup.setDefaultSearchPath((String[])null);

    //use the test provider as a registered provider.
    new MockUp<AccountUtils>() {
      // Replaces the static lookup so that the test provider is the only registered provider.
      @Mock
      Collection<ProtocolProviderService> getRegisteredProviders()
      {
        // A new list on every call, holding just the one provider.
        List<ProtocolProviderService> registeredProviders = new LinkedList<ProtocolProviderService>();
        registeredProviders.add(mExtProtProvSvc);
        return registeredProviders;
      }
    };

    //Mock the CarbonManager as this is class that causes extra blocking DNS lookups.
    new MockUp<CarbonManager>() {
      // In JMockit $init stands for the constructor, so creating a CarbonManager runs none of its
      // real construction code.
      @Mock
      private void $init(Connection connection) {};

      // Always answers false, whatever connection the manager was built for.
      @Mock 
      boolean isSupportedByServer() {return false;};
    };

    //Account is loaded, allow requests
    resolver.accountLoaded();
  }

  /////////////////////////////////////////////////////////////////////////////
  // Test Cases
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Test a successful login where the first SRV lookup succeeds and
   * login will succeed on the first record.
   */
  @Test
  public void successfulSrvLogin(
      @Mocked final ExtendedResolver extRes,
      @Mocked final XMPPConnection xmppConn) throws XMPPException, IOException, OperationFailedException
  {
    sLogger.info("**** Running successfulSrvLogin *****");

    // Default SRV answer, the SOA variant of the AAAA response and the default A response.
    final Message srvResponse = DNSJabberUtils.createSRVResponse();
    final Message aaaaResponse = DNSJabberUtils.createAAAAResponseSOA();
    final Message aResponse = DNSJabberUtils.createAResponse();

    // Expect that all 3 DNS entities will be found
    new StrictExpectations() {{ 
      // Strict order: one SRV query, then AAAA and A queries for dummy.corp.example., the target
      // that the default SRV answer is expected to name. Each matcher is also handed the response
      // that answers it.
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponse))); result = srvResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aaaaResponse))); result = aaaaResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aResponse))); result = aResponse;
    }};

    // Successful Connection on first address
    expectConnectionSuccess(xmppConn);

    // register drives the whole flow: DNS queries first, then the recorded connection calls. The
    // test passes when every strict expectation is met, with none left over.
    mExtProtProvSvc.register(mSecAuth);
    sLogger.info("**** successfulSrvLogin success ****");
  }


  /**
   * Same flow as successfulSrvLogin, except that the first SRV response is built with argument 3.
   * The strict order then requires a second SRV query, answered normally, before any address
   * lookup.
   */
  @Test
  public void successfulSrvBackupLogin(
      @Mocked final ExtendedResolver extRes,
      @Mocked final XMPPConnection xmppConn) throws XMPPException, IOException, OperationFailedException
  {
    sLogger.info("**** Running successfulSrvBackupLogin *****");

    final Message srvResponseFail = DNSJabberUtils.createSRVResponse(3);
    final Message srvResponseSucc = DNSJabberUtils.createSRVResponse();
    final Message aaaaResponse = DNSJabberUtils.createAAAAResponseSOA();
    final Message aResponse = DNSJabberUtils.createAResponse();

    // Expect that all 3 DNS entities will be found and retry SRV
    new StrictExpectations() {{ 
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseFail))); result = srvResponseFail;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseSucc))); result = srvResponseSucc;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aaaaResponse))); result = aaaaResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aResponse))); result = aResponse;
    }};

    // Successful Connection on first address
    expectConnectionSuccess(xmppConn);

    // Passes only if exactly two SRV queries precede the AAAA and A queries for
    // dummy.corp.example.
    mExtProtProvSvc.register(mSecAuth);
    sLogger.info("**** successfulSrvBackupLogin success ****");
  }

  /**
   * Both SRV responses are built with non-default arguments, 3 and then 5. The queries that follow
   * are for corp.example. itself, so after the second SRV response the provider is expected to
   * resolve the bare domain.
   */
  @Test
  public void successfulAAAALogin(
      @Mocked final ExtendedResolver extRes,
      @Mocked final XMPPConnection xmppConn) throws XMPPException, IOException, OperationFailedException
  {
    sLogger.info("**** Running successfulAAAALogin *****");

    final Message srvResponseFail = DNSJabberUtils.createSRVResponse(3);
    final Message srvResponseFailBack = DNSJabberUtils.createSRVResponse(5);
    // Uses the plain AAAA helper rather than the SOA variant that most tests use.
    final Message aaaaResponse = DNSJabberUtils.createAAAAResponse();
    final Message aResponse = DNSJabberUtils.createAResponse();

    //Expect 2 SRV lookups, then 1 AAAA and 1 A
    new StrictExpectations() {{ 
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseFail))); result = srvResponseFail;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseFailBack))); result = srvResponseFailBack;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("corp.example.", aaaaResponse))); result = aaaaResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("corp.example.", aResponse))); result = aResponse;
    }};

    // The connection must target the IPv6 address 1:2:3:4:5:6:7:8 instead of the default 1.2.3.4.
    expectConnectionSuccess(xmppConn, "1:2:3:4:5:6:7:8");

    mExtProtProvSvc.register(mSecAuth);
    sLogger.info("**** successfulAAAALogin success ****");
  }


  /**
   * SRV responses built with 4 and then 9 lead to the bare-domain lookups. The AAAA query gets the
   * SOA variant, the A response is built for corp.example., and the connection is expected at the
   * default address.
   */
  @Test
  public void successfulALogin(
      @Mocked final ExtendedResolver extRes,
      @Mocked final XMPPConnection xmppConn) throws XMPPException, IOException, OperationFailedException
  {
    sLogger.info("**** Running successfulALogin *****");

    final Message srvResponseFail = DNSJabberUtils.createSRVResponse(4);
    final Message srvResponseFailBack = DNSJabberUtils.createSRVResponse(9);
    final Message aaaaResponse = DNSJabberUtils.createAAAAResponseSOA();
    final Message aResponse = DNSJabberUtils.createAResponse("corp.example.");

    //Expect 4 name lookups, first 2 SRV, then AAAA and an A
    new StrictExpectations() {{
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseFail))); result = srvResponseFail;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseFailBack))); result = srvResponseFailBack;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("corp.example.", aaaaResponse))); result = aaaaResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("corp.example.", aResponse))); result = aResponse;
    }};

    expectConnectionSuccess(xmppConn);

    mExtProtProvSvc.register(mSecAuth);

    sLogger.info("**** successfulALogin success ****");
  }



  /**
   * Test that an SRV answer without records is dropped and the SRV query is retried.
   */
  @Test
  public void successAfterNoResults(
      @Mocked final ExtendedResolver extRes,
      @Mocked final XMPPConnection xmppConn) throws XMPPException, IOException, OperationFailedException
  {
    sLogger.info("**** Running successAfterNoResults *****");

    // Built by the same helper as the successful response, then stripped of its answer and
    // additional sections. Not final, but never reassigned, so the anonymous block can still read
    // it.
    Message srvResponseFail = DNSJabberUtils.createSRVResponse();
    srvResponseFail.removeAllRecords(Section.ANSWER);
    srvResponseFail.removeAllRecords(Section.ADDITIONAL);

    final Message srvResponseSucc = DNSJabberUtils.createSRVResponse();
    final Message aaaaResponse = DNSJabberUtils.createAAAAResponseSOA();
    final Message aResponse = DNSJabberUtils.createAResponse();

    // Expect that all 3 DNS entities will be found and retry SRV
    new StrictExpectations() {{
      // The emptied answer must be followed by a second SRV query, not by address lookups.
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseFail))); result = srvResponseFail;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseSucc))); result = srvResponseSucc;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aaaaResponse))); result = aaaaResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aResponse))); result = aResponse;
    }};

    // Successful Connection on first address
    expectConnectionSuccess(xmppConn);

    mExtProtProvSvc.register(mSecAuth);

    sLogger.info("**** successAfterNoResults success ****");
  }


  @Test
  public void successBlankAAAA(
      @Mocked final ExtendedResolver extRes,
      @Mocked final XMPPConnection xmppConn) throws XMPPException, IOException, OperationFailedException
  {
    sLogger.info("**** Running successBlankAAAA *****");

    // An SRV response built with argument 0 is accepted on the first query, so only three sends
    // are expected.
    final Message srvResponseSucc = DNSJabberUtils.createSRVResponse(0);
    Message aaaaResponse = DNSJabberUtils.createAAAAResponseSOA();
    // With its authority section removed, the AAAA response has no records in any section that the
    // tests fill; the flow must still go on to the A query and connect.
    aaaaResponse.removeAllRecords(Section.AUTHORITY);
    final Message aResponse = DNSJabberUtils.createAResponse();

    //Expect 3 lookups, 1 SRV, and then requests for AAAA and A
    new StrictExpectations() {{ 
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseSucc))); result = srvResponseSucc;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aaaaResponse))); result = aaaaResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aResponse))); result = aResponse;
    }};

    expectConnectionSuccess(xmppConn);

    mExtProtProvSvc.register(mSecAuth);
    sLogger.info("**** successBlankAAAA success ****");
  }


  /**
   * Primary server has server error but backup server works.
   * Server error indicates temporary failure and should not be cached.
   */
  @Test
  public void successAfterServerError(
      @Mocked final ExtendedResolver extRes,
      @Mocked final XMPPConnection xmppConn) throws XMPPException, IOException, OperationFailedException
  {
    sLogger.info("**** Running successAfterServerError *****");

    // The failing SRV response is built with argument 2, and then its AD and RD header flags are
    // cleared.
    final Message srvResponseFail = DNSJabberUtils.createSRVResponse(2);
    srvResponseFail.getHeader().unsetFlag(Flags.AD);
    srvResponseFail.getHeader().unsetFlag(Flags.RD);
    final Message srvResponseSucc = DNSJabberUtils.createSRVResponse();
    final Message aaaaResponse = DNSJabberUtils.createAAAAResponseSOA();
    final Message aResponse = DNSJabberUtils.createAResponse();

    // Expect a single failure against one server and then success with another, followed by 2 message request for the given names.
    new StrictExpectations() {{
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseFail))); result = srvResponseFail;
      // The retried SRV query is matched through the DNSQueryMatcher constructor that takes four
      // further boolean arguments, all false here.
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseSucc, false, false, false, false))); result = srvResponseSucc;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aaaaResponse))); result = aaaaResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aResponse))); result = aResponse;
    }};

    expectConnectionSuccess(xmppConn);

    // Passes only if the retried SRV answer, not the first response, leads to the
    // dummy.corp.example. lookups.
    mExtProtProvSvc.register(mSecAuth);

    sLogger.info("**** successAfterServerError success ****");
  }


  /////////////////////////////////////////////////////////////////////////////
  //Cached Results Test Cases
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Test that the resolver will use cached values and not send any messages.
   */
  @Test
  public void cachedResults(
      @Mocked final ExtendedResolver extRes,
      @Mocked final XMPPConnection xmppConn) throws XMPPException, IOException, OperationFailedException
  {
    sLogger.info("**** Running cachedResults *****");

    final Message srvResponseSucc = DNSJabberUtils.createSRVResponse();
    final Message aaaaResponse = DNSJabberUtils.createAAAAResponseSOA();
    final Message aResponse = DNSJabberUtils.createAResponse();

    //Expect successful lookups for all 3 DNS entities.
    new StrictExpectations() {{ 
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseSucc))); result = srvResponseSucc;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aaaaResponse))); result = aaaaResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aResponse))); result = aResponse;
    }};

    //Successful Connection on first address
    expectConnectionSuccess(xmppConn);

    // Fills the resolver's results through a normal successful registration before the cache is
    // checked.
    mExtProtProvSvc.register(mSecAuth);

    //No messages to any servers is expected, cache will be used
    new StrictExpectations() {{ 
      // Recorded after register has returned, so it only governs later calls: with times = 0, any
      // ExtendedResolver.send fails the test.
      extRes.send((Message)any);
      times = 0;
    }};

    // No resolver is passed, so the default NativeResolver from setup is used. With sends
    // forbidden, the answer must come without a query.
    Lookup lookup = new Lookup("_xmpp-client._tcp.corp.example.", Type.SRV);

    Record[] records = lookup.run();
    // The stored SRV target must be the same dummy.corp.example. that register resolved.
    Assert.assertEquals(((SRVRecord)records[0]).getTarget().toString(),"dummy.corp.example.");

    sLogger.info("**** cachedResults success ****");
  }


  /**
   * Test that the native resolver correctly caches no results for a DNS name.
   */
  @Test
  public void cachedNegResults(
      @Mocked final ExtendedResolver extRes,
      @Mocked final XMPPConnection xmppConn) throws XMPPException, IOException, OperationFailedException
  {
    sLogger.info("**** Running cachedNegResults *****");

    // Both SRV responses are built with argument 3, so register ends on the bare-domain A result.
    final Message srvResponseFail = DNSJabberUtils.createSRVResponse(3);
    final Message srvResponseBackFail = DNSJabberUtils.createSRVResponse(3);
    final Message aaaaResponse = DNSJabberUtils.createAAAAResponseSOA();
    final Message aResponse = DNSJabberUtils.createAResponse("corp.example.");

    // Expect both SRV queries to fail, then address lookups of the domain
    new StrictExpectations() {{
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseFail))); result = srvResponseFail;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseBackFail))); result = srvResponseBackFail;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("corp.example.", aaaaResponse))); result = aaaaResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("corp.example.", aResponse))); result = aResponse;
    }};

    // Successful Connection on first address
    expectConnectionSuccess(xmppConn);

    // Registration succeeds through the corp.example. A record after both SRV queries fail.
    mExtProtProvSvc.register(mSecAuth);

    //No messages to any servers is expected, cached negative results will be used
    new StrictExpectations() {{
      extRes.send((Message)any);
      times = 0;
    }};

    Lookup lookup = new Lookup("_xmpp-client._tcp.corp.example.", Type.SRV);

    Record[] records = lookup.run();
    // Lookup.run returns null when it yields no records, so null here, with sends forbidden, means
    // the failed SRV result was answered without a new query.
    Assert.assertNull(records);

    sLogger.info("**** cachedNegResults success ****");
  }


  /**
   * Test that after a failed connection the names are looked up again
   * on the next register rather than taken from the cache.
   */
  @Test
  public void failureCacheClear(
      @Mocked final ExtendedResolver extRes,
      @Mocked final XMPPConnection xmppConn) throws XMPPException, IOException, OperationFailedException
  {
    sLogger.info("**** Running failureCacheClear *****");

    // Same DNS sequence as cachedNegResults: two SRV responses built with 3, then lookups of
    // corp.example.
    final Message srvResponseFail = DNSJabberUtils.createSRVResponse(3);
    final Message srvResponseFailBack = DNSJabberUtils.createSRVResponse(3);
    final Message aaaaResponse = DNSJabberUtils.createAAAAResponseSOA();
    final Message aResponse = DNSJabberUtils.createAResponse("corp.example.");

    // Expect both SRV queries to fail, followed by 2 message requests for the domain.
    new StrictExpectations() {{
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseFail))); result = srvResponseFail;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseFailBack))); result = srvResponseFailBack;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("corp.example.", aaaaResponse))); result = aaaaResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("corp.example.", aResponse))); result = aResponse;
    }};

    // Failed attempt: connect throws XMPPException. Afterwards the provider must check the socket
    // and connection state, remove its connection listener and disconnect, in that order and with
    // nothing else in between.
    new StrictExpectations() {{
      Connection.initXmppLogger((XmppLogger.Logger)any);
      new XMPPConnection((ConnectionConfiguration)withArgThat(new XMPPConnectionMatcher("1.2.3.4")));
      xmppConn.addPacketListener((PacketListener)any, null);
      xmppConn.addPacketInterceptor((PacketInterceptor)any, null);
      xmppConn.connect(); result = new XMPPException();
      xmppConn.getSocket();
      xmppConn.isConnected();
      xmppConn.removeConnectionListener((ConnectionListener)any);
      xmppConn.disconnect((Presence)any);
    }};

    // The first register ends with the failed connect recorded above.
    mExtProtProvSvc.register(mSecAuth);
    
    // Expect a new lookup of all 3 entities
    final Message srvResponseSucc = DNSJabberUtils.createSRVResponse();
    final Message aaaaResponse2 = DNSJabberUtils.createAAAAResponseSOA();
    final Message aResponse2 = DNSJabberUtils.createAResponse();

    // Expect that all 3 DNS entities will be found
    new StrictExpectations() {{
      // The SRV query is sent again and this time answered normally, so the failed SRV result from
      // the first round must not be reused.
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseSucc))); result = srvResponseSucc;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aaaaResponse2))); result = aaaaResponse2;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aResponse2))); result = aResponse2;
    }};

    // The second connection must succeed at the default address reached through
    // dummy.corp.example.
    expectConnectionSuccess(xmppConn);

    mExtProtProvSvc.register(mSecAuth);

    sLogger.info("**** failureCacheClear success ****");
  }


  /**
   * Test that when connecting to the first SRV target fails, the next
   * SRV target is looked up and connected to.
   */
  @Test
  public void failureTrySecondServer(
      @Mocked final ExtendedResolver extRes,
      @Mocked final XMPPConnection xmppConn) throws XMPPException, IOException, OperationFailedException
  {
    sLogger.info("**** Running failureTrySecondServer *****");

    final Message srvResponse = DNSJabberUtils.createSRVResponse();

    //Create variant SRV records with an A record additional
    String altName= "dummy2.corp.example.";
    String altIP = "1.2.3.5";
    Record record = new SRVRecord(new Name("_xmpp-client._tcp.corp.example."), DClass.IN, 3600 , 1, 0, 5222, new Name(altName));
    Record add_record = new ARecord(new Name(altName), DClass.IN, 3600, InetAddress.getByName(altIP));
    srvResponse.addRecord(record, Section.ANSWER);
    srvResponse.addRecord(add_record, Section.ADDITIONAL);

    final Message aaaaResponse = DNSJabberUtils.createAAAAResponseSOA();
    final Message aResponse = DNSJabberUtils.createAResponse();

    final Message aaaaResponse2 = DNSJabberUtils.createAAAAResponseSOA();
    final Message aResponse2 = DNSJabberUtils.createAResponse(altName, altIP);

    new StrictExpectations() {{
      // Only the first target's address queries come before the connection attempt; dummy2 is not
      // looked up yet.
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponse))); result = srvResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aaaaResponse))); result = aaaaResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aResponse))); result = aResponse;      
    }};

    //First connection fails, with no route to host, then the dummy2 server is queried for address records, and connection is successfully made.
     new StrictExpectations() {{
      Connection.initXmppLogger((XmppLogger.Logger)any);
      new XMPPConnection((ConnectionConfiguration)withArgThat(new XMPPConnectionMatcher("1.2.3.4")));
      xmppConn.addPacketListener((PacketListener)any, null);
      xmppConn.addPacketInterceptor((PacketInterceptor)any, null);
      xmppConn.connect(); result = new XMPPException(new NoRouteToHostException());
      xmppConn.getSocket();
      xmppConn.isConnected();
      xmppConn.removeConnectionListener((ConnectionListener)any);
      xmppConn.disconnect((Presence)any);
     }};

     new StrictExpectations() {{
      // Recorded after the failure block, so dummy2's AAAA and A queries must follow the failed
      // connect. They are sent even though its A record already sits in the SRV response's
      // additional section.
      extRes.send((Message)withArgThat(new DNSQueryMatcher(altName, aaaaResponse2))); result = aaaaResponse2;
      extRes.send((Message)withArgThat(new DNSQueryMatcher(altName, aResponse2))); result = aResponse2;      
     }};
     expectConnectionSuccess(xmppConn, altIP, true);

    mExtProtProvSvc.register(mSecAuth);

    sLogger.info("**** failureTrySecondServer success ****");
  }


  /**
   * Test the TCP process will fail and then try the backup server if the primary server does not respond.
   */
  @Test
  public void successAfterPrimaryTimeout(
      @Mocked final ExtendedResolver extRes,
      @Mocked final XMPPConnection xmppConn) throws XMPPException, IOException, OperationFailedException
  {
    sLogger.info("**** Running successAfterPrimaryTimeout *****");

    final Message srvResponseInit = DNSJabberUtils.createSRVResponse();
    final Message srvResponseSucc = DNSJabberUtils.createSRVResponse();
    final Message aaaaResponse = DNSJabberUtils.createAAAAResponseSOA();
    final Message aResponse = DNSJabberUtils.createAResponse();

    // Expect that a failure is seen, then SRV responses and lookups of the names for both
    new StrictExpectations() {{
      // Setting the result to an exception makes this send throw SocketTimeoutException instead of
      // returning. The strict order then expects a second SRV query, answered normally.
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseInit))); result = new SocketTimeoutException();
      extRes.send((Message)withArgThat(new DNSQueryMatcher("_xmpp-client._tcp.corp.example.", srvResponseSucc))); result = srvResponseSucc;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aaaaResponse))); result = aaaaResponse;
      extRes.send((Message)withArgThat(new DNSQueryMatcher("dummy.corp.example.", aResponse))); result = aResponse;      
    }};

    // Connects at the default address once the retried SRV answer and the address lookups have
    // gone through.
    expectConnectionSuccess(xmppConn);

    mExtProtProvSvc.register(mSecAuth);

    sLogger.info("**** successAfterPrimaryTimeout success ****");
  }


  /**
   * Check that the Native Resolver Loads with no resolv.conf.
   */
  @Test
  public void noResolvConf(@Mocked final ResolverConfig resConf)
  {
    sLogger.info("**** Running noResolvConf *****");

    //Get ResolverConfig to return that there are no DNS servers
    new Expectations() {{
      // A plain Expectations block, not strict, so call order is not enforced; servers() returns
      // null in place of any configured DNS servers.
      resConf.servers();result = null;
    }};

    // No assertion: the test passes if building a NativeResolver with no configured servers throws
    // nothing.
    new NativeResolver();
  }
}
