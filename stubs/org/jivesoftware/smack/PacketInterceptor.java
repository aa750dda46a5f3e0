/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/** Sees outgoing packets before they are written. */
public interface PacketInterceptor
{
    /** Inspects or changes packet before it is sent. */
    void interceptPacket(Packet packet);
}
