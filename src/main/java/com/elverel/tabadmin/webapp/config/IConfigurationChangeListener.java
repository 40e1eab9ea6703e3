/*
 * Callback that receives the settings and identifier of a newly applied configuration version.
 */
package com.elverel.tabadmin.webapp.config;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

public interface IConfigurationChangeListener
{
    void onConfigurationChange(IConfigurationSettings config, String newVersion) throws Exception;
}
