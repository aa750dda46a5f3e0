/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smack;

/** Told about each new connection. */
public interface ConnectionCreationListener
{
    /** Called at the end of the connection constructor. */
    void connectionCreated(Connection connection);
}
