package com.elverel.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import org.junit.jupiter.api.Test;

class RunAsUserProviderFactoryTest {
    /**
     * A configuration holding only the two account keys.
     */
    private static IConfigurationSettings config(String unprivileged, String privileged) {
        IConfigurationSettings config = ConfigurationSettingsImpl.newConfigurationSettings();
        config.put(LinuxRunAsUserProvider.UNPRIVILEGED_ACCOUNT_CONFIG_KEY, unprivileged);
        config.put(LinuxRunAsUserProvider.PRIVILEGED_ACCOUNT_CONFIG_KEY, privileged);
        return config;
    }

    @Test
    void linuxServicesRunAsTheConfiguredUnprivilegedAccount() {
        // The network service account is the unprivileged one, not the privileged "root".
        assertEquals("nobody", RunAsUserProviderFactory.newInstance(config("nobody", "root"))
                .getNetworkServiceAccountName());
    }

    @Test
    void oneAccountForBothRolesIsASingleAccountSetup() {
        // Using the same account name for both keys is what counts as a single account setup.
        assertTrue(new LinuxRunAsUserProvider(config("root", "root")).usingSingleAccount());
        assertFalse(new LinuxRunAsUserProvider(config("nobody", "root")).usingSingleAccount());
    }
}
