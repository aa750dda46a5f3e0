/* Stand-in for a forked XMPP library API no registry serves: only the members used here. */
package org.jivesoftware.smack;

/** Where to connect, and the XMPP service name. */
public class ConnectionConfiguration
{
    private final String mHost;
    private final int mPort;
    private final String mServiceName;

    /** Makes a configuration. */
    public ConnectionConfiguration(String host, int port, String serviceName)
    {
        mHost = host;
        mPort = port;
        mServiceName = serviceName;
    }

    /** Answers the host. */
    public String getHost()
    {
        return mHost;
    }

    /** Answers the port. */
    public int getPort()
    {
        return mPort;
    }

    /** Answers the service (domain) name. */
    public String getServiceName()
    {
        return mServiceName;
    }
}
