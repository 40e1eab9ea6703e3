package com.elverel.tabadmin.webapp.repository.settings.impl;

import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositorySettingsType;

/**
 * Settings converter for RDS repositories; the master username is not restricted.
 */
public class RDSRepositorySettingsConverter extends BasicRepositorySettingsConverter {

	/**
	 * Master username checks are turned off for this flavor.
	 */
	public RDSRepositorySettingsConverter(IConfiguration configuration) {
		super(configuration, RepositoryFlavor.RDS);
	}

	/**
	 * Accepts any master username, even one that matches a configured service username.
	 */
	@Override
	void validateMasterUsername(ExternalRepositorySettingsType repoSettings) {
		//No username restrictions for this flavor.
	}
}
