/*
 * Converts a gateway settings view model to and from four flat configuration keys: the firewall
 * opening flag, the port and the trusted IP and trusted host lists. fromKeys builds a full model,
 * fromKeysPartialForDiff sets the flag and port only when their keys are present, and toKeys
 * writes the model back through ServiceUtils.setIfPresent. The key set from backingConfigKeys
 * lists the same four keys, validation does nothing, and the entity is reported as writable.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.viewmodels.GatewaySettingsType;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GatewaySettingsService implements IConfigEntityFunctions<GatewaySettingsType> {

    public static final String INSTALL_FIREWALL_GATEWAYHOLE = "install.firewall.gatewayhole";
    public static final String GATEWAY_TRUSTED = "gateway.trusted";
    public static final String GATEWAY_TRUSTED_HOSTS = "gateway.trusted_hosts";
    private static Logger s_logger = LoggerFactory.getLogger(GatewaySettingsService.class);

    /**
     * The four keys this entity owns; returned as-is by backingConfigKeys, and being immutable it
     * cannot be altered by callers.
     */
    private final ImmutableSet<String> m_configKeys = ImmutableSet.of(
            INSTALL_FIREWALL_GATEWAYHOLE,
            "gateway.port",
            GATEWAY_TRUSTED,
            GATEWAY_TRUSTED_HOSTS
    );

    public String name() {
        return "gatewaySettings";
    }

    @Override
    public GatewaySettingsType fromKeys(final IConfigurationSettings settings) {
        if (settings == null) return null;
        final GatewaySettingsType rval = new GatewaySettingsType();

        // Read even when the key is absent, unlike in the partial variant below.
        rval.setFirewallOpeningEnabled(settings.getBoolean(INSTALL_FIREWALL_GATEWAYHOLE));

        // Port is set only when a value exists, so a missing key leaves the model's default port.
        if (settings.get("gateway.port") != null) {
            rval.setPort(settings.getInteger("gateway.port"));
        }

        final String[] trusted = StringUtils.split(settings.getString(GATEWAY_TRUSTED), ", ");
        if (null != trusted) {
            for (final String t : trusted) {
                rval.getTrustedIPs().add(t);
            }
        }

        final String[] trustedHosts = StringUtils.split(settings.getString(GATEWAY_TRUSTED_HOSTS), ", ");
        if (null != trustedHosts) {
            for (final String t : trustedHosts) {
                rval.getTrustedHosts().add(t);
            }
        }
        return rval;
    }

    @Override
    public GatewaySettingsType fromKeysPartialForDiff(final IConfigurationSettings settings) {
        if (settings == null) return null;
        final GatewaySettingsType rval = new GatewaySettingsType();
        // Absent keys leave fields unset, so a diff can tell which settings were actually
        // supplied.
        if (settings.containsKey(INSTALL_FIREWALL_GATEWAYHOLE))
            rval.setFirewallOpeningEnabled(settings.getBoolean(INSTALL_FIREWALL_GATEWAYHOLE));
        if (settings.containsKey("gateway.port")) {
            rval.setPort(settings.getInteger("gateway.port"));
        }

        // The lists are parsed whether or not their keys are present; when getString yields null,
        // split returns null and no entries are added.
        final String[] trusted = StringUtils.split(settings.getString(GATEWAY_TRUSTED), ", ");
        if (null != trusted) {
            for (final String t : trusted) {
                rval.getTrustedIPs().add(t);
            }
        }

        final String[] trustedHosts = StringUtils.split(settings.getString(GATEWAY_TRUSTED_HOSTS), ", ");
        if (null != trustedHosts) {
            for (final String t : trustedHosts) {
                rval.getTrustedHosts().add(t);
            }
        }

        return rval;
    }

    @Override
    public IConfigurationSettings toKeys(final GatewaySettingsType entityData) throws Exception {
        final IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();
        ServiceUtils.setIfPresent(userSettings, INSTALL_FIREWALL_GATEWAYHOLE, entityData.isFirewallOpeningEnabled());
        ServiceUtils.setIfPresent(userSettings, "gateway.port", entityData.getPort());
        // The trusted lists are passed as the model's collections, not as the comma-separated
        // strings that fromKeys parses.
        ServiceUtils.setIfPresent(userSettings, GATEWAY_TRUSTED, entityData.getTrustedIPs());
        ServiceUtils.setIfPresent(userSettings, GATEWAY_TRUSTED_HOSTS, entityData.getTrustedHosts());
        return userSettings;
    }

    @Override
    public void validate(final GatewaySettingsType entityData, final IConfigurationSettings settingsForValidation) {
        // nothing to compare
    }

    @Override
    public Set<String> backingConfigKeys() {
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

}
