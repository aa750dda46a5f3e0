package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;

import net.java.dalvinix.communicator.impl.dns.ServerAddressIterator;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;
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
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;

/**
 * The Jabber (XMPP) protocol provider. Its login finds the server through DNS: the SRV records of
 * _xmpp-client._tcp at the account's domain, else the domain's own addresses, and moves on to the
 * next address when one can't be reached.
 */
public class ProtocolProviderServiceJabberImpl implements ProtocolProviderService
{
    private static final Logger sLogger =
        Logger.getLogger(ProtocolProviderServiceJabberImpl.class.getName());

    /** The port of a domain that has no SRV records. */
    private static final int DEFAULT_PORT = 5222;

    /** The XMPP resource that the login binds. */
    private static final String RESOURCE = "communicator";

    /** Lets the XMPP library's own log of the traffic into the program's log. */
    private static final XmppLogger.Logger sXmppLogger = message -> sLogger.debug(message);

    /** Accepts presence packets. */
    private static final PacketFilter sPresenceFilter = packet -> packet instanceof Presence;

    /** The states that a registration goes through. */
    private enum RegistrationState
    {
        UNREGISTERED, REGISTERING, REGISTERED, CONNECTION_FAILED
    }

    private final PacketLogger mPacketLogger = new PacketLogger();
    private final RegistrationListener mRegistrationListener = new RegistrationListener();

    /** Logs the presence that the account sends and receives, which is its visible status. */
    private final PacketListener mPresenceLogger = packet -> sLogger.info("Presence " + packet.toXML());

    /** Logs each connection that the library makes after a login has failed over. */
    private final ConnectionCreationListener mFailoverLogger =
        connection -> sLogger.info("Connection made after a failover: " + connection);

    private String mUserID;
    private AccountID mAccountID;
    private SecurityAuthority mAuthority;
    /**
     * Set once the stored contacts are loaded. Until then register() only marks itself pending.
     */
    private boolean mContactsLoaded;
    /**
     * True while a register waits for the contacts. It is cleared before running, so that a
     * waiting register runs once.
     */
    private boolean mRegisterPending;
    private XMPPConnection mConnection;
    private RegistrationState mRegistrationState = RegistrationState.UNREGISTERED;

    /**
     * Sets the provider up for an account, and adds it to the loaded accounts' providers.
     *
     * @param userID the account's user, without the domain
     * @param accountID the account
     */
    public void initialize(String userID, AccountID accountID)
    {
        mUserID = userID;
        mAccountID = accountID;
        // Added to the providers that NativeResolver.accountLoaded() counts.
        AccountUtils.addProvider(this);
    }

    /**
     * Tells the provider that the contacts it had stored are loaded: a register that waited for
     * them goes ahead now.
     */
    public void onAllUnresolvedContactsLoaded()
    {
        mContactsLoaded = true;
        if (mRegisterPending)
        {
            // Cleared before the login, which can take long, so that a second call can't start it
            // again.
            mRegisterPending = false;
            connectAndLogin();
        }
    }

    /**
     * Logs in: once the stored contacts are loaded, now or later.
     *
     * @param authority asked for the password when the login needs it
     */
    @Override
    public void register(SecurityAuthority authority)
    {
        // Kept for the deferred login as well, since the password is asked for only at login time.
        mAuthority = authority;
        if (mContactsLoaded)
        {
            connectAndLogin();
        }
        else
        {
            sLogger.info("Login of " + mAccountID + " waits for the contacts to load");
            mRegisterPending = true;
        }
    }

    /**
     * Connects to each server address in turn until a login succeeds. An address that can't be
     * reached is passed over; any other failure ends the attempt. On failure the DNS cache is
     * cleared, so that the next attempt looks the servers up afresh.
     */
    private void connectAndLogin()
    {
        // Set before the DNS lookups, which run inside servers.next() and can block.
        setRegistrationState(RegistrationState.REGISTERING);
        String domain = mAccountID.getService();
        // One SRV name over TCP, with the domain itself on port 5222 as the fallback. For domain
        // "corp.example." the SRV name is "_xmpp-client._tcp.corp.example.".
        ServerAddressIterator servers = new ServerAddressIterator(
            Collections.singletonMap("_xmpp-client._tcp." + domain, "TCP"), domain, DEFAULT_PORT, "TCP");
        // Counts the addresses tried, starting at 1, so an attempt above 1 means an earlier
        // address failed.
        int attempt = 0;
        InetSocketAddress address;
        while ((address = servers.next()) != null)
        {
            attempt++;
            try
            {
                connectAndLogin(address, domain, attempt);
                return;
            }
            catch (XMPPException e)
            {
                // Each failed address has its connection closed before the next is tried, so that
                // only one connection is ever open.
                disconnectAndCleanConnection();
                // Only a failure caused by an IOException, an unreachable server, moves on. A
                // refused login, or an exception with no cause, ends the whole attempt.
                if (!(e.getCause() instanceof IOException))
                {
                    sLogger.error("Login at " + address + " failed", e);
                    break;
                }
                sLogger.warn("Can't reach " + address + ", trying the next server: " + e.getCause());
            }
        }

        // Reached when the addresses run out or a failure stops the loop. A successful login has
        // returned before this.
        setRegistrationState(RegistrationState.CONNECTION_FAILED);
        // This empties the whole IN cache that every lookup in the process shares, not only this
        // domain's entries.
        Lookup.getDefaultCache(DClass.IN).clearCache();
    }

    /**
     * Connects to one server address and logs in there.
     *
     * @param address the server's address
     * @param domain the account's domain, the XMPP service's name
     * @param attempt how many addresses this login has tried, this one included
     * @throws XMPPException if the connection or the login fails
     */
    private void connectAndLogin(InetSocketAddress address, String domain, int attempt)
        throws XMPPException
    {
        Connection.initXmppLogger(sXmppLogger);
        // The host is the literal address, so the library doesn't resolve it again. The domain is
        // the XMPP service's name.
        mConnection = new XMPPConnection(
            new ConnectionConfiguration(address.getAddress().getHostAddress(), address.getPort(), domain));
        // Logged from before the connect, so that the stream's opening is in the log too.
        mConnection.addPacketListener(mPacketLogger, null);
        mConnection.addPacketInterceptor(mPacketLogger, null);
        mConnection.connect();

        // Each line names the host, so that a log filtered on one host shows the whole connection.
        sLogger.info("Connected to " + mConnection.getHost() + " at " + address);
        sLogger.info(mConnection.getHost() + ": attempt " + attempt + " of this login");
        sLogger.info(mConnection.getHost() + ": domain " + domain);
        sLogger.info(mConnection.getHost() + ": socket " + mConnection.getSocket() +
                     (mConnection.isSecureConnection() ? ", secure" : ", not secure"));
        // This exception has no cause, so the caller stops here rather than trying the next
        // address.
        if (!mConnection.isConnected())
        {
            throw new XMPPException("Connection to " + address + " closed at once");
        }

        // Added only after the connect succeeded, so a connection that never opened can't change
        // the registration state.
        mConnection.addConnectionListener(mRegistrationListener);
        mConnection.addConnectionListener(mPacketLogger);
        mConnection.addPacketSendingListener(mPresenceLogger, sPresenceFilter);
        mConnection.addPacketListener(mPresenceLogger, sPresenceFilter);

        // Login runs only on an open, unauthenticated connection. The password is asked for anew
        // on each login.
        if (mConnection.isConnected() && !mConnection.isAuthenticated())
        {
            mConnection.login(mUserID, new String(mAuthority.obtainPassword(mAccountID)), RESOURCE);
        }
        // The failover logger is added only when an earlier address of this login failed.
        if (attempt > 1)
        {
            XMPPConnection.addConnectionCreationListener(mFailoverLogger);
        }
        // A login that returns without authenticating also gives an exception with no cause, which
        // ends the attempt.
        if (!mConnection.isAuthenticated())
        {
            throw new XMPPException("Not authenticated at " + address);
        }
        // Set before the carbons check, so that a failed check leaves the login counted as done.
        setRegistrationState(RegistrationState.REGISTERED);

        // Carbon support is only logged. A failure to ask is not a login failure.
        if (mConnection.isConnected() && mConnection.isAuthenticated())
        {
            try
            {
                sLogger.info("Message carbons supported: " +
                             new CarbonManager(mConnection).isSupportedByServer());
            }
            catch (XMPPException e)
            {
                sLogger.warn("Can't tell whether the server supports message carbons: " + e);
            }
        }
    }

    /**
     * Closes a connection that failed, without the close changing the registration state.
     */
    private void disconnectAndCleanConnection()
    {
        sLogger.info("Closing the connection: socket " + mConnection.getSocket() +
                     ", connected " + mConnection.isConnected());
        // Removed before the disconnect, so that connectionClosed() doesn't set UNREGISTERED over
        // the state that connectAndLogin() sets next.
        mConnection.removeConnectionListener(mRegistrationListener);
        // The disconnect sends an unavailable presence first.
        mConnection.disconnect(new Presence(Presence.Type.unavailable));
        mConnection = null;
    }

    /**
     * @param state the registration's new state
     */
    private void setRegistrationState(RegistrationState state)
    {
        sLogger.info(mAccountID + ": " + mRegistrationState + " -> " + state);
        mRegistrationState = state;
    }

    /** Follows the connection's end in the registration state. */
    private class RegistrationListener implements ConnectionListener
    {
        @Override
        public void connectionClosed()
        {
            // An orderly close, including a log-out, returns the account to UNREGISTERED.
            setRegistrationState(RegistrationState.UNREGISTERED);
        }

        @Override
        public void connectionClosedOnError(Exception e)
        {
            sLogger.warn("Connection of " + mAccountID + " lost: " + e);
            // A connection lost on error is marked CONNECTION_FAILED. Nothing here starts a new
            // login.
            setRegistrationState(RegistrationState.CONNECTION_FAILED);
        }
    }

    /** Logs each packet received and sent, and the connection's end. */
    private static class PacketLogger implements PacketListener, PacketInterceptor, ConnectionListener
    {
        @Override
        public void processPacket(Packet packet)
        {
            sLogger.debug("RECV " + packet.toXML());
        }

        @Override
        public void interceptPacket(Packet packet)
        {
            sLogger.debug("SEND " + packet.toXML());
        }

        @Override
        public void connectionClosed()
        {
            sLogger.debug("Connection closed");
        }

        @Override
        public void connectionClosedOnError(Exception e)
        {
            sLogger.debug("Connection closed: " + e);
        }
    }
}
