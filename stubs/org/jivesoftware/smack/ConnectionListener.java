/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smack;

/** Told when a connection closes. */
public interface ConnectionListener
{
    /** Called after a normal disconnect. */
    void connectionClosed();

    /** Called when the connection fails with e. */
    void connectionClosedOnError(Exception e);
}
