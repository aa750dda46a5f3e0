package net.java.dalvinix.communicator.impl.dns.jabber;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;
import org.jivesoftware.smack.ConnectionConfiguration;

/**
 * Matches a connection configuration whose host is the expected address.
 */
public class XMPPConnectionMatcher extends TypeSafeMatcher<ConnectionConfiguration>
{
    private final String mAddr;

    /**
     * @param addr the address the connection must be made to
     */
    public XMPPConnectionMatcher(String addr)
    {
        mAddr = addr;
    }

    @Override
    protected boolean matchesSafely(ConnectionConfiguration config)
    {
        return mAddr.equals(config.getHost());
    }

    @Override
    public void describeTo(Description description)
    {
        description.appendText("a configuration for host " + mAddr);
    }
}
