/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/** Selects packets. */
public interface PacketFilter
{
    /** Answers whether packet is selected. */
    boolean accept(Packet packet);
}
