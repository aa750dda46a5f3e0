/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;

/** Message carbons support for a connection. */
public class CarbonManager
{
    private final Connection mConnection;

    /** Makes a manager for connection. */
    public CarbonManager(Connection connection)
    {
        mConnection = connection;
    }

    /** Asks the server by service discovery whether it supports carbons. */
    public boolean isSupportedByServer() throws XMPPException
    {
        String to = mConnection.getConfiguration().getServiceName();
        String reply = mConnection.query("<iq type='get' id='carbons_1' to='" + to
            + "'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>", "</iq>");
        // Matches the namespace anywhere in the raw reply, whereas Smack parses the listed disco
        // features.
        return reply.contains("urn:xmpp:carbons:2");
    }
}
