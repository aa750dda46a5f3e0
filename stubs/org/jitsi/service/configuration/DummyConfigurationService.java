/*
 * Stand-in for the org.jitsi library's configuration service that holds no settings.
 */
package org.jitsi.service.configuration;

/**
 * A configuration service that holds no settings.
 */
public class DummyConfigurationService implements ConfigurationService
{
}
