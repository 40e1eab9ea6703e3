/*
 * Maps the Rserve connection settings between eight flat configuration keys and a
 * MaestroRserveSSLSettingsType model, and checks a submitted model against existing settings.
 * fromKeys reads every key into a fresh model, fromKeysPartialForDiff copies only the keys that
 * are present, and toKeys goes the other way through ServiceUtils.setIfPresent. validate turns the
 * entity into keys with toKeys and merges them into newCopy() of the given settings. It then
 * throws InternalSecurityConfigurationException when the cert does not match the connection type,
 * the timeout is not positive, or only one of username and password is set.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.config.IGeneratedConfigurationReader;
import com.elverel.tabadmin.webapp.exceptions.InternalSecurityConfigurationException;
import com.elverel.tabadmin.webapp.viewmodels.MaestroRserveSSLSettingsType;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MaestroRserveSSLSettingsService
      implements IConfigEntityFunctions<MaestroRserveSSLSettingsType>
{

   /**
    * Identifier returned by name(). It is separate from the configuration keys below, which all
    * share the maestro.rserve prefix.
    */
   public static final String ENTITY_ID = "maestroRserveSSLSettings";
   /**
    * Each key constant below is read by fromKeys and fromKeysPartialForDiff, written by toKeys and
    * listed in m_configKeys, so a new key has to appear in all four places to round-trip.
    */
   public static final String MAESTRO_RSERVE_SSL_CERT_BYTES = "maestro.rserve.cert";
   public static final String MAESTRO_RSERVE_CONNECTION_TYPE = "maestro.rserve.type";
   public static final String MAESTRO_RSERVE_HOST = "maestro.rserve.host";
   public static final String MAESTRO_RSERVE_PORT = "maestro.rserve.port";
   public static final String MAESTRO_RSERVE_USERNAME = "maestro.rserve.username";
   public static final String MAESTRO_RSERVE_PASSWORD = "maestro.rserve.password";
   public static final String MAESTRO_RSERVE_CONNECT_TIMEOUT_MS = "maestro.rserve.connect_timeout_ms";
   public static final String MAESTRO_RSERVE_SCRIPTS_DISABLED = "maestro.rserve.script.disabled";

   /**
    * Immutable set of all eight keys, built once in the constructor and returned as is by
    * backingConfigKeys.
    */
   private final ImmutableSet<String> m_configKeys;
   private final IGeneratedConfigurationReader m_generatedConfigurationReader;

   /**
    * The two accepted connection-type values; only MAESTRO_RSERVE_SECURE makes validate require a
    * certificate.
    */
   private static final String MAESTRO_RSERVE = "maestro-rserve";
   private static final String MAESTRO_RSERVE_SECURE = "maestro-rserve-secure";
   private final ImmutableSet<String> m_maestroRserveConnectionTypes;

   /**
    * Spring injects the IGeneratedConfigurationReader through this constructor; the two key sets
    * are fixed here and never change afterwards.
    */
   @Autowired
   public MaestroRserveSSLSettingsService(IGeneratedConfigurationReader generatedConfigurationReader)
   {
      m_generatedConfigurationReader = generatedConfigurationReader;

      m_configKeys = ImmutableSet.of(MAESTRO_RSERVE_SSL_CERT_BYTES, MAESTRO_RSERVE_CONNECTION_TYPE,
            MAESTRO_RSERVE_HOST, MAESTRO_RSERVE_PORT, MAESTRO_RSERVE_USERNAME,
            MAESTRO_RSERVE_PASSWORD, MAESTRO_RSERVE_CONNECT_TIMEOUT_MS,
            MAESTRO_RSERVE_SCRIPTS_DISABLED);

      m_maestroRserveConnectionTypes = ImmutableSet.of(MAESTRO_RSERVE, MAESTRO_RSERVE_SECURE);
   }

   public String name() {
      return ENTITY_ID;
   }

   @Override
   public MaestroRserveSSLSettingsType fromKeys(IConfigurationSettings settings) {

      // A null settings object yields null rather than an empty model.
      if (settings == null)
         return null;

      // Every field is set whether or not its key exists, so a missing key reaches the model as
      // whatever getString, getInteger or getBoolean return for it.
      MaestroRserveSSLSettingsType rval = new MaestroRserveSSLSettingsType();
      rval.setCertBytes(settings.getString(MAESTRO_RSERVE_SSL_CERT_BYTES));
      rval.setConnectionType(settings.getString(MAESTRO_RSERVE_CONNECTION_TYPE));
      rval.setHost(settings.getString(MAESTRO_RSERVE_HOST));
      rval.setPort(settings.getInteger(MAESTRO_RSERVE_PORT));
      rval.setUsername(settings.getString(MAESTRO_RSERVE_USERNAME));
      rval.setPassword(settings.getString(MAESTRO_RSERVE_PASSWORD));
      rval.setConnectTimeoutMs(settings.getInteger(MAESTRO_RSERVE_CONNECT_TIMEOUT_MS));
      rval.setScriptDisabled(settings.getBoolean(MAESTRO_RSERVE_SCRIPTS_DISABLED));

      return rval;
   }

   @Override
   public MaestroRserveSSLSettingsType fromKeysPartialForDiff(IConfigurationSettings settings) {

      if (settings == null)
         return null;

      // Unlike fromKeys, each setter runs only when containsKey finds the key. A field whose key
      // is absent keeps the value the new model starts with, while a key that is present with a
      // null value is still copied across.
      MaestroRserveSSLSettingsType rval = new MaestroRserveSSLSettingsType();
      if (settings.containsKey(MAESTRO_RSERVE_SSL_CERT_BYTES))
         rval.setCertBytes(settings.getString(MAESTRO_RSERVE_SSL_CERT_BYTES));
      if (settings.containsKey(MAESTRO_RSERVE_CONNECTION_TYPE))
         rval.setConnectionType(settings.getString(MAESTRO_RSERVE_CONNECTION_TYPE));
      if (settings.containsKey(MAESTRO_RSERVE_HOST))
         rval.setHost(settings.getString(MAESTRO_RSERVE_HOST));
      if (settings.containsKey(MAESTRO_RSERVE_PORT))
         rval.setPort(settings.getInteger(MAESTRO_RSERVE_PORT));
      if (settings.containsKey(MAESTRO_RSERVE_USERNAME))
         rval.setUsername(settings.getString(MAESTRO_RSERVE_USERNAME));
      if (settings.containsKey(MAESTRO_RSERVE_PASSWORD))
         rval.setPassword(settings.getString(MAESTRO_RSERVE_PASSWORD));
      if (settings.containsKey(MAESTRO_RSERVE_CONNECT_TIMEOUT_MS))
         rval.setConnectTimeoutMs(settings.getInteger(MAESTRO_RSERVE_CONNECT_TIMEOUT_MS));
      if (settings.containsKey(MAESTRO_RSERVE_SCRIPTS_DISABLED))
         rval.setScriptDisabled(settings.getBoolean(MAESTRO_RSERVE_SCRIPTS_DISABLED));

      return rval;
   }

   @Override
   public IConfigurationSettings toKeys(MaestroRserveSSLSettingsType entityData) throws Exception {

      // Starts from a new settings object, so the result holds only the keys produced from
      // entityData, each passed through ServiceUtils.setIfPresent under its own key.
      IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

      ServiceUtils.setIfPresent(userSettings, MAESTRO_RSERVE_SSL_CERT_BYTES, entityData.getCertBytes());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_RSERVE_CONNECTION_TYPE, entityData.getMaestroRserveConnectionType());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_RSERVE_HOST, entityData.getHost());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_RSERVE_PORT, entityData.getPort());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_RSERVE_USERNAME, entityData.getUsername());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_RSERVE_PASSWORD, entityData.getPassword());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_RSERVE_CONNECT_TIMEOUT_MS, entityData.getConnectTimeoutMs());
      ServiceUtils.setIfPresent(userSettings, MAESTRO_RSERVE_SCRIPTS_DISABLED, entityData.isScriptDisabled());

      return userSettings;
   }

   @Override
   public void validate(MaestroRserveSSLSettingsType entityData,
                        IConfigurationSettings settingsForValidation) throws Exception {

      // The entity's keys are merged into the copy, so every check below reads the given settings
      // and the submitted values together instead of passing settingsForValidation itself to
      // mergeWith.
      IConfigurationSettings pendingSettings = settingsForValidation.newCopy();
      pendingSettings.mergeWith(this.toKeys(entityData));

      String connType = pendingSettings.getString(MAESTRO_RSERVE_CONNECTION_TYPE);

      // If maestro rserve is secure, then require that a cert is provided.
      if (isSecureConnectionType(pendingSettings.getString(MAESTRO_RSERVE_CONNECTION_TYPE)) &&
            !hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_RSERVE_SSL_CERT_BYTES)) {
         // Reached for type maestro-rserve-secure when the cert key is missing or null. The first
         // failing check throws, so with a secure type, no cert, and a username but no password,
         // only this error is reported.
         throw new InternalSecurityConfigurationException(
               "security.errors.maestro.rserve.ssl.no_cert_found");
      }
      // If maestro rserve is not secure, then the user should not pass in a cert.
      else if(!isSecureConnectionType(pendingSettings.getString(MAESTRO_RSERVE_CONNECTION_TYPE)) &&
            hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_RSERVE_SSL_CERT_BYTES)) {
         // Non-secure means any type other than maestro-rserve-secure, including maestro-rserve,
         // an unknown string or no type at all, so a cert given with no connection type also lands
         // here.
         throw new InternalSecurityConfigurationException(
               "security.errors.maestro.rserve.ssl.unsecure_connection_type");
      }
      // Ensure timeout is always a positive, nonzero integer.
      else if (hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_RSERVE_CONNECT_TIMEOUT_MS)) {
         // The value is read as a string and parsed: "1500" passes, and "0" or "-5" reach the
         // exception below. A non-numeric string such as "abc" fails with NumberFormatException
         // from Integer.parseInt instead of InternalSecurityConfigurationException.
         int timeout = Integer.parseInt(pendingSettings.getString(MAESTRO_RSERVE_CONNECT_TIMEOUT_MS));
         if (timeout <= 0) {
            throw new InternalSecurityConfigurationException(
                  "security.errors.maestro.rserve.ssl.connection_timeout_invalid");
         }
      }
      // Username and password must be given together.
      {
         // The two flags form an exclusive or. Both credentials absent or both present pass, while
         // exactly one of them throws; hasOptionalKeyWithNonNullValue counts a null value as
         // absent.
         Boolean hasPasswordWithoutUsername =
               hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_RSERVE_PASSWORD) &&
               !hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_RSERVE_USERNAME);
         Boolean hasUsernameWithoutPassword =
               !hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_RSERVE_PASSWORD) &&
               hasOptionalKeyWithNonNullValue(pendingSettings, MAESTRO_RSERVE_USERNAME);
         if (hasPasswordWithoutUsername || hasUsernameWithoutPassword) {
            throw new InternalSecurityConfigurationException(
                  "security.errors.maestro.rserve.ssl.username_with_password");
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
   * Constant-first equals returns false for null, so an unset connection type counts as
   * non-secure.
   */
  private boolean isSecureConnectionType(String connectionType) {
      return MAESTRO_RSERVE_SECURE.equals(connectionType);
   }

   /**
    * True for any value that is not one of the two entries in m_maestroRserveConnectionTypes.
    */
   private boolean isInvalidConnectionType(String connectionType) {
      return !m_maestroRserveConnectionTypes.contains(connectionType);
   }

   /**
    * A key that is present but mapped to null counts as absent, which is how validate treats
    * cleared values for the cert, timeout and credentials.
    */
   private boolean hasOptionalKeyWithNonNullValue(IConfigurationSettings pendingSettings, String key) {
      return pendingSettings.containsKey(key) &&
             pendingSettings.get(key) != null;
   }
}
