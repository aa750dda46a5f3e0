package net.java.dalvinix.communicator.service.protocol;

/**
 * Supplies the credentials that a login needs, such as by asking the user.
 */
public interface SecurityAuthority
{
    /**
     * @param accountID the account logging in
     * @return the account's password
     */
    char[] obtainPassword(AccountID accountID);
}
