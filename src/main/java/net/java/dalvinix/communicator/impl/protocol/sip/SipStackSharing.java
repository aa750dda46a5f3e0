package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;

/**
 * A jain-sip stack with one provider for each transport, each made when it is first asked for and
 * listening on the transport's default port. The providers hand their events to one listener.
 */
public class SipStackSharing
{
    private final SipListener mListener;
    private final Map<String, SipProvider> mProviders = new HashMap<String, SipProvider>();
    private SipStack mStack;

    /**
     * @param listener told of the requests, responses and timeouts of every provider
     */
    public SipStackSharing(SipListener listener)
    {
        mListener = listener;
    }

    /**
     * @param transport UDP, TCP or TLS
     * @return the provider that sends and receives over the transport
     * @throws SipException if the stack or the provider can't be made
     */
    public synchronized SipProvider getJainSipProvider(String transport) throws SipException
    {
        // Keys are case-sensitive, so "udp" and "UDP" would ask for two providers on one port.
        SipProvider provider = mProviders.get(transport);
        if (provider == null)
        {
            // One stack serves every transport and is made on the first call.
            if (mStack == null)
            {
                Properties properties = new Properties();
                // JAIN SIP requires a stack name. The identity hash gives each sharing object its
                // own.
                properties.setProperty("javax.sip.STACK_NAME", "sip-" + System.identityHashCode(this));
                SipFactory factory = SipFactory.getInstance();
                factory.setPathName("gov.nist");
                mStack = factory.createSipStack(properties);
            }
            try
            {
                // TLS listens on 5061, every other transport on 5060.
                int port = ListeningPoint.TLS.equalsIgnoreCase(transport) ?
                    ListeningPoint.PORT_5061 : ListeningPoint.PORT_5060;
                provider = mStack.createSipProvider(mStack.createListeningPoint("0.0.0.0", port, transport));
                // The listener is set before the provider is stored, so a failure leaves no
                // half-made provider.
                provider.addSipListener(mListener);
            }
            catch (InvalidArgumentException | TooManyListenersException e)
            {
                throw new SipException("Can't listen over " + transport, e);
            }
            // Stored only on success, so a failed transport is tried again on the next call.
            mProviders.put(transport, provider);
        }
        return provider;
    }
}
