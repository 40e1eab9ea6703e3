package com.elverel.tabadmin.util;

import com.vallalor.config.secrets.SecretsRetrievalConfiguration;
import com.vallalor.config.secrets.client.IConfigSecretsClient;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Helper utility for adding remote config secrets to {@link IConfigurationSettings} objects.
 */
public class RemoteConfigSecretsHelper
{
    /**
     * @return A copy of the supplied IConfigurationSettings object with the addition of any settings specified
     * in remote config secrets storage.
     */
    public static IConfigurationSettings addRemoteConfigSecretsToConfig(IConfigurationSettings config)
    {
        final IConfigSecretsClient secretsClient = getConfigSecretsClient();
        final IConfigurationSettings configSecrets = ConfigurationSettingsImpl
            .newConfigurationSettings(secretsClient.getConfigSecrets());

        // Works on a copy so the caller's config never holds the remote secrets; putAll lets
        // remote values override same-named base settings.
        final IConfigurationSettings configWithRemoteSecrets = new ConfigurationSettingsImpl(config);
        configWithRemoteSecrets.putAll(configSecrets);
        return configWithRemoteSecrets;
    }

    private static IConfigSecretsClient getConfigSecretsClient()
    {
        // A new Spring context is built and refreshed on every call, with a shutdown hook to close
        // it on JVM exit.
        AnnotationConfigApplicationContext applicationContext = new AnnotationConfigApplicationContext();
        applicationContext.register(SecretsRetrievalConfiguration.class);
        applicationContext.refresh();
        applicationContext.registerShutdownHook();

        return applicationContext.getBean(IConfigSecretsClient.class);
    }

    /**
     * Executes a given method that consumes an {@link IConfigurationSettings} object, after adding any settings found
     * in remote config secrets storage. The temporary {@link IConfigurationSettings} used will be cleared when
     * the method completes.
     */
    public static void doWithRemoteConfigSecrets(
        IConfigurationSettings baseConfig,
        IConfigConsumer function)
    {
        IConfigurationSettings configWithRemoteSecrets = addRemoteConfigSecretsToConfig(baseConfig);
        try
        {
            // Checked exceptions from the consumer come back wrapped in RuntimeException.
            function.accept(configWithRemoteSecrets);
        }
        catch (Exception ex)
        {
            // Rethrow as unchecked
            throw new RuntimeException(ex);
        }
        finally
        {
            // Explicitly empty out the settings holding the secrets as soon as possible
            configWithRemoteSecrets.clear();
        }
    }

    /**
     * Functional interface for consumers of the {@link IConfigurationSettings} param.
     */
    public interface IConfigConsumer
    {
        void accept(IConfigurationSettings value) throws Exception;
    }
}
