package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.AccountID;

/**
 * Names a SIP account.
 */
public class SipAccountID extends AccountID
{
    /**
     * @param userID the user's ID, such as user@domain
     * @param accountProperties the account's properties
     * @param serviceName the domain of the service that holds the account
     */
    protected SipAccountID(String userID, Map<String, String> accountProperties, String serviceName)
    {
        // "SIP" is the protocol name that AccountID.toString() puts before the user.
        super(userID, accountProperties, "SIP", serviceName);
    }
}
