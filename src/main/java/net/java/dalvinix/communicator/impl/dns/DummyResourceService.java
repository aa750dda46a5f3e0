package net.java.dalvinix.communicator.impl.dns;

import net.java.dalvinix.communicator.service.resources.ResourceManagementService;

/**
 * The resource service that the SIP fixture hands out: the code under test asks it for nothing.
 */
public class DummyResourceService implements ResourceManagementService
{
}
