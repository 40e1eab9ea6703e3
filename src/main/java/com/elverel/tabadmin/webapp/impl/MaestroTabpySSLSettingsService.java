/*
 * Maps the TabPy connection settings between eight flat configuration keys and a
 * MaestroTabpySSLSettingsType model, and checks a submitted model against existing settings.
 * fromKeys fills every field, fromKeysPartialForDiff fills only fields whose keys are present, and
 * toKeys writes the fields back through ServiceUtils.setIfPresent. validate merges the toKeys
 * output into newCopy() of the given settings. It then throws
 * InternalSecurityConfigurationException on a cert that does not fit the connection type, a
 * non-positive timeout, or a username without a password or the reverse.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.config.IGeneratedConfigurationReader;
import com.elverel.tabadmin.webapp.exceptions.InternalSecurityConfigurationException;
import com.elverel.tabadmin.webapp.viewmodels.MaestroTabpySSLSettingsType;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MaestroTabpySSLSettingsService
      implements IConfigEntityFunctions<MaestroTabpySSLSettingsType>
{

   /**
    * Identifier returned by name(). It is separate from the configuration keys, which all share
    * the maestro.tabpy prefix.
    */
   public static final String ENTITY_ID = "maestroTabpySSLSettings";
   /**
    * Each key below is read by both from-methods, written by toKeys and listed in m_configKeys; a
    * new key needs all four to round-trip.
    */
   public static final String MAESTRO_TABPY_SSL_CERT_BYTES = "maestro.tabpy.cert";
   public static final String MAESTRO_TABPY_CONNECTION_TYPE = "maestro.tabpy.type";
   public static final String MAESTRO_TABPY_HOST = "maestro.tabpy.host";
   public static final String MAESTRO_TABPY_PORT = "maestro.tabpy.port";
   public static final String MAESTRO_TABPY_USERNAME = "maestro.tabpy.username";
   public static final String MAESTRO_TABPY_PASSWORD = "maestro.tabpy.password";
   public static final String MAESTRO_TABPY_CONNECT_TIMEOUT_MS = "maestro.tabpy.connect_timeout_ms";
   public static final String MAESTRO_TABPY_SCRIPTS_DISABLED = "maestro.tabpy.script.disabled";

   /**
    * The eight keys returned unchanged by backingConfigKeys, fixed at construction.
    */
   private final ImmutableSet<String> m_configKeys;
   private final IGeneratedConfigurationReader m_generatedConfigurationReader;

   /**
    * Accepted connection types; only MAESTRO_TABPY_SECURE triggers the certificate requirement in
    * validate.
    */
   private static final String MAESTRO_TABPY = "maestro-tabpy";
   private static final String MAESTRO_TABPY_SECURE = "maestro-tabpy-secure";
   private final ImmutableSet<String> m_maestroTabpyConnectionTypes;

   /**
    * Constructor injection point for Spring; both key sets are built here and are immutable
    * afterwards.
    */
   @Autowired
   public MaestroTabpySSLSettingsService(IGeneratedConfigurationReader generatedConfigurationReader)
   {
      m_generatedConfigurationReader = generatedConfigurationReader;

      m_configKeys = ImmutableSet.of(MAESTRO_TABPY_SSL_CERT_BYTES, MAESTRO_TABPY_CONNECTION_TYPE,
            MAESTRO_TABPY_HOST, MAESTRO_TABPY_PORT, MAESTRO_TABPY_USERNAME,
            MAESTRO_TABPY_PASSWORD, MAESTRO_TABPY_CONNECT_TIMEOUT_MS,
            MAESTRO_TABPY_SCRIPTS_DISABLED);

      m_maestroTabpyConnectionTypes = ImmutableSet.of(MAESTRO_TABPY, MAESTRO_TABPY_SECURE);
   }

   public String name() {
      return ENTITY_ID;
   }

   @Override
   public MaestroTabpySSLSettingsType fromKeys(IConfigurationSettings settings) {

      // Null settings give a null model, not an empty one.
      if (settings == null)
         return null;

      // All eight fields are assigned unconditionally, so absent keys arrive as whatever the typed
      // getters return for them.
      MaestroTabpySSLSettingsType rval = new MaestroTabpySSLSettingsType();
      rval.setCertBytes(settings.getString(MAESTRO_TABPY_SSL_CERT_BYTES));
      rval.setConnectionType(settings.getString(MAESTRO_TABPY_CONNECTION_TYPE));
      rval.setHost(settings.getString(MAESTRO_TABPY_HOST));
      rval.setPort(settings.getInteger(MAESTRO_TABPY_PORT));
      rval.setUsername(settings.getString(MAESTRO_TABPY_USERNAME));
      rval.setPassword(settings.getString(MAESTRO_TABPY_PASSWORD));
      rval.setConnectTimeoutMs(settings.getInteger(MAESTRO_TABPY_CONNECT_TIMEOUT_MS));
      rval.setScriptDisabled(settings.getBoolean(MAESTRO_TABPY_SCRIPTS_DISABLED));

      return rval;
   }

   @Override
   public MaestroTabpySSLSettingsType fromKeysPartialForDiff(IConfigurationSettings settings) {

      if (settings == null)
         return null;

      // Each field is copied only when containsKey is true. Fields for absent keys keep the new
      // model's starting value, while a present key with a null value is still copied.
      MaestroTabpySSLSettingsType rval = new MaestroTabpySSLSettingsType();
      if (settings.containsKey(MAESTRO_TABPY_SSL_CERT_BYTES))
         rval.setCertBytes(settings.getString(MAESTRO_TABPY_SSL_CERT_BYTES));
      if (settings.containsKey(MAESTRO_TABPY_CONNECTION_TYPE))
         rval.setConnectionType(settings.getString(MAESTRO_TABPY_CONNECTION_TYPE));
      if (settings.containsKey(MAESTRO_TABPY_HOST))
         rval.setHost(settings.getString(MAESTRO_TABPY_HOST));
      if (settings.containsKey(MAESTRO_TABPY_PORT))
         rval.setPort(settings.getInteger(MAESTRO_TABPY_PORT));
      if (settings.containsKey(MAESTRO_TABPY_USERNAME))
         rval.setUsername(settings.getString(MAESTRO_TABPY_USERNAME));
      if (settings.containsKey(MAESTRO_TABPY_PASSWORD))
         rval.setPassword(settings.getString(MAESTRO_TABPY_PASSWORD));
      if (settings.containsKey(MAESTRO_TABPY_CONNECT_TIMEOUT_MS))
         rval.setConnectTimeoutMs(settings.getInteger(MAESTRO_TABPY_CONNECT_TIMEOUT_MS));
      if (settings.containsKey(MAESTRO_TABPY_SCRIPTS_DISABLED))
         rval.setScriptDisabled(settings.getBoolean(MAESTRO_TABPY_SCRIPTS_DISABLED));

      return rval;
   }

   @Override
   public IConfigurationSettings toKeys(MaestroTabpySSLSettingsType entityData) throws Exception {

      // A fresh settings object holds only what entityData supplies, with each field handed to
      // ServiceUtils.setIfPresent under its key.
      IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

      ServiceUtils.setIfPresent(userSettings, MAESTRO_TABPY_SSL_CERT_BYTES, entityData.getCertBytes());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_TABPY_CONNECTION_TYPE, entityData.getMaestroTabpyConnectionType());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_TABPY_HOST, entityData.getHost());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_TABPY_PORT, entityData.getPort());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_TABPY_USERNAME, entityData.getUsername());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_TABPY_PASSWORD, entityData.getPassword());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_TABPY_CONNECT_TIMEOUT_MS, entityData.getConnectTimeoutMs());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_TABPY_SCRIPTS_DISABLED, entityData.isScriptDisabled());

      return userSettings;
   }

   @Override
   public void validate(MaestroTabpySSLSettingsType entityData,
                        IConfigurationSettings settingsForValidation) throws Exception {

      // mergeWith is applied to the copy, so the checks below see existing and submitted values
      // combined and settingsForValidation is not the merge target.
      IConfigurationSettings pendingSettings = settingsForValidation.newCopy();
      pendingSettings.mergeWith(this.toKeys(entityData));

      String connType = pendingSettings.getString(MAESTRO_TABPY_CONNECTION_TYPE);

      // If maestro tabpy is secure, then require that a cert is provided.
      if (isSecureConnectionType(pendingSettings.getString(MAESTRO_TABPY_CONNECTION_TYPE)) &&
            !hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_TABPY_SSL_CERT_BYTES)) {
         // Reached for type maestro-tabpy-secure with the cert missing or null. Because the checks
         // stop at the first throw, a secure type with no cert and a password but no username
         // reports only this error.
         throw new InternalSecurityConfigurationException(
               "security.errors.maestro.tabpy.ssl.no_cert_found");
      }
      // If maestro tabpy is not secure, then the user should not pass in a cert.
      else if(!isSecureConnectionType(pendingSettings.getString(MAESTRO_TABPY_CONNECTION_TYPE)) &&
            hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_TABPY_SSL_CERT_BYTES)) {
         // Any type other than maestro-tabpy-secure is non-secure, including maestro-tabpy, an
         // unrecognised string or no type, so a cert with no type set fails here.
         throw new InternalSecurityConfigurationException(
               "security.errors.maestro.tabpy.ssl.unsecure_connection_type");
      }
      // Ensure timeout is always a positive, nonzero integer.
      else if (hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_TABPY_CONNECT_TIMEOUT_MS)) {
         // The stored value is parsed from its string form: "2000" passes, "0" or "-1" throw
         // below, and text such as "abc" throws NumberFormatException from Integer.parseInt
         // instead.
         int timeout = Integer.parseInt(pendingSettings.getString(MAESTRO_TABPY_CONNECT_TIMEOUT_MS));
         if (timeout <= 0) {
            throw new InternalSecurityConfigurationException(
                  "security.errors.maestro.tabpy.ssl.connection_timeout_invalid");
         }
      }
      // Username and password must be given together.
      {
         // Exclusive-or check: neither credential, or both, passes, but exactly one throws. A key
         // holding null counts as missing.
         Boolean hasPasswordWithoutUsername =
               hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_TABPY_PASSWORD) &&
               !hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_TABPY_USERNAME);
         Boolean hasUsernameWithoutPassword =
               !hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_TABPY_PASSWORD) &&
               hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_TABPY_USERNAME);
         if (hasPasswordWithoutUsername || hasUsernameWithoutPassword) {
            throw new InternalSecurityConfigurationException(
                  "security.errors.maestro.tabpy.ssl.username_with_password");
         }
      }
   }

  @Override
  public Set<String> backingConfigKeys() {
     return m_configKeys;
  }

  @Override
  public boolean isReadOnly() {
     return false;
  }

  /**
   * Comparing from the constant returns false for a null type instead of throwing.
   */
  private boolean isSecureConnectionType(String connectionType) {
      return MAESTRO_TABPY_SECURE.equals(connectionType);
   }

   /**
    * True for anything outside the two values in m_maestroTabpyConnectionTypes.
    */
   private boolean isInvalidConnectionType(String connectionType) {
      return !m_maestroTabpyConnectionTypes.contains(connectionType);
   }

   /**
    * A key that exists but holds null is reported as absent, so validate treats cleared cert,
    * timeout and credential values as not given.
    */
   private boolean hasOptionalKeyWithNonNullValue(IConfigurationSettings pendingSettings, String key) {
      return pendingSettings.containsKey(key) &&
             pendingSettings.get(key) != null;
   }
}
