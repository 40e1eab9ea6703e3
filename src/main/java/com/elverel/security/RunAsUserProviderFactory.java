package com.elverel.security;

import com.sun.jna.Platform;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

/**
 * Provides instance of IRunAsUserProvider which is realized in platform
 * specific way
 */
public class RunAsUserProviderFactory
{
    /**
     * Creates a new instance of IRunAsUserProvider The realization varies on
     * different platforms
     * 
     * @return instance of IRunAsUserProvider
     */
    public static IRunAsUserProvider newInstance(IConfigurationSettings config)
    {
        // Every platform other than Windows gets the Linux provider, and both providers read from
        // the same config object.
        return Platform.isWindows() ? new WindowsRunAsUserProvider(config) : 
                                                             new LinuxRunAsUserProvider(config);
    }
}
