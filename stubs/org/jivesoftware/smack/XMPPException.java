/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smack;

/** An XMPP failure. */
public class XMPPException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** Makes one with no message. */
    public XMPPException()
    {
    }

    /** Makes one with message. */
    public XMPPException(String message)
    {
        super(message);
    }

    /** Makes one caused by cause. */
    public XMPPException(Throwable cause)
    {
        super(cause);
    }

    /** Makes one with message and cause. */
    public XMPPException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
