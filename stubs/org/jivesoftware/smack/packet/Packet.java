/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smack.packet;

/** An XMPP stanza. */
public abstract class Packet
{
    /** Answers the stanza as XML. */
    public abstract String toXML();
}
