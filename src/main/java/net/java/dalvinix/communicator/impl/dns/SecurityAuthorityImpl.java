package net.java.dalvinix.communicator.impl.dns;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;

/**
 * A security authority that answers a fixed password, so that the tests' logins ask nobody.
 */
public class SecurityAuthorityImpl implements SecurityAuthority
{
    private final char[] mPassword;

    /**
     * @param password the password to answer
     */
    public SecurityAuthorityImpl(char[] password)
    {
        // A copy, so that the caller wiping its array later doesn't change what is answered.
        mPassword = password.clone();
    }

    @Override
    public char[] obtainPassword(AccountID accountID)
    {
        // A fresh copy on each call, so that a caller clearing the returned array after use leaves
        // mPassword as it is.
        return mPassword.clone();
    }
}
