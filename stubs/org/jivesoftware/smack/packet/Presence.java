/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smack.packet;

/** A presence stanza. */
public class Presence extends Packet
{
    /** Presence types. */
    public enum Type
    {
        available, unavailable
    }

    private final Type mType;

    /** Makes a presence of the given type. */
    public Presence(Type type)
    {
        mType = type;
    }

    /** Answers the stanza as XML. */
    @Override
    public String toXML()
    {
        // Smack also writes id, status, priority and mode; this stub writes only the type.
        return mType == Type.unavailable ? "<presence type='unavailable'/>" : "<presence/>";
    }
}
