/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/** Handles packets that pass its filter. */
public interface PacketListener
{
    /** Handles packet. */
    void processPacket(Packet packet);
}
