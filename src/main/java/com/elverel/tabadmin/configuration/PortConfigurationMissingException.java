package com.elverel.tabadmin.configuration;

import java.util.List;

/**
 * Exception representing the situation where we tried to retrieve a port
 * configuration value, but none was set
 */
public class PortConfigurationMissingException extends RuntimeException
{
  public PortConfigurationMissingException(String configKey)
  {
    super("Missing port configuration value for key '" + configKey + "'");
  }

  /**
   * The alternate keys are rendered through the list's toString, so their order in the message
   * follows the list.
   */
  public PortConfigurationMissingException(String configKey, List<String> alternateKeys)
  {
    super("Missing port configuration value for key '" + configKey + "'. Alternate keys tried: " + alternateKeys);
  }
}
