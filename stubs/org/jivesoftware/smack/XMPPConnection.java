/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smack;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Base64;

import org.jivesoftware.smack.packet.Presence;

/** An XMPP connection over a plain TCP socket. */
public class XMPPConnection extends Connection
{
    private static final Charset sUtf8 = Charset.forName("UTF-8");
    /** How long a reply may take, in ms, before the server counts as not answering. */
    private static final int REPLY_TIMEOUT = 10000;

    private Socket mSocket;
    private Reader mReader;
    private volatile boolean mAuthenticated;

    /** Makes a connection and tells the creation listeners. */
    public XMPPConnection(ConnectionConfiguration config)
    {
        super(config);
        for (ConnectionCreationListener listener : sCreationListeners)
        {
            listener.connectionCreated(this);
        }
    }

    /** Opens the socket and the stream. */
    public void connect() throws XMPPException
    {
        try
        {
            mSocket = new Socket(getHost(), mConfig.getPort());
            mSocket.setSoTimeout(REPLY_TIMEOUT);
            mReader = new InputStreamReader(mSocket.getInputStream(), sUtf8);
        }
        catch (IOException e)
        {
            close();
            throw new XMPPException("Connecting to " + getHost() + ":" + mConfig.getPort(), e);
        }
        openStream();
    }

    /** Logs in with SASL PLAIN and binds resource. */
    public void login(String username, String password, String resource) throws XMPPException
    {
        // Always sends PLAIN without reading the offered mechanisms, whereas Smack chooses among
        // those the server lists.
        byte[] plain = ("\0" + username + "\0" + password).getBytes(sUtf8);
        String reply = query("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
            + Base64.getEncoder().encodeToString(plain) + "</auth>", ">");
        if (!reply.contains("<success"))
        {
            throw new XMPPException("Authentication failed");
        }
        if (!reply.endsWith("/>"))
        {
            query(null, "</success>");
        }
        openStream();
        query("<iq type='set' id='bind_1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>"
            + resource + "</resource></bind></iq>", "</iq>");
        mAuthenticated = true;
    }

    /** Sends unavailablePresence, ends the stream, closes the socket. */
    public void disconnect(Presence unavailablePresence)
    {
        if (isConnected())
        {
            sendPacket(unavailablePresence);
            write("</stream:stream>");
        }
        close();
        mAuthenticated = false;
        for (ConnectionListener listener : mConnectionListeners)
        {
            listener.connectionClosed();
        }
    }

    /** Answers the configured host. */
    public String getHost()
    {
        return mConfig.getHost();
    }

    /** Answers the socket, null before connect. */
    public Socket getSocket()
    {
        return mSocket;
    }

    /** Answers whether the socket is open. */
    public boolean isConnected()
    {
        return mSocket != null && !mSocket.isClosed();
    }

    /** Answers whether login succeeded. */
    public boolean isAuthenticated()
    {
        return mAuthenticated;
    }

    /** Answers false: this stand-in never starts TLS. */
    public boolean isSecureConnection()
    {
        return false;
    }

    /** Writes xml, logging any failure. */
    protected void write(String xml)
    {
        try
        {
            query(xml, "");
        }
        catch (XMPPException e)
        {
            log("Write failed: " + e.getCause());
        }
    }

    /** Writes xml (unless null); answers the text read up to end; closes on failure. */
    public synchronized String query(String xml, String end) throws XMPPException
    {
        // Smack has no such method; this reads replies on the caller's thread rather than a reader
        // thread.
        StringBuilder text = new StringBuilder();
        try
        {
            if (!isConnected())
            {
                throw new IOException("Not connected");
            }
            if (xml != null)
            {
                log("SENT: " + xml);
                mSocket.getOutputStream().write(xml.getBytes(sUtf8));
            }
            while (text.indexOf(end, text.length() - end.length()) < 0)
            {
                int c = mReader.read();
                if (c < 0)
                {
                    throw new EOFException("Stream closed");
                }
                text.append((char) c);
            }
        }
        catch (IOException e)
        {
            close();
            throw new XMPPException("Talking to " + getHost(), e);
        }
        if (!end.isEmpty())
        {
            log("RECV: " + text);
        }
        return text.toString();
    }

    private void openStream() throws XMPPException
    {
        query("<?xml version='1.0'?><stream:stream to='" + mConfig.getServiceName()
            + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
            + " version='1.0'>", "</stream:features>");
    }

    private void close()
    {
        try
        {
            if (mSocket != null)
            {
                mSocket.close();
            }
        }
        catch (IOException e)
        {
            log("Closing: " + e);
        }
    }
}
