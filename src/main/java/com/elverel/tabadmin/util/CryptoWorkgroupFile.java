/*
 * Reads a workgroup settings file in two passes. The first pass uses a no-op crypto provider, so
 * values are read as stored. The second pass uses a provider built from those raw settings, so
 * encrypted values come back decrypted.
 */
package com.elverel.tabadmin.util;

import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.io.IOException;
import java.nio.file.Path;

public final class CryptoWorkgroupFile {

   public static IConfigurationSettings load(Path workgroupFilePath) throws IOException {
      IConfigurationSettings workgroupConfigForReadingCryptoConfig = ConfigurationSettingsImpl.newConfigurationSettings();
      // This first read is used only to build the real crypto provider from its crypto settings.
      // After that, the object is dropped.
      workgroupConfigForReadingCryptoConfig.readFromFile(workgroupFilePath, CryptoProviderFactory.getNoOpCryptoProvider());

      // Reread the configuration using the crypto provider appropriate to the instance
      IConfigurationSettings workgroupConfig = ConfigurationSettingsImpl.newConfigurationSettings();
      workgroupConfig.readFromFile(workgroupFilePath, CryptoProviderFactory.constructConfigurationCryptoProviderFromWorkgroupConfigSettings(workgroupConfigForReadingCryptoConfig));
      return workgroupConfig;
   }
}
