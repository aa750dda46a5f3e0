package net.java.dalvinix.communicator.impl.dns;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.util.Logger;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Walks the addresses of a service's servers, looking each step up only when the one before it is
 * used up: the SRV names in the order given, each name's targets by priority, and each target's
 * AAAA and A records, in the order that java.net.preferIPv6Addresses sets. When none of the SRV
 * names has a target, the domain's own addresses on the default port come last.
 */
public class ServerAddressIterator
{
    private static final Logger sLogger = Logger.getLogger(ServerAddressIterator.class.getName());

    private final Iterator<Map.Entry<String, String>> mServices;
    private final String mDomain;
    private final int mDefaultPort;
    private final String mDefaultTransport;
    /**
     * Both start empty, so that the first next() call goes straight to the first SRV name.
     */
    private Iterator<SRVRecord> mTargets = Collections.<SRVRecord>emptyList().iterator();
    private Iterator<InetAddress> mAddresses = Collections.<InetAddress>emptyList().iterator();
    /**
     * Once any SRV name has given a target, the domain fallback is never used. This holds even
     * when none of the targets has an address.
     */
    private boolean mTargetFound;
    /**
     * Ensures the domain's own addresses are looked up at most once.
     */
    private boolean mDomainTried;
    private String mTransport;
    private int mPort;

    /**
     * @param services the SRV names to look up in turn, each with the transport it stands for
     * @param domain the domain whose own addresses are used when no SRV name has a target
     * @param defaultPort the port for the domain's own addresses
     * @param defaultTransport the transport for the domain's own addresses
     */
    public ServerAddressIterator(Map<String, String> services,
                                 String domain,
                                 int defaultPort,
                                 String defaultTransport)
    {
        // SRV names are tried in the map's iteration order, so more than one name needs an ordered
        // map.
        mServices = services.entrySet().iterator();
        mDomain = domain;
        mDefaultPort = defaultPort;
        mDefaultTransport = defaultTransport;
    }

    /**
     * Looks up as much as the next address needs.
     *
     * @return the next server address, or null when there are no more
     */
    public InetSocketAddress next()
    {
        // Each pass fills one level, from target to SRV name to domain, until an address is ready
        // or nothing is left.
        while (!mAddresses.hasNext())
        {
            if (mTargets.hasNext())
            {
                SRVRecord target = mTargets.next();
                mPort = target.getPort();
                // A target with no address leaves mAddresses empty, so the loop goes on to the
                // next target.
                mAddresses = lookupAddresses(target.getTarget().toString()).iterator();
            }
            else if (mServices.hasNext())
            {
                Map.Entry<String, String> service = mServices.next();
                // The transport is set when the SRV name is taken, so every address of its targets
                // reports it.
                mTransport = service.getValue();
                List<SRVRecord> targets = new ArrayList<SRVRecord>();
                for (Record record : lookup(service.getKey(), Type.SRV))
                {
                    targets.add((SRVRecord) record);
                }
                // Lowest priority first. The sort is stable, so targets of equal priority keep the
                // DNS order, and weight is not used.
                targets.sort(Comparator.comparingInt(SRVRecord::getPriority));
                // Ored in, so that one SRV name with targets is enough to turn off the fallback.
                mTargetFound |= !targets.isEmpty();
                mTargets = targets.iterator();
            }
            else if (!mTargetFound && !mDomainTried)
            {
                mDomainTried = true;
                mTransport = mDefaultTransport;
                mPort = mDefaultPort;
                mAddresses = lookupAddresses(mDomain).iterator();
            }
            else
            {
                // After this, every further call returns null too: all the iterators are used up
                // and the fallback is spent or barred.
                return null;
            }
        }

        // mPort is the current target's port, or mDefaultPort for the domain's own addresses.
        return new InetSocketAddress(mAddresses.next(), mPort);
    }

    /**
     * @return the transport of the address that next() returned last
     */
    public String getTransport()
    {
        return mTransport;
    }

    /**
     * Looks up a host's AAAA and A records, AAAA first when java.net.preferIPv6Addresses is true.
     *
     * @param host the host's name, which the addresses keep as it is given
     * @return the host's addresses
     */
    private static List<InetAddress> lookupAddresses(String host)
    {
        // Read on each lookup, so a change to the property applies from the next target on.
        boolean ipv6First = Boolean.getBoolean("java.net.preferIPv6Addresses");
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        // With the property unset or "false", the order is A then AAAA.
        for (int type : ipv6First ? new int[] {Type.AAAA, Type.A} : new int[] {Type.A, Type.AAAA})
        {
            for (Record record : lookup(host, type))
            {
                InetAddress address = record instanceof AAAARecord ?
                    ((AAAARecord) record).getAddress() : ((ARecord) record).getAddress();
                try
                {
                    // getByAddress() ties the name to the address without asking any name service,
                    // so getHostName() returns host unchanged.
                    addresses.add(InetAddress.getByAddress(host, address.getAddress()));
                }
                catch (UnknownHostException e)
                {
                    // Only thrown for an address of the wrong length, which a record can't hold.
                    sLogger.warn("Bad address for " + host + ": " + e);
                }
            }
        }
        return addresses;
    }

    /**
     * Looks up one type of record through dnsjava's Lookup, its default resolver and its cache.
     *
     * @param name the name, taken as absolute
     * @param type the record type
     * @return the records found, none when the lookup failed
     */
    public static List<Record> lookup(String name, int type)
    {
        try
        {
            // Made absolute at the root, so no search path is applied: "corp.example" is looked up
            // as "corp.example.".
            Lookup lookup = new Lookup(Name.fromString(name, Name.root), type);
            Record[] records = lookup.run();
            sLogger.info("Lookup " + name + " " + Type.string(type) + ": " + lookup.getErrorString());
            // run() gives null on any result but success: NXDOMAIN, no data, or a failed query.
            return records == null ? Collections.<Record>emptyList() : Arrays.asList(records);
        }
        catch (TextParseException e)
        {
            sLogger.warn("Bad DNS name " + name + ": " + e);
            return Collections.emptyList();
        }
    }
}
