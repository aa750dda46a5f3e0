package net.java.dalvinix.communicator.impl.version;

/**
 * The service that tells the program's version.
 */
public class VersionServiceImpl
{
}
