/*
 * Builds the Jabber tests' DNS answers by passing this fixture's fixed names, port 5222 and
 * addresses to DNSUtils; each call returns a newly made Message.
 */
package net.java.dalvinix.communicator.impl.dns.jabber;

import java.net.UnknownHostException;

import net.java.dalvinix.communicator.impl.dns.DNSUtils;

import org.xbill.DNS.Message;
import org.xbill.DNS.TextParseException;

/**
 * Fixture for the Jabber DNS tests: the DNS answers for the account's domain corp.example., whose
 * SRV record names dummy.corp.example. at 1.2.3.4.
 */
public class DNSJabberUtils
{
    static final String sSrvName = "_xmpp-client._tcp.corp.example.";
    static final String sDomain = "corp.example.";
    static final String sTarget = "dummy.corp.example.";

    /** Resets dnsjava's shared state for a test. */
    static void mockupClasses()
    {
        // Keeps Lookup's default resolver and search path for DNSUtils.closeMocks() to put back,
        // so each test should end with that call.
        DNSUtils.mockupCommonClasses();
    }

    static Message createSRVResponse() throws TextParseException, UnknownHostException
    {
        return createSRVResponse(0);
    }

    /**
     * A non-zero rc gives only the question; for NXDOMAIN the authority holds the SOA of
     * corp.example., since the leading underscore label makes zoneOf drop two labels.
     */
    static Message createSRVResponse(int rc) throws TextParseException, UnknownHostException
    {
        return DNSUtils.createSrvResponse(rc, sSrvName, 5222, sTarget, "1.2.3.4");
    }

    /**
     * An empty NOERROR answer whose authority holds the zone's SOA, which NativeResolver.isFinal
     * accepts as final.
     */
    static Message createAAAAResponseSOA() throws TextParseException
    {
        return DNSUtils.createAAAAResponseSOA(sDomain, sTarget);
    }

    static Message createAAAAResponse() throws TextParseException, UnknownHostException
    {
        return DNSUtils.createAAAAResponse(sDomain, "1:2:3:4:5:6:7:8");
    }

    static Message createAResponse() throws TextParseException, UnknownHostException
    {
        return createAResponse(sTarget);
    }

    static Message createAResponse(String name) throws TextParseException, UnknownHostException
    {
        return createAResponse(name, "1.2.3.4");
    }

    static Message createAResponse(String name, String ip) throws TextParseException, UnknownHostException
    {
        return DNSUtils.createAResponse(name, ip);
    }
}
