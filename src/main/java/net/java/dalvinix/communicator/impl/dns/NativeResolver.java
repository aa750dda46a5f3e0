package net.java.dalvinix.communicator.impl.dns;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.Type;

/**
 * The resolver that the program's lookups go through. It sends each query to the system's DNS
 * servers, and sends it once more when the first answer can't be relied on: a network error, an
 * error rcode, or an empty answer that is only a referral. It answers nothing until an account
 * has been loaded.
 */
public class NativeResolver implements Resolver
{
    private static final Logger sLogger = Logger.getLogger(NativeResolver.class.getName());

    /** Sends the queries to the configured servers, in turn. */
    private final ExtendedResolver mResolver;

    /** Whether an account has been loaded, so that queries may be sent. */
    private volatile boolean mRequestsAllowed;

    /**
     * Creates a resolver over the servers of the system's DNS configuration; with none configured,
     * dnsjava's ExtendedResolver asks the local host.
     *
     * @throws IllegalStateException if a configured server's name can't be resolved
     */
    public NativeResolver()
    {
        String[] servers = ResolverConfig.getCurrentConfig().servers();
        // servers() may be null when no server is configured. It is only logged here.
        sLogger.info("DNS servers: " + (servers == null ? "none configured" : Arrays.toString(servers)));
        try
        {
            // The no-argument ExtendedResolver takes its servers from the same ResolverConfig that
            // was just logged.
            mResolver = new ExtendedResolver();
        }
        catch (UnknownHostException e)
        {
            throw new IllegalStateException("A DNS server's name can't be resolved", e);
        }
    }

    /**
     * Tells the resolver that an account has been loaded: from now on it sends queries.
     */
    public void accountLoaded()
    {
        // The flag is volatile because send() reads it on the threads that make queries, which may
        // not be the one calling this.
        mRequestsAllowed = true;
        sLogger.info("Account loaded, DNS requests allowed for " +
                     AccountUtils.getRegisteredProviders().size() + " providers");
    }

    /**
     * Sends a query, and sends it a second time when the first answer can't be relied on. The
     * second answer is returned as it is.
     *
     * @param query the query
     * @return the answer
     * @throws IOException if no account has been loaded yet, or the second try fails too
     */
    @Override
    public Message send(Message query) throws IOException
    {
        // This check belongs to send() alone.
        if (!mRequestsAllowed)
        {
            throw new IOException("No account loaded yet: DNS query refused");
        }

        try
        {
            // A network error here is caught below, so the first try never fails the call by
            // itself.
            Message response = mResolver.send(query);
            if (isFinal(response))
            {
                return response;
            }
            sLogger.info("Retrying " + query.getQuestion() + " after answer " +
                         Rcode.string(response.getHeader().getRcode()));
        }
        catch (IOException e)
        {
            // The exception is only logged. The second try's result or exception is what the
            // caller gets.
            sLogger.info("Retrying " + query.getQuestion() + " after " + e);
        }

        // Not checked with isFinal(): an error rcode or a referral from the second try goes back
        // to the caller as it is.
        return mResolver.send(query);
    }

    /**
     * An answer is final when it has no error and either holds records, or holds none and names
     * no other servers to ask (its authority section is empty or holds the zone's SOA).
     *
     * @param response the answer
     * @return whether the answer can be relied on
     */
    private static boolean isFinal(Message response)
    {
        // Any rcode but NOERROR, NXDOMAIN included, makes the query go out twice.
        if (response.getHeader().getRcode() != Rcode.NOERROR)
        {
            return false;
        }

        if (response.getSectionArray(Section.ANSWER).length > 0)
        {
            return true;
        }

        // With no answer records, an SOA anywhere in authority marks a "no such data" answer,
        // which is final.
        Record[] authority = response.getSectionArray(Section.AUTHORITY);
        for (Record record : authority)
        {
            if (record.getType() == Type.SOA)
            {
                return true;
            }
        }

        // An authority section with records but no SOA, such as NS records alone, is a referral
        // and gets a retry.
        return authority.length == 0;
    }

    /** {@inheritDoc} */
    @Override
    public Object sendAsync(Message query, ResolverListener listener)
    {
        // This goes straight to mResolver, without send()'s retry.
        return mResolver.sendAsync(query, listener);
    }

    /** {@inheritDoc} */
    @Override
    public void setPort(int port)
    {
        mResolver.setPort(port);
    }

    /** {@inheritDoc} */
    @Override
    public void setTCP(boolean flag)
    {
        mResolver.setTCP(flag);
    }

    /** {@inheritDoc} */
    @Override
    public void setIgnoreTruncation(boolean flag)
    {
        mResolver.setIgnoreTruncation(flag);
    }

    /** {@inheritDoc} */
    @Override
    public void setEDNS(int level)
    {
        mResolver.setEDNS(level);
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("rawtypes")
    public void setEDNS(int level, int payloadSize, int flags, List options)
    {
        mResolver.setEDNS(level, payloadSize, flags, options);
    }

    /** {@inheritDoc} */
    @Override
    public void setTSIGKey(TSIG key)
    {
        mResolver.setTSIGKey(key);
    }

    /** {@inheritDoc} */
    @Override
    public void setTimeout(int secs, int msecs)
    {
        mResolver.setTimeout(secs, msecs);
    }

    /** {@inheritDoc} */
    @Override
    public void setTimeout(int secs)
    {
        mResolver.setTimeout(secs);
    }
}
