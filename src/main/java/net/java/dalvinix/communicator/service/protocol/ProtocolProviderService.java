package net.java.dalvinix.communicator.service.protocol;

/**
 * What each protocol's provider offers: the registration of its account with a server.
 */
public interface ProtocolProviderService
{
    /**
     * Finds the account's server and registers (logs in) with it.
     *
     * @param authority asked for the password when the server wants one
     * @throws OperationFailedException if no server can be tried at all
     */
    void register(SecurityAuthority authority) throws OperationFailedException;
}
