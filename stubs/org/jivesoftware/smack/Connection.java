/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smack;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.debugger.XmppLogger;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/** An XMPP connection. */
public abstract class Connection
{
    /** Listeners told about each new connection. */
    protected static final Set<ConnectionCreationListener> sCreationListeners =
        new CopyOnWriteArraySet<>();
    private static volatile XmppLogger.Logger sLogger;

    /** The configuration. */
    protected final ConnectionConfiguration mConfig;
    /** Listeners told when the connection closes. */
    protected final List<ConnectionListener> mConnectionListeners = new CopyOnWriteArrayList<>();
    // Incoming stanzas are not parsed here, so received-packet listeners are only stored.
    private final List<PacketListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<PacketListener> mInterceptors = new CopyOnWriteArrayList<>();
    private final List<PacketListener> mSendingListeners = new CopyOnWriteArrayList<>();

    /** Makes a connection for config. */
    protected Connection(ConnectionConfiguration config)
    {
        mConfig = config;
    }

    /** Sets the logger for raw XML traffic. */
    public static void initXmppLogger(XmppLogger.Logger logger)
    {
        sLogger = logger;
    }

    /** Logs message to the XML logger, if set. */
    protected static void log(String message)
    {
        XmppLogger.Logger logger = sLogger;
        if (logger != null)
        {
            logger.log(message);
        }
    }

    /** Adds a creation listener. */
    public static void addConnectionCreationListener(ConnectionCreationListener listener)
    {
        sCreationListeners.add(listener);
    }

    /** Answers the configuration. */
    public ConnectionConfiguration getConfiguration()
    {
        return mConfig;
    }

    /** Adds a received-packet listener; a null filter accepts all. */
    public void addPacketListener(PacketListener listener, PacketFilter filter)
    {
        mListeners.add(filtered(listener, filter));
    }

    /** Adds a sent-packet interceptor; a null filter accepts all. */
    public void addPacketInterceptor(PacketInterceptor interceptor, PacketFilter filter)
    {
        mInterceptors.add(filtered(interceptor::interceptPacket, filter));
    }

    /** Adds a sent-packet listener; a null filter accepts all. */
    public void addPacketSendingListener(PacketListener listener, PacketFilter filter)
    {
        mSendingListeners.add(filtered(listener, filter));
    }

    /** Adds a connection listener. */
    public void addConnectionListener(ConnectionListener listener)
    {
        mConnectionListeners.add(listener);
    }

    /** Removes a connection listener. */
    public void removeConnectionListener(ConnectionListener listener)
    {
        mConnectionListeners.remove(listener);
    }

    /** Intercepts, writes, then reports packet. */
    public void sendPacket(Packet packet)
    {
        for (PacketListener interceptor : mInterceptors)
        {
            interceptor.processPacket(packet);
        }
        write(packet.toXML());
        for (PacketListener listener : mSendingListeners)
        {
            listener.processPacket(packet);
        }
    }

    private static PacketListener filtered(PacketListener listener, PacketFilter filter)
    {
        return packet ->
        {
            if (filter == null || filter.accept(packet))
            {
                listener.processPacket(packet);
            }
        };
    }

    /** Writes raw XML to the server. */
    protected abstract void write(String xml);

    /** Writes xml (unless null); answers the text read up to end. */
    public abstract String query(String xml, String end) throws XMPPException;

    /** Connects and opens the stream. */
    public abstract void connect() throws XMPPException;

    /** Logs in and binds resource. */
    public abstract void login(String username, String password, String resource)
        throws XMPPException;

    /** Sends unavailablePresence and closes the connection. */
    public abstract void disconnect(Presence unavailablePresence);

    /** Answers the host. */
    public abstract String getHost();

    /** Answers whether the connection is open. */
    public abstract boolean isConnected();

    /** Answers whether login succeeded. */
    public abstract boolean isAuthenticated();

    /** Answers whether the connection is encrypted. */
    public abstract boolean isSecureConnection();
}
