package com.elverel.tabadmin.webapp.repository.settings.impl;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.service.repository.user.ExternalRepositoryUser;
import com.elverel.service.repository.user.IRepositoryUser;
import com.elverel.service.repository.user.RelationshipRepositoryUser;
import com.elverel.service.repository.user.StandardRepositoryUser;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.repository.settings.IRepositorySettingsConverter;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositorySettingsType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of IRepositorySettingsConverter that can be used to support all SQL flavors.
 */
public class BasicRepositorySettingsConverter implements IRepositorySettingsConverter
{
	/**
	 * Fixed at construction; validateSettings rejects any settings whose flavor string names a
	 * different flavor.
	 */
	private final RepositoryFlavor m_repositoryFlavor;
	private final IConfiguration m_configuration;

	public BasicRepositorySettingsConverter(IConfiguration configuration, RepositoryFlavor flavor) {
		m_configuration = configuration;
		m_repositoryFlavor = flavor;
	}

	protected String getProperty(String propName) {
		return m_configuration.getProperty(propName);
	}

	@Override
	public RepositoryFlavor getFlavor() {
		return m_repositoryFlavor;
	}

	@Override
	public void validateSettings(ExternalRepositorySettingsType repoSettings) {
		//Confirm that a flavor exists in settings and matches the current converter.
		if (StringUtils.isBlank(repoSettings.getFlavor())) {
			throw new BadParameterException("errors.validation.detail.required_field", new Object[] { "flavor" });
		}

		RepositoryFlavor flavor;

		try {
			flavor = RepositoryFlavor.fromString(repoSettings.getFlavor());
		} catch (Exception e) {
			throw new BadParameterException("errors.validation.detail.value_invalid", new Object[] { "flavor", repoSettings.getFlavor() });
		}

		// Parse failures and a valid but different flavor both report value_invalid with the raw
		// flavor string.
		if (!getFlavor().equals(flavor)) {
			throw new BadParameterException("errors.validation.detail.value_invalid", new Object[] { "flavor", repoSettings.getFlavor() });
		}

		if (StringUtils.isBlank(repoSettings.getMasterUsername())) {
			throw new BadParameterException("errors.validation.detail.required_field", new Object[] { "masterusername" });
		}

		if (StringUtils.isBlank(repoSettings.getMasterPassword())) {
			throw new BadParameterException("errors.validation.detail.required_field", new Object[] { "masterpassword" });
		}

		if (StringUtils.isBlank(repoSettings.getHost())) {
			throw new BadParameterException("errors.validation.detail.required_field", new Object[] { "host" });
		}

		// Port must fit the TCP range 1..65535; 0 and negatives are rejected.
		if (repoSettings.getPort() < ServicePortsService.MIN_PORT || repoSettings.getPort() > ServicePortsService.MAX_PORT) {
			throw new BadParameterException("errors.validation.detail.value_invalid", new Object[] { "port", repoSettings.getPort() });
		}

		//If SSL is required, require a certificate to set up an SSL connection.
		if (repoSettings.isRequireSsl() && StringUtils.isBlank(repoSettings.getSslCertificates())) {
			throw new BadParameterException("errors.validation.detail.required_field", new Object[] { "sslcertificates" });
		}

		// Runs last, so field-level errors are reported before any reserved-username conflict.
		validateMasterUsername(repoSettings);
	}

	/**
	 * Package-private so a flavor can relax the reserved-name rule by overriding it.
	 */
	void validateMasterUsername(ExternalRepositorySettingsType repoSettings) {
		List<String> reservedUsernames = getReservedUsernames();
		if (reservedUsernames.contains(repoSettings.getMasterUsername())) {

			String commaSeparatedUsernames = String.join(", ", reservedUsernames);
			// The message key ends with the flavor value, so each flavor needs its own message
			// entry.
			String errorMsg = "errors.initialization_request.external.services.config.repository.masteruser.invalidusername."
					+ getFlavor().getValue();
			throw new BadParameterException(errorMsg, new Object[] { commaSeparatedUsernames });
		}
	}

	@VisibleForTesting
	List<String> getReservedUsernames() {
		// A set drops a user that appears in both enums, so its username is looked up once.
		Set<IRepositoryUser> userSet = new HashSet<>();

		for (IRepositoryUser user : StandardRepositoryUser.values()) {
			userSet.add(user);
		}

		for (RelationshipRepositoryUser user : RelationshipRepositoryUser.values()) {
			userSet.add(user);
		}

		// Users whose username key is unset in configuration are skipped; duplicate usernames from
		// distinct users can still appear.
		return userSet.stream()
				.map(u -> getProperty(u.getUsernameKey()))
				.filter(s -> s != null)
				.collect(Collectors.toList());
	}

	@Override
	public Map<String, Object> convertToConfigSettings(ExternalRepositorySettingsType repoSettings) {
		// Validates first, so every key written below comes from settings that passed all checks.
		validateSettings(repoSettings);

		//In this case, we are guaranteed to be using a known flavor. So at this point,
		//we will convert these properties into configuration properties.
		Map<String, Object> configSettings = new HashMap<>();

		//Turn on external repository.
		configSettings.put("external.service.pgsql.enabled", true);

		//Put in the flavor.
		configSettings.put("external.service.pgsql.flavor", m_repositoryFlavor.getValue());

		//Set the master username and password.
		configSettings.put(ExternalRepositoryUser.SUPERUSER.getUsernameKey(), repoSettings.getMasterUsername());
		// Also applied to any standard user whose configured username equals the master username,
		// so both entries get the same password.
		configSettings.put(ExternalRepositoryUser.SUPERUSER.getPasswordKey(), repoSettings.getMasterPassword());

		//If one of the other repository users has the master username, then we need to give them the same password.
		for (StandardRepositoryUser user : StandardRepositoryUser.values()) {
			if (Objects.equals(getProperty(user.getUsernameKey()), repoSettings.getMasterUsername())) {
				configSettings.put(user.getPasswordKey(), repoSettings.getMasterPassword());
			}
		}

		//Put in the host /port.
		configSettings.put("pgsql.host", repoSettings.getHost());
		// Host and port are written unchanged; the port is already known to be within 1..65535.
		configSettings.put("pgsql.port", repoSettings.getPort());

		//Clear out the writer and reader parameters.
		configSettings.put("pgsql0.host", null);
		// Null values are put rather than left out, so applying the map clears these keys instead
		// of leaving old values.
		configSettings.put("pgsql0.port", null);
		configSettings.put("pgsql1.host", null);
		configSettings.put("pgsql1.port", null);

		//Add the SSL settings.
		configSettings.putAll(convertSSLConfigSettings(repoSettings));

		return configSettings;
	}

	@Override
	public Map<String, Object> convertSSLConfigSettings(ExternalRepositorySettingsType repoSettings) {
		//Then parse the SSL settings.
		Map<String, Object> configSettings = new HashMap<>();

		// Enabled and required always take the same value; SSL is either fully on or off.
		configSettings.put("pgsql.ssl.enabled", repoSettings.isRequireSsl());
		configSettings.put("pgsql.ssl.required", repoSettings.isRequireSsl());

		//If SSL is required and the certificate is sent in the correct format, then add that.
		if (repoSettings.isRequireSsl() && repoSettings.getSslCertificates() != null) {
			configSettings.put("pgsql.ssl.cert.bytes", repoSettings.getSslCertificates());
			// The cert is stored only when SSL is required; otherwise both keys are set to null so
			// any earlier cert and mode are cleared.
			configSettings.put("pgsql.ssl.sslmode", m_repositoryFlavor.getSslMode());
		} else {
			//Otherwise put null.
			configSettings.put("pgsql.ssl.cert.bytes", null);
			configSettings.put("pgsql.ssl.sslmode", null);
		}

		return configSettings;
	}

}
