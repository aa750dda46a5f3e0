package net.java.dalvinix.communicator.service.resources;

/**
 * Gives the program's resources: strings, images and settings shipped with it.
 */
public interface ResourceManagementService
{
}
