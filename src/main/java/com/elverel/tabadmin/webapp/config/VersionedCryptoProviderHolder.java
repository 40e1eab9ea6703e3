package com.elverel.tabadmin.webapp.config;

import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.vallalor.crypto.util.NoOpConfigurationCryptoProvider;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.ICurrentServiceInstanceProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Maintains and provides access to one crypto provider per configuration
 * version. It also contains methods that act as locks for the crypto
 * provider map, so that reads of the map do not overlap with updates
 * from another thread.
 */
@Component
public class VersionedCryptoProviderHolder
{
   /**
    * Map access is guarded by m_lock: getCryptoProvider takes the read lock, the setters take the
    * write lock.
    */
   private static Logger s_logger = LoggerFactory.getLogger(VersionedCryptoProviderHolder.class);

   private final ICurrentServiceInstanceProvider m_serviceInstanceProvider;
   /**
    * HashMap is not thread-safe; every access must hold m_lock.
    */
   private final Map<String, IConfigurationCryptoProvider> m_cryptoProviderMap;

   private final ReadWriteLock m_lock;

   @Autowired
   public VersionedCryptoProviderHolder(ICurrentServiceInstanceProvider serviceInstanceProvider)
   {
      m_serviceInstanceProvider = serviceInstanceProvider;
      m_cryptoProviderMap = new HashMap<>();
      m_lock = new ReentrantReadWriteLock();
   }

   /**
    * Attempts to get a crypto provider out of the map. If one
    * cannot be found, the workgroup configuration file is read
    * and a new crypto provider is constructed from it.
    *
    * @param version The version identifier of the configuration in
    *                question.
    * @return The configuration crypto provider for the version in
    *         question
    */
   public IConfigurationCryptoProvider getCryptoProvider(String version)
   {
      // The read lock is held while the fallback reads workgroup.yml, so writers wait for that
      // file read to finish.
      m_lock.readLock().lock();

      try
      {
         IConfigurationCryptoProvider cryptoProvider = m_cryptoProviderMap.get(version);
         // The fallback provider is not cached, so each miss reads workgroup.yml again.
         return (cryptoProvider != null) ? cryptoProvider : constructCryptoProviderFromExistingWorkgroupYml();
      }
      catch(IOException ioe)
      {
         // IOException from reading workgroup.yml is rethrown unchecked so callers need not
         // declare it.
         throw new RuntimeException(ioe);
      }
      finally
      {
         m_lock.readLock().unlock();
      }
   }

   /**
    * Copies the crypto provider from {@code fromVersion} to {@code toVersion}.
    *
    * If an existing crypto provider is registered for that version, it will
    * be overwritten.
    *
    * @param fromVersion The version identifier of the configuration to be copied
    * @param toVersion The version identifier into which it should be copied
    */
   void copyCryptoProvider(String fromVersion, String toVersion)
   {
      // Only the reference is copied, so both versions share one provider instance.
      m_lock.writeLock().lock();

      try
      {
         IConfigurationCryptoProvider cryptoProvider = m_cryptoProviderMap.get(fromVersion);

         // nothing is copied when the source version has no crypto provider
         if (cryptoProvider != null)
         {
            if (cryptoProvider instanceof NoOpConfigurationCryptoProvider)
            {
               s_logger.info("Copying no-op crypto provider from version {} to version {}", fromVersion, toVersion);
            }
            else
            {
               s_logger.info("Copying encrypting/decrypting crypto provider from version {} to version {}", fromVersion, toVersion);
            }
            m_cryptoProviderMap.put(toVersion, cryptoProvider);
         }
      }
      finally
      {
         m_lock.writeLock().unlock();
      }
   }

   /**
    * Replaces any provider already registered for the version.
    */
   void setCryptoProvider(String version, IConfigurationCryptoProvider cryptoProvider)
   {
      m_lock.writeLock().lock();

      try
      {
         if (cryptoProvider instanceof NoOpConfigurationCryptoProvider)
         {
            s_logger.info("Setting no-op crypto provider for version " + version);
         }
         else
         {
            s_logger.info("Setting encrypting/decrypting crypto provider for version " + version);
         }
         m_cryptoProviderMap.put(version, cryptoProvider);
      }
      finally
      {
         m_lock.writeLock().unlock();
      }
   }

   /**
    * Reentrant, so a thread holding this lock can still call setCryptoProvider or
    * copyCryptoProvider; every call must be paired with releaseUpdateLock in a finally block.
    */
   void lockForUpdate()
   {
      m_lock.writeLock().lock();
   }

   void releaseUpdateLock()
   {
      m_lock.writeLock().unlock();
   }

   /**
    * A thread holding only the read lock cannot take the write lock, so do not call the setters
    * between this and releaseReadLock.
    */
   void lockForRead()
   {
      m_lock.readLock().lock();
   }

   void releaseReadLock()
   {
      m_lock.readLock().unlock();
   }

   /**
    * Constructs a crypto provider from the workgroup.yml key.
    * Used when no crypto provider is registered for the
    * configuration version in question.
    */
   private IConfigurationCryptoProvider constructCryptoProviderFromExistingWorkgroupYml() throws IOException
   {
      // The environment is fetched on every call, so workgroup.yml is resolved under the current
      // config directory each time.
      Path workgroupYml = m_serviceInstanceProvider.getCurrentServiceEnvironment().getConfigDir().resolve("workgroup.yml");
      // Read with a no-op provider because the key needed to decrypt does not exist until the
      // provider is built from these settings.
      IConfigurationSettings workgroupSettings = ConfigurationSettingsImpl.newConfigurationSettingsFromFile(
            workgroupYml, CryptoProviderFactory.getNoOpCryptoProvider());

      IConfigurationCryptoProvider cryptoProvider =
            CryptoProviderFactory.constructConfigurationCryptoProviderFromWorkgroupConfigSettings(workgroupSettings);

      if (cryptoProvider instanceof NoOpConfigurationCryptoProvider)
      {
         s_logger.info("Constructed no-op crypto provider from workgroup.yml");
      }
      else
      {
         s_logger.info("Constructed encrypting/decrypting crypto provider from workgroup.yml");
      }
      return cryptoProvider;
   }
}
