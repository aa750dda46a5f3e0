package net.java.dalvinix.communicator.impl.protocol.sip;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

import net.java.dalvinix.communicator.impl.dns.ServerAddressIterator;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

/**
 * The SIP protocol provider. Its REGISTER finds the registrar through DNS: the NAPTR records of
 * the account's domain, else the SRV records of _sips._tcp, _sip._tcp and _sip._udp, else the
 * domain's own addresses. When a REGISTER can't be sent or times out, it goes to the next address.
 */
public class ProtocolProviderServiceSipImpl implements ProtocolProviderService, SipListener
{
    private static final Logger sLogger =
        Logger.getLogger(ProtocolProviderServiceSipImpl.class.getName());

    /** The port of a domain that has no SRV records. */
    private static final int DEFAULT_PORT = 5060;

    /** The lifetime asked for the registration, in seconds. */
    private static final int EXPIRES = 3600;

    /** The NAPTR services that lead to SIP, with their transports. */
    private static final Map<String, String> sNaptrServices = new LinkedHashMap<String, String>();
    static
    {
        // Keys are upper case because register() upper-cases each NAPTR service before looking it
        // up here.
        sNaptrServices.put("SIPS+D2T", "TLS");
        sNaptrServices.put("SIP+D2T", "TCP");
        sNaptrServices.put("SIP+D2U", "UDP");
    }

    private String mUserID;
    private String mDomain;
    private SipStackSharing mSipStackSharing;
    private AddressFactory mAddressFactory;
    private HeaderFactory mHeaderFactory;
    private MessageFactory mMessageFactory;

    /** The registrar's addresses left to try. */
    private ServerAddressIterator mServers;

    /** The Call-ID, From tag and last CSeq of the REGISTERs of one register(). */
    private CallIdHeader mCallId;
    private String mFromTag;
    private long mCSeq;

    /** The REGISTER sent last, and where it went. */
    private Request mRegisterRequest;
    private InetSocketAddress mDestination;

    /**
     * Sets the provider up for an account, and adds it to the loaded accounts' providers.
     *
     * @param userID the account's user, without the domain
     * @param accountID the account, whose SERVER_ADDRESS is the domain the registrar is found at
     * @throws OperationFailedException if the SIP factories can't be had
     */
    public void initialize(String userID, SipAccountID accountID) throws OperationFailedException
    {
        mUserID = userID;
        // Null when the account has no SERVER_ADDRESS property.
        mDomain = accountID.getAccountPropertyString(AccountID.SERVER_ADDRESS);
        try
        {
            SipFactory factory = SipFactory.getInstance();
            // SipFactory is one shared instance, so SipStackSharing sets the same path. The NIST
            // stack's classes must be on the class path.
            factory.setPathName("gov.nist");
            mAddressFactory = factory.createAddressFactory();
            mHeaderFactory = factory.createHeaderFactory();
            mMessageFactory = factory.createMessageFactory();
        }
        catch (PeerUnavailableException e)
        {
            throw new OperationFailedException("No SIP implementation", e);
        }
        // The stack and its ports are made only when the first REGISTER is sent, so setup binds
        // nothing.
        mSipStackSharing = new SipStackSharing(this);
        // Reached only when the factories were had. Calling initialize() twice adds this provider
        // twice.
        AccountUtils.addProvider(this);
    }

    /**
     * Looks the registrar up and sends it a REGISTER.
     *
     * @param authority not asked: no server here challenges a REGISTER
     * @throws OperationFailedException if no address takes the REGISTER
     */
    @Override
    public synchronized void register(SecurityAuthority authority) throws OperationFailedException
    {
        // Keeps insertion order, so names are tried in NAPTR order. A replacement seen twice keeps
        // its first place but takes the later record's transport.
        Map<String, String> services = new LinkedHashMap<String, String>();
        List<NAPTRRecord> naptrRecords = new ArrayList<NAPTRRecord>();
        for (Record record : ServerAddressIterator.lookup(mDomain, Type.NAPTR))
        {
            naptrRecords.add((NAPTRRecord) record);
        }
        // Lower order first, then lower preference. For example, (10,50) comes before (10,90),
        // which comes before (20,10).
        naptrRecords.sort(Comparator.comparingInt(NAPTRRecord::getOrder)
                                    .thenComparingInt(NAPTRRecord::getPreference));
        for (NAPTRRecord record : naptrRecords)
        {
            // Services other than the three known ones give null and are skipped.
            String transport = sNaptrServices.get(record.getService().toUpperCase());
            // Only records flagged "S" are taken; their replacement is an SRV name.
            if ("S".equalsIgnoreCase(record.getFlags()) && transport != null)
            {
                services.put(record.getReplacement().toString(), transport);
            }
        }
        // No usable NAPTR record: SRV names are tried with TLS first, then TCP, then UDP.
        if (services.isEmpty())
        {
            services.put("_sips._tcp." + mDomain, "TLS");
            services.put("_sip._tcp." + mDomain, "TCP");
            services.put("_sip._udp." + mDomain, "UDP");
        }

        mServers = new ServerAddressIterator(services, mDomain, DEFAULT_PORT, "UDP");
        // Cleared so that the first provider used gives a fresh Call-ID. Every REGISTER of this
        // call then shares it and the From tag.
        mCallId = null;
        mFromTag = UUID.randomUUID().toString();
        if (!sendRegisterToNextServer())
        {
            throw new OperationFailedException("No server for " + mDomain + " took the REGISTER", null);
        }
    }

    /**
     * Sends the REGISTER to each address left in turn, until one takes it.
     *
     * @return whether an address took it
     */
    private boolean sendRegisterToNextServer()
    {
        InetSocketAddress destination;
        // Ends when the iterator gives null, that is, when no address is left.
        while ((destination = mServers.next()) != null)
        {
            // Read right after next(), as it belongs to the address just given.
            String transport = mServers.getTransport();
            try
            {
                SipProvider sipProvider = mSipStackSharing.getJainSipProvider(transport);
                // Kept across retries, so a retry differs from the last REGISTER only by its
                // higher CSeq.
                if (mCallId == null)
                {
                    mCallId = sipProvider.getNewCallId();
                }
                mRegisterRequest = createRegister(destination, transport);
                // Set before sending. If every send fails, this stays at the last address that
                // failed.
                mDestination = destination;
                sipProvider.getNewClientTransaction(mRegisterRequest).sendRequest();
                sLogger.info("REGISTER sent to " + destination + " over " + transport);
                return true;
            }
            catch (SipException | ParseException | InvalidArgumentException e)
            {
                sLogger.warn("REGISTER to " + destination + " failed, trying the next server: " + e);
            }
        }
        return false;
    }

    /**
     * Builds a REGISTER of the account's user at the domain, routed to the destination.
     */
    private Request createRegister(InetSocketAddress destination, String transport)
        throws ParseException, InvalidArgumentException, SipException
    {
        InetAddress localHost =
            SipActivator.getNetworkAddressManagerService().getLocalHost(destination.getAddress());
        if (localHost == null)
        {
            // Thrown as a SipException so the loop skips this address.
            throw new SipException("No route to " + destination);
        }
        // The user@domain address goes in both From and To, since a REGISTER names the registered
        // user in both.
        Address user = mAddressFactory.createAddress(mAddressFactory.createSipURI(mUserID, mDomain));
        ViaHeader via = mHeaderFactory.createViaHeader(localHost.getHostAddress(), -1, transport, null);
        // The request URI is the bare domain. The Route header below decides where the request
        // goes.
        Request request = mMessageFactory.createRequest(
            mAddressFactory.createSipURI(null, mDomain),
            Request.REGISTER,
            mCallId,
            mHeaderFactory.createCSeqHeader(++mCSeq, Request.REGISTER),
            mHeaderFactory.createFromHeader(user, mFromTag),
            mHeaderFactory.createToHeader(user, null),
            Collections.singletonList(via),
            mHeaderFactory.createMaxForwardsHeader(70));

        // Contact is our local address, so the registrar sends requests back on the same
        // transport.
        SipURI contact = mAddressFactory.createSipURI(mUserID, uriHost(localHost));
        contact.setTransportParam(transport);
        request.addHeader(mHeaderFactory.createContactHeader(mAddressFactory.createAddress(contact)));
        request.addHeader(mHeaderFactory.createExpiresHeader(EXPIRES));

        // A loose route to the address that DNS gave, so that the stack sends it there.
        SipURI route = mAddressFactory.createSipURI(null, uriHost(destination.getAddress()));
        // The URI needs both port and transport, as the SRV target may use a port other than 5060.
        route.setPort(destination.getPort());
        route.setTransportParam(transport);
        // lr marks a loose router, which leaves the request URI as the domain.
        route.setLrParam();
        request.addHeader(mHeaderFactory.createRouteHeader(mAddressFactory.createAddress(route)));
        return request;
    }

    /**
     * @return the address as a URI's host: IPv6 within brackets
     */
    private static String uriHost(InetAddress address)
    {
        // Brackets keep an IPv6 address's colons apart from a port: 2001:db8::1 becomes
        // [2001:db8::1].
        return address instanceof Inet6Address ?
            "[" + address.getHostAddress() + "]" : address.getHostAddress();
    }

    /**
     * @param host the host that a request is for; every request goes through the registrar, so
     *             the answer is the same for each
     * @return the address that the last REGISTER was sent to, with its host name as looked up
     */
    public synchronized InetSocketAddress getIntendedDestination(String host)
    {
        // host is ignored. The result is null until a REGISTER has been tried.
        return mDestination;
    }

    /**
     * When our REGISTER timed out, sends it to the next address.
     *
     * @param event the timeout
     */
    @Override
    public synchronized void processTimeout(TimeoutEvent event)
    {
        // Only timeouts of our client REGISTERs matter.
        if (event.isServerTransaction() || mRegisterRequest == null)
        {
            return;
        }

        Request request = event.getClientTransaction().getRequest();
        // Matching Call-ID and CSeq ignores a timeout of an earlier REGISTER, which would
        // otherwise skip an address a second time.
        if (!mRegisterRequest.getHeader(CallIdHeader.NAME).equals(request.getHeader(CallIdHeader.NAME)) ||
            !mRegisterRequest.getHeader(CSeqHeader.NAME).equals(request.getHeader(CSeqHeader.NAME)))
        {
            return;
        }

        sLogger.warn("REGISTER to " + mDestination + " timed out, trying the next server");
        // Carries on from where the iterator stopped. A listener can't throw the failure, so it is
        // only logged.
        if (!sendRegisterToNextServer())
        {
            sLogger.warn("No server for " + mDomain + " is left to take the REGISTER");
        }
    }

    /** Logs the registrar's answer. */
    @Override
    public void processResponse(ResponseEvent event)
    {
        // Every answer, including an error, is only logged. No answer moves the REGISTER to
        // another address.
        sLogger.info("Answer from " + mDestination + ": " + event.getResponse().getStatusCode());
    }

    /** Logs a request, which this provider doesn't serve. */
    @Override
    public void processRequest(RequestEvent event)
    {
        sLogger.info("Ignoring " + event.getRequest().getMethod());
    }

    /** Logs a connection's failure. */
    @Override
    public void processIOException(IOExceptionEvent event)
    {
        sLogger.warn("I/O error with " + event.getHost() + ":" + event.getPort());
    }

    /** Nothing to do: transactions need no clean up here. */
    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event)
    {
    }

    /** Nothing to do: this provider makes no dialogs. */
    @Override
    public void processDialogTerminated(DialogTerminatedEvent event)
    {
    }
}
