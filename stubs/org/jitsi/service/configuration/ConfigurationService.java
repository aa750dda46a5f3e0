/*
 * Stand-in for the org.jitsi configuration API, which this project takes from a library that no
 * registry serves: the type only, as no production code here reads a setting.
 */
package org.jitsi.service.configuration;

/**
 * The program's settings.
 */
public interface ConfigurationService
{
}
