package net.java.dalvinix.communicator.impl.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * DNS fixture shared by the Jabber and SIP suites: resets dnsjava's process-wide state for each
 * test, and builds the DNS answers that the tests hand back from the mocked servers.
 */
public class DNSUtils
{
    /**
     * One hour in seconds. It is every record's TTL and every SOA timer.
     */
    private static final long TTL = 3600;

    /** Lookup's default resolver and search path before the test changed them. */
    private static Resolver sDefaultResolver;
    private static Name[] sDefaultSearchPath;

    /**
     * Empties dnsjava's default cache, which outlives each test, and keeps Lookup's defaults so
     * that closeMocks() can put them back.
     */
    public static void mockupCommonClasses()
    {
        // Kept before the test sets its own mocked resolver, so that closeMocks() can put the real
        // one back.
        sDefaultResolver = Lookup.getDefaultResolver();
        sDefaultSearchPath = Lookup.getDefaultSearchPath();
        // The cache outlives each test. Answers left in it by an earlier test would be served
        // without the mocked resolver being asked.
        Lookup.getDefaultCache(DClass.IN).clearCache();
    }

    /**
     * Puts back what mockupCommonClasses() and the test changed.
     */
    public static void closeMocks()
    {
        // Both defaults are process-wide, so a test that doesn't call this leaves its mocks to the
        // next one.
        Lookup.setDefaultResolver(sDefaultResolver);
        Lookup.setDefaultSearchPath(sDefaultSearchPath);
        // Emptied again so that this test's answers don't reach the next test.
        Lookup.getDefaultCache(DClass.IN).clearCache();
    }

    /**
     * Creates an answer to a question, with the given rcode. An error carries no records but for
     * NXDOMAIN's SOA in the authority section.
     */
    static Message createResponse(int rc, String name, int type) throws TextParseException
    {
        Name qname = Name.fromString(name);
        Message response = new Message();
        // QR marks the message as an answer. RD echoes the query's and RA says recursion is
        // offered.
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.RD);
        response.getHeader().setFlag(Flags.RA);
        response.getHeader().setRcode(rc);
        // The question carries the name, type and class but no data.
        response.addRecord(Record.newRecord(qname, type, DClass.IN), Section.QUESTION);
        if (rc == Rcode.NXDOMAIN)
        {
            // For NXDOMAIN the SOA names the zone, as a negative answer does. Other error rcodes
            // carry the question alone.
            response.addRecord(createSOA(zoneOf(qname)), Section.AUTHORITY);
        }
        return response;
    }

    /** The zone of a name: the name less its first label, or less two for a service name. */
    private static Name zoneOf(Name name)
    {
        // "_xmpp-client._tcp.corp.example." starts with "_", so two labels go and "corp.example."
        // is left. "dummy.corp.example." loses one label and gives the same zone.
        return new Name(name, name.getLabelString(0).startsWith("_") ? 2 : 1);
    }

    private static SOARecord createSOA(Name zone) throws TextParseException
    {
        // Primary ns.<zone>, mailbox hostmaster.<zone>, serial 1, and TTL for refresh, retry,
        // expire and minimum.
        return new SOARecord(zone, DClass.IN, TTL, Name.fromString("ns", zone),
                             Name.fromString("hostmaster", zone), 1, TTL, TTL, TTL, TTL);
    }

    /**
     * Creates a NAPTR answer: order 0, preference 0, flag S, service SIP+D2U.
     */
    public static Message createNaptrResponse(int rc, String domain, String replacement) throws TextParseException
    {
        Message response = createResponse(rc, domain, Type.NAPTR);
        // Only a NOERROR answer gets a record. Any other rcode leaves the message as
        // createResponse() built it.
        if (rc == Rcode.NOERROR)
        {
            response.addRecord(new NAPTRRecord(Name.fromString(domain), DClass.IN, TTL, 0, 0, "S",
                                               "SIP+D2U", "", Name.fromString(replacement)), Section.ANSWER);
        }
        return response;
    }

    /**
     * Creates an SRV answer: priority 0, weight 0, the target's A record in the additional section
     * and the zone's NS record in the authority section.
     */
    public static Message createSrvResponse(int rc, String host, int port, String target, String addr)
        throws TextParseException, UnknownHostException
    {
        Message response = createResponse(rc, host, Type.SRV);
        if (rc == Rcode.NOERROR)
        {
            Name name = Name.fromString(host);
            Name targetName = Name.fromString(target);
            response.addRecord(new SRVRecord(name, DClass.IN, TTL, 0, 0, port, targetName), Section.ANSWER);
            // The NS record sits in the authority section beside a non-empty answer.
            // NativeResolver.isFinal() already returns true at the answer, before it looks there.
            response.addRecord(new NSRecord(zoneOf(name), DClass.IN, TTL, Name.fromString("ns", zoneOf(name))),
                               Section.AUTHORITY);
            // The target's address comes in the additional section, apart from the answer.
            response.addRecord(new ARecord(targetName, DClass.IN, TTL, InetAddress.getByName(addr)),
                               Section.ADDITIONAL);
        }
        return response;
    }

    /**
     * Creates an AAAA answer with no address: the zone's SOA in the authority section.
     */
    public static Message createAAAAResponseSOA(String zone, String target) throws TextParseException
    {
        Message response = createResponse(Rcode.NOERROR, target, Type.AAAA);
        // The zone is given apart, not derived from the target. A NOERROR answer with no records
        // and the SOA in authority counts as final in NativeResolver.isFinal().
        response.addRecord(createSOA(Name.fromString(zone)), Section.AUTHORITY);
        return response;
    }

    /**
     * Creates an AAAA answer holding one address.
     */
    public static Message createAAAAResponse(String target, String ip) throws TextParseException, UnknownHostException
    {
        Message response = createResponse(Rcode.NOERROR, target, Type.AAAA);
        response.addRecord(new AAAARecord(Name.fromString(target), DClass.IN, TTL, InetAddress.getByName(ip)),
                           Section.ANSWER);
        return response;
    }

    /**
     * Creates an A answer holding one address.
     */
    public static Message createAResponse(String target, String ip) throws TextParseException, UnknownHostException
    {
        Message response = createResponse(Rcode.NOERROR, target, Type.A);
        response.addRecord(new ARecord(Name.fromString(target), DClass.IN, TTL, InetAddress.getByName(ip)),
                           Section.ANSWER);
        return response;
    }
}
