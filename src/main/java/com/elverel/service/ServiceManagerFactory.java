/*
 * Picks the service manager for a service from the manager type in its manifest, the platform and,
 * on Linux, settings read from YAML files in the config directory. The retry policy reaches only
 * the tabsvc-backed manager, whose creation opens its transport. The system path yields a Windows,
 * supervisord or Linux manager, and the NoOp type yields a manager whose operations do nothing.
 */
package com.elverel.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.sun.jna.Platform;
import com.elverel.security.LinuxRunAsUserProvider;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.io.IOException;

import net.jodah.failsafe.RetryPolicy;

public final class ServiceManagerFactory
{
    
    public static IServiceManager newInstance(ServiceEnvironment serviceEnvironment)
    {
        // The default policy backs off from 1 to 10 seconds over at most 20 retries while opening
        // the tabsvc transport.
        return newInstance(serviceEnvironment, TabServiceManager.newDefaultRetryOptions());
    }
    
    private static IServiceManager newInstance(ServiceEnvironment serviceEnvironment, RetryPolicy tabsvcRetryOptions)
    {

        Preconditions.checkNotNull(serviceEnvironment, "serviceEnvironment cannot be null");

        // Choosing the manager based on the data stored in the service environment
        IServiceManager.ServiceManagerType managerType = serviceEnvironment.getManifest().getServiceManager();
        
        IServiceManager manager = null;
        switch(managerType)
        {
            case System:
                manager = getSystemServiceManager(serviceEnvironment);
                break;
            case TabSvc:
                // On Windows a TabSvc manifest always gets the tabsvc manager. On Linux the
                // feature flag must be explicitly false to use tabsvc; true or unset falls back to
                // the system manager.
                if (Platform.isWindows()) {
                    manager = getTabServiceManager(serviceEnvironment, tabsvcRetryOptions);
                } else {
                    Boolean noTabsvcOnLinux = getNoTabsvcOnLinux(serviceEnvironment);
                    if (noTabsvcOnLinux == null || noTabsvcOnLinux) {
                        manager = getSystemServiceManager(serviceEnvironment);
                    } else {
                        manager = getTabServiceManager(serviceEnvironment, tabsvcRetryOptions);
                    }
                }
                break;
            case NoOp:
                manager = getNoOpServiceManager(serviceEnvironment, tabsvcRetryOptions);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported service manager type was defined in the service manifest: " + managerType.toString());
        }

        return manager;
    }

    private static Boolean getNoTabsvcOnLinux(ServiceEnvironment environment) {
        // Prefer workgroup.yml; if it can't be read, fall back to the yml named after the config
        IConfigurationSettings config;
        try {
            // readYmlFromConfigDir turns a read failure into a RuntimeException, which triggers
            // the fallback; a failure reading the second file propagates to the caller.
            config = readYmlFromConfigDir(environment, "workgroup.yml");
        } catch (RuntimeException e) {
            config = readYmlFromConfigDir(environment, environment.getConfigName() + ".yml");
        }
        return config.getBoolean("features.TsmNoTabsvcOnLinux", null);
    }
    
    private static IServiceManager getTabServiceManager(ServiceEnvironment serviceEnvironment, RetryPolicy retryOptions)
    {
        // Passing false requests the client-side transport name, which falls back to the older
        // data-directory pipe name when the standard pipe does not exist.
        return TabServiceManager.newInstance(serviceEnvironment.getServiceDir(), TabServiceManager.getTransportName(serviceEnvironment, false),retryOptions);
    }
    
    private static IServiceManager getSystemServiceManager(ServiceEnvironment serviceEnvironment)
    {
        if (Platform.isWindows())
        {
            return new WindowsServiceManager(serviceEnvironment);
        }

        IConfigurationSettings config = readYmlFromConfigDir(serviceEnvironment, serviceEnvironment.getConfigName() + ".yml");
        boolean noRestart = config.getBoolean("service.norestart");

        // Any value of SUPERVISOR_ENABLED, even an empty one, selects supervisord; norestart is
        // passed to both Linux managers.
        if (System.getenv("SUPERVISOR_ENABLED") != null) {
            return new SupervisordServiceManager(serviceEnvironment, noRestart);
        }
        // The Linux manager is told whether the unprivileged and privileged accounts from this
        // same config resolve to one user.
        boolean usingSingleAccount = new LinuxRunAsUserProvider(config).usingSingleAccount();
        return new LinuxServiceManager(serviceEnvironment, usingSingleAccount, noRestart);
    }

    private static IServiceManager getNoOpServiceManager(ServiceEnvironment serviceEnvironment, RetryPolicy retryOptions)
    {
        return new NoOpServiceManager();
    }

    private static IConfigurationSettings readYmlFromConfigDir(ServiceEnvironment env, String fileName) {
        IConfigurationSettings configSettings = ConfigurationSettingsImpl.newConfigurationSettings();
        try {
            // The no-op crypto provider is used for the read, and an IOException is rethrown
            // wrapped in a RuntimeException.
            configSettings.readFromFile(env.getConfigDir().resolve(fileName), CryptoProviderFactory.getNoOpCryptoProvider());
        } catch (IOException exc) {
            Throwables.throwIfUnchecked(exc);
            throw new RuntimeException(exc);
        }
        return configSettings;
    }
}
