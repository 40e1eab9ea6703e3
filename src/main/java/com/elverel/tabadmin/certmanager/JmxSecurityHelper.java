/*
 * Reads JMX security settings from a string-keyed configuration map and supplies the names, paths,
 * validity and password that certificate generation for JMX uses. Three enable checks nest. The
 * feature flag must be true while public.enabled is not, then jmx.security.enabled, then
 * jmx.ssl.enabled. A missing key counts as false. The temporary generation directory fixes where
 * the PEM certificate, key and password file go, and each instance gets its own generated
 * password.
 */
package com.elverel.tabadmin.certmanager;

import com.vallalor.utils.PasswordGenerator;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class JmxSecurityHelper implements ISecurityHelper
{
	public static final String JMX_FEATURE_FLAG = "features.SecureJMX";

	public static final String JMX_SECURITY_ENABLED = "jmx.security.enabled";
	public static final String JMX_PASSWORD_FILE = "jmx.password.file";
	public static final String JMX_ACCESS_FILE = "jmx.access.file";
	public static final String JMX_USER_NAME = "jmx.user.name";
	public static final String JMX_USER_PASSWORD = "jmx.user.password";
	public static final String JMX_USER_ACCESS = "jmx.user.access";

	public static final String JMX_HASH_ALGORITHM = "SHA3-512";

	/**
	 * Subject in the slash form openssl takes, with a wildcard common name.
	 */
	public static final String CERT_SUBJECT_NAME = "/CN=*";
	public static final String KEYSTORE_TYPE = "jks";
	public static final String JMX_CERT_ALIAS = "jmx-ssl";

	public static final int JMX_VALIDITY_DAYS = 1825;//five years
	public static final String JMX_SSL_ENABLED = "jmx.ssl.enabled";
	public static final String JMX_SSL_KEYSTORE = "jmx.ssl.keystore.file";
	public static final String JMX_KEYSTORE_PASSWORD = "jmx.ssl.keystore.password";
	public static final String JMX_SSL_KEY_PASSPHRASE = "jmx.ssl.key.passphrase";
	public static final String JMX_CERT_BYTES = "jmx.ssl.cert.bytes";
	public static final String JMX_KEY_BYTES = "jmx.ssl.key.file_bytes";
	public static final String JMX_SSL_REQUIRE_CLIENT_AUTH = "jmx.ssl.require_client_auth";

	private Map<String, Object> m_config;
	private Path m_tempCertGenerationPath;
	private Path m_configurationPath;
	private String m_password;

	/**
	 * Leaves both paths null, so the three file-path getters throw NullPointerException and
	 * getConfigurationFilePath returns null. Use the three-argument constructor when generating
	 * certificates.
	 */
	public JmxSecurityHelper(Map<String, Object> config)
	{
		m_config = config;
		m_password = PasswordGenerator.generatePassword();
	}

	public JmxSecurityHelper(Map<String, Object> config, Path tempCertGenerationPath, Path configurationPath)
	{
		m_config = config;
		m_tempCertGenerationPath = tempCertGenerationPath;
		m_configurationPath = configurationPath;
		m_password = PasswordGenerator.generatePassword();
	}

	/**
	 * Calls toString on the map value, so a missing key throws NullPointerException here and in
	 * the four string getters below.
	 */
	public Path getJmxPasswordFilePath()
	{
		return Paths.get(m_config.get(JMX_PASSWORD_FILE).toString());
	}

	public Path getJmxAccessFilePath()
	{
		return Paths.get(m_config.get(JMX_ACCESS_FILE).toString());
	}

	public String getJmxUserName()
	{
		return m_config.get(JMX_USER_NAME).toString();
	}

	public String getJmxUserPassword()
	{
		return m_config.get(JMX_USER_PASSWORD).toString();
	}

	public String getJmxUserAccess()
	{
		return m_config.get(JMX_USER_ACCESS).toString();
	}

	public Path getKeyStorePath()
	{
		// Unlike the other getters this casts rather than calls toString, so a non-String value
		// throws ClassCastException, while a missing key reaches Paths.get as null.
		return Paths.get((String)m_config.get(JMX_SSL_KEYSTORE));
	}

	@Override
	public Path getCertificateFilePath()
	{
		return m_tempCertGenerationPath.resolve("jmxcert.pem");
	}

	@Override
	public Path getKeyFilePath()
	{
		return m_tempCertGenerationPath.resolve("jmxcert.key");
	}

	@Override
	public Path getPasswordFilePath()
	{
		return m_tempCertGenerationPath.resolve("password.txt");
	}

	@Override
	public String getSubjectName()
	{
		return CERT_SUBJECT_NAME;
	}

	@Override
	public int getValidDays()
	{
		return JMX_VALIDITY_DAYS;
	}

	@Override
	public Path getConfigurationFilePath()
	{
		return m_configurationPath;
	}

	@Override
	public String getPassword()
	{
		return m_password;
	}

	public boolean isSecureJMXFeatureEnabled()
	{
		// For example, features.SecureJMX=true with public.enabled=true gives false, so every
		// check built on this one is off.
		return getBooleanValue(JMX_FEATURE_FLAG) && !getBooleanValue("public.enabled");
	}

	public boolean isJMXSecurityEnabled()
	{
		return isSecureJMXFeatureEnabled() && getBooleanValue(JMX_SECURITY_ENABLED);
	}

	public boolean isJMXSSLEnabled()
	{
		return isJMXSecurityEnabled() && getBooleanValue(JMX_SSL_ENABLED);
	}

	/**
	 * Boolean.parseBoolean ignores case and accepts only "true": "TRUE" gives true, while "yes",
	 * "1" or an absent key give false.
	 */
	private boolean getBooleanValue(String configKey)
	{
		if (m_config.get(configKey) != null)
		{
			return Boolean.parseBoolean(m_config.get(configKey).toString());
		}

		return false;
	}
}
