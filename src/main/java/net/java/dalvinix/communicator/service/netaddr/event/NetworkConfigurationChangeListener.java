package net.java.dalvinix.communicator.service.netaddr.event;

/**
 * Told of changes to the network's configuration.
 */
public interface NetworkConfigurationChangeListener
{
}
