package com.elverel.tabadmin.webapp.impl;

import com.google.common.base.Strings;
import com.vallalor.certificates.CertificateUtils;
import com.vallalor.certificates.PrivateKeyUtils;
import com.vallalor.certificates.validators.CertificateValidator;
import com.vallalor.certificates.validators.KeyValidator;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.CfsConfigurations;
import com.elverel.tabadmin.webapp.exceptions.AuthenticationConfigurationRestException;
import com.elverel.tabadmin.webapp.exceptions.RestException;

import java.io.File;
import java.io.IOException;
import java.security.KeyException;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * Collection of helper functions used to validate authentication configuration.
 *
 */
public class AuthenticationConfigurationValidationHelper
{
   /**
    * Validates that only one of the following SSO authentication options is enabled:
    * SAML, Client certificate, NTLM, OpenID and Kerberos.
    * The one exception is that both SAML and Kerberos can be simultaneously
    * enabled.
    *
    * @param settings
    *           configuration settings to validate
    */
   public static void validateAuthConfig(IConfigurationSettings settings)
   {
      // Counts enabled single sign-on methods; SAML counts once whether enabled server-wide or per
      // site.
      int ssoCount = 0;
      boolean samlEnabled =
            settings.getBoolean("wgserver.saml.enabled") ||
                  settings.getBoolean("wgserver.site_saml.enabled");
      ssoCount += samlEnabled ? 1 : 0;
      ssoCount += settings.getBoolean("ssl.client_certificate_login.required") ? 1 : 0;
      ssoCount += settings.getBoolean("wgserver.sspi.ntlm") ? 1 : 0;
      ssoCount += settings.getBoolean("vizportal.openid.enabled") ? 1 : 0;

      // Kerberos and SAML work together
      ssoCount += settings.getBoolean("wgserver.kerberos.enabled") ? 1 : 0;
      if (ssoCount > 1)
      {
         // The only allowed pair is SAML with Kerberos; any other combination of two or more
         // enabled methods is rejected.
         if (ssoCount == 2 && samlEnabled && settings.getBoolean("wgserver.kerberos.enabled"))
         {
            return;
         }

         throw new AuthenticationConfigurationRestException(
               "errors.auth.multiple_external_auth_types");
      }
   }

   /**
    * Utility function to validate that a config file is present on the right config
    *
    * @param configName name for the configuration being validated
    * @param configString configuration that is being check for.
    */
   public static void validateRequiredFileConfigPresent(String configName, String configString)
   {
      if (Strings.isNullOrEmpty(configString))
      {
         throw new AuthenticationConfigurationRestException("errors.auth.required_config_missing",
                                                            new Object[] {configName});
      }
   }

   /**
    * Utility function to validate that the provided string is present
   *
   * @param errorMessage - the error message bundle key to be used when the value does not exist
   * @param value - the String to be validated
    */
   public static void validateRequiredFieldPresent(String errorMessage, String value)
   {
      if (Strings.isNullOrEmpty(value))
      {
         throw new AuthenticationConfigurationRestException(errorMessage);
      }
   }

   /**
    * Utility function to validate that the provided string is present
    *
    * @param msgKey the message key for the validation exception to convey.
    * @param value The String to be validated
    * @param validationException validation exception to raise
    */
   public static void validateRequiredFieldPresent(
         String msgKey,
         String value,
         RestException validationException)
   {
      // The message key is unused here; the caller-built exception is thrown as is.
      if (Strings.isNullOrEmpty(value))
      {
         throw validationException;
      }
   }

   /**
    * Utility function to validate that config files have been set if their destination
    * config value is set.
    *
    * @param cfsConfigKey
    *           configuration key from ConfigurationFilesService
    * @param destConfigKey
    *           configuration key where configuration file path is held.
    * @param settings
    *           configuration settings
    * @param errorMessage
    *           error message to raise if file not found.
    */
   public static void validateRequiredConfigFile(
         CfsConfigurations cfsConfigKey,
         String destConfigKey,
         IConfigurationSettings settings,
         String errorMessage)
   {
      // Only check for existence of ConfigurationFilesService file which if it exists
      // will have populated the destination. if it does not exist, we want to check
      // existence of the destination as that's where the file would go.
      if (Strings.isNullOrEmpty(settings.getString(cfsConfigKey.toString())))
      {
         String filePath = settings.getString(destConfigKey);

         validateRequiredFileConfigPresent(destConfigKey, filePath);

         File file = new File(filePath);
         // A missing path and a directory both give the caller's message; an existing file that
         // cannot be read gives the generic unreadable error naming key and path.
         if (!file.isFile())
         {
            throw new AuthenticationConfigurationRestException(errorMessage);
         }
         else if (!file.canRead())
         {
            throw new AuthenticationConfigurationRestException(
                  "errors.auth.file_not_readable",
                  new Object[] {destConfigKey, filePath});
         }
      }
   }

   /**
    * Validates a certificate file
    *
    * @param certFile
    *           File pointing to a certificate file
    * @param certificateValidators
    *           a list of certificate validators to enforce during validation
    * @param keyValidators
    *           a list of key validators to enforce during validation
    * @throws IllegalArgumentException
    *            if the certificate can't be extracted from the file
    */
   public static void validateCertificate(File certFile,
                                          List<CertificateValidator> certificateValidators,
                                          List<KeyValidator> keyValidators)
   {
      // Unreadable or non-regular files raise the REST error, while content that fails to parse
      // raises IllegalArgumentException, so callers see two exception kinds.
      if (isFileAccessible(certFile))
      {
         String certificateFilePath = certFile.getPath();
         try
         {
            CertificateUtils.getCertificateFromFile(certificateFilePath, certificateValidators, keyValidators);
         }
         catch (CertificateException e)
         {
            throw new IllegalArgumentException(
                    String.format("Error while trying to extract the certificate content from %s",
                            certificateFilePath), e);
         }
         catch (IOException ie)
         {
            throw new AuthenticationConfigurationRestException("errors.auth.file_not_readable");
         }
      }
      else
      {
         throw new AuthenticationConfigurationRestException("errors.auth.file_not_readable");
      }
   }

   /**
    * Validates the certificate content described by the certificateContent string.
    *
    * @param certificateContent
    *           content of a PEM certificate
    * @param certificateValidators
    *           a list of certificate validators to enforce during validation
    * @param keyValidators
    *           a list of key validators to enforce during validation
    * @throws IllegalArgumentException
    *            if the certificate can't be extracted from the supplied string
    */
   public static void validateCertificateString(String certificateContent,
                                                List<CertificateValidator> certificateValidators,
                                                List<KeyValidator> keyValidators)
   {
      try
      {
         // The validators are applied during extraction, so a failed validator surfaces through
         // the same CertificateException path.
         CertificateUtils.getCertificateFromString(certificateContent, certificateValidators, keyValidators);
      }

      catch (CertificateException e)
      {
         throw new IllegalArgumentException("Error while trying to extract certificates", e);
      }
   }

   /**
    * Validates a private key file
    *
    * @param keyFile
    *           File pointing to a private key file
    * @param passphrase
    *           Passphrase for private key, if private key is encrypted
    * @param keyValidators
    *           a list of key validators to enforce during validation
    */
    public static void validatePrivateKey(File keyFile, String passphrase, List<KeyValidator> keyValidators)
    {
      if (isFileAccessible(keyFile))
      {
         String keyFilePath = keyFile.getPath();
         try
         {
            // Both an unreadable stream and a bad key or passphrase end up as
            // IllegalArgumentException, unlike the certificate check which maps IO errors to the
            // REST error.
            PrivateKeyUtils.getPrivateKeyFromFile(keyFilePath, passphrase, keyValidators);

         }
         catch (IOException | KeyException e)
         {
            throw new IllegalArgumentException(
                    String.format("Failed to parse the private key in file %s ", keyFilePath), e);
         }
      }
      else
      {
         throw new AuthenticationConfigurationRestException("errors.auth.file_not_readable");
      }
   }


   /**
    * Takes a file and checks if it is a readable regular file
    *
    * @param fileToValidate the file to check
    * @return true if the file is readable and a regular file
    */
   private static boolean isFileAccessible(File fileToValidate)
   {
      // Checks readability first; both conditions are required, so a readable directory is
      // rejected.
      return fileToValidate.canRead() && fileToValidate.isFile();
   }
}
