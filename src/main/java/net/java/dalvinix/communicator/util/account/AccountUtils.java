package net.java.dalvinix.communicator.util.account;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * Keeps the protocol providers of the loaded accounts.
 */
public class AccountUtils
{
    /**
     * Readers can go through the list while providers are added. Duplicates are kept.
     */
    private static final List<ProtocolProviderService> sProviders =
        new CopyOnWriteArrayList<ProtocolProviderService>();

    /**
     * Adds the provider of an account that has been loaded.
     *
     * @param provider the provider
     */
    public static void addProvider(ProtocolProviderService provider)
    {
        sProviders.add(provider);
    }

    /**
     * @return the providers of the accounts loaded so far
     */
    public static Collection<ProtocolProviderService> getRegisteredProviders()
    {
        // A read-only view, not a copy: providers added later show through it.
        return Collections.unmodifiableList(sProviders);
    }
}
