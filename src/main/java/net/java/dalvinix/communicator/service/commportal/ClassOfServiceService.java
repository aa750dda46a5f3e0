package net.java.dalvinix.communicator.service.commportal;

/**
 * The class of service that the user's subscription grants.
 */
public interface ClassOfServiceService
{
}
