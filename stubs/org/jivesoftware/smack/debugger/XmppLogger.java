/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smack.debugger;

/** Holds the logger type for raw XML traffic. */
public final class XmppLogger
{
    private XmppLogger()
    {
    }

    /** Receives the raw XML the library sends and reads. */
    public interface Logger
    {
        /** Logs message. */
        void log(String message);
    }
}
