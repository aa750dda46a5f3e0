package net.java.dalvinix.communicator.service.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Names an account of one protocol: its user, the service it is held at, and the properties it
 * was configured with.
 */
public abstract class AccountID
{
    /** The property naming the domain whose DNS records lead to the account's server. */
    public static final String SERVER_ADDRESS = "SERVER_ADDRESS";

    private final String mUserID;
    private final Map<String, String> mAccountProperties;
    private final String mProtocolName;
    private final String mServiceName;

    /**
     * Creates an account ID.
     *
     * @param userID the user's ID, such as user@domain
     * @param accountProperties the account's properties, copied
     * @param protocolName the protocol's name
     * @param serviceName the domain of the service that holds the account
     */
    protected AccountID(String userID,
                        Map<String, String> accountProperties,
                        String protocolName,
                        String serviceName)
    {
        mUserID = userID;
        // Copied, so later changes to the caller's map don't show here. A null map throws
        // NullPointerException.
        mAccountProperties = new HashMap<String, String>(accountProperties);
        mProtocolName = protocolName;
        mServiceName = serviceName;
    }

    /**
     * @return the domain of the service that holds the account
     */
    public String getService()
    {
        // This is the name given at construction. The SIP provider instead reads the
        // SERVER_ADDRESS property.
        return mServiceName;
    }

    /**
     * @param key the property's name
     * @return the property's value, or null if the account has none
     */
    public String getAccountPropertyString(String key)
    {
        // Null for a key the account wasn't given.
        return mAccountProperties.get(key);
    }

    /**
     * @return the protocol and the user, for the log
     */
    @Override
    public String toString()
    {
        // The service isn't included, so the same user at two services logs alike.
        return mProtocolName + ":" + mUserID;
    }
}
