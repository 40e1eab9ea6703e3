package com.elverel.tabadmin.configuration;

/**
 * This interface provides a way to customize the serviceConfig properties before they
 * are used to create the service-specific properties file.
 */
public interface IServiceConfigCustomizer
{
    /**
     * The settings are changed in place; nothing is returned.
     */
    public void customize(IConfigurationSettings serviceConfig);
}
