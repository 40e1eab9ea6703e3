/*
 * Checks a proposed set of configuration values against the stored cluster configuration of a
 * version before they are accepted. Base bootstrap settings are built once in the constructor.
 * Each validation overlays the proposed values on the version's resolved configuration, ignoring
 * overrides, and runs the app configuration build against the base settings. It then asks the
 * store to check the format of a cluster configuration with the values added as shared values. A
 * failure in either check is reported as a RestException that names the proposed keys.
 */
package com.elverel.tabadmin.webapp.config;

import com.google.common.base.Throwables;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.ClusterConfigurationBuilder;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.builder.AppConfigurationBuilder;
import com.elverel.tabadmin.configuration.builder.BootstrapConfigurationBuilder;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.RestException;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigFormatValidationService {

	private final IConfigurationSettings m_baseSettings;
	private final IConfigurationStore m_configurationStore;
	private final ServiceEnvironment m_serviceEnvironment;

	@Autowired
	public ConfigFormatValidationService(IConfigurationStore configurationStore, ServiceEnvironment serviceEnvironment) {
		m_configurationStore = configurationStore;

		// Build base configuration to be used for doing config merge
		try {
			// If the bootstrap build throws, construction fails with an unchecked exception, so
			// the service cannot be created without base settings.
			m_baseSettings = new BootstrapConfigurationBuilder(TabServiceEnvironment.newEnvironment(serviceEnvironment)).build();
		} catch (Exception e) {
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
		}

		m_serviceEnvironment = serviceEnvironment;
	}

	public void validateSuggestedConfiguration(String version,
			Map<String, Object> configToValidate, Optional <IConfigurationCryptoProvider> cryptoProvider) throws Exception {
		IClusterConfiguration clusterConfig = m_configurationStore.readConfig(version);
		// Returns without checking anything when the version has no stored configuration or the
		// proposed map is null or empty.
		if (clusterConfig != null && configToValidate != null && !configToValidate.isEmpty()) {
			IConfigurationSettings defaultClusterConfig = clusterConfig.createResolvedConfigurationIgnoringOverrides();
			// Proposed values replace any existing entry with the same key in the resolved
			// settings used for the build check.
			configToValidate.forEach((k,v) -> defaultClusterConfig.put(k,v));
			AppConfigurationBuilder appConfigurationBuilder = new AppConfigurationBuilder(m_serviceEnvironment);
			ClusterConfigurationBuilder proposedClusterConfiguration = clusterConfig.toBuilder();
			// The same values go onto a builder of the stored configuration as shared values,
			// which is what the store's format check receives.
			configToValidate.entrySet().forEach(entry -> proposedClusterConfiguration.addSharedValueWithoutOverrides(entry.getKey(), entry.getValue()));
			try {
				appConfigurationBuilder.buildAndPruneConnections(m_baseSettings, defaultClusterConfig, false);
				m_configurationStore.validateConfigIsCorrectlyFormatted(version, proposedClusterConfiguration.build(), cryptoProvider);
			} catch (Exception exc) { 
				// The cause is kept and the keys are listed in bracket form, for example "[a.b,
				// c.d]".
				throw new RestException(RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR, "errors.configuration.summary", "errors.configuration.bad_key", exc, Arrays.toString(configToValidate.keySet().toArray()));
			}
		}
	}
}
