package com.elverel.tabadmin.webapp.repository.settings;

import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositorySettingsType;

import java.util.Map;

/**
 * Turns admin-supplied external repository settings into configuration key/value pairs for one
 * repository flavor, after validating them against that flavor.
 */
public interface IRepositorySettingsConverter {

	/**
	 * Returns the flavor of remote repository.
	 */
	RepositoryFlavor getFlavor();

	/**
	 * Validates the supplied settings.
	 *
	 * @param repoSettings
	 */
	void validateSettings(ExternalRepositorySettingsType repoSettings);
	
	/**
	 * Returns a map of configuration settings given the supplied external repository
	 * settings.
	 *
	 */
	Map<String, Object> convertToConfigSettings(ExternalRepositorySettingsType repoSettings);


	/**
	 * Returns the ssl-specific configuration settings.
	 *
	 * @param repoSettings
	 * @return Map<String, Object> containing ssl configuration settings
	 */
	Map<String,Object> convertSSLConfigSettings(ExternalRepositorySettingsType repoSettings);
}
