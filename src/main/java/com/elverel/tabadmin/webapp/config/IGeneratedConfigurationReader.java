/*
 * Turns a stored configuration version identifier into generated configuration settings.
 */
package com.elverel.tabadmin.webapp.config;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

public interface IGeneratedConfigurationReader
{
    IConfigurationSettings readGeneratedConfig(String version) throws Exception;
}
