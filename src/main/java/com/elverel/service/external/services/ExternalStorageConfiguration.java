package com.elverel.service.external.services;

import com.google.common.base.Preconditions;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The settings of external storage: the file store and data engine data kept on a network share.
 * Enabling it points the data engine's file system storage at the share and turns on NATS; the
 * enable job marks it pending while it runs.
 */
@Component
public class ExternalStorageConfiguration implements IExternalServiceConfiguration {

    /** The directory the data engine keeps its files in; on the share when external storage is on. */
    public static final String FILE_SYSTEM_DIR = "sos.provider.fileSystem.dir";
    /** Set by the jobs that enable (true) and disable (false) external storage. */
    public static final String ENABLED = "nats.enabled";

    private final IConfiguration m_configuration;
    /**
     * Kept in memory only, so it is lost on restart and independent of ENABLED; volatile so a
     * value set on the enable job's thread is seen by readers on other threads.
     */
    private volatile boolean m_enablePending;

    @Autowired
    public ExternalStorageConfiguration(IConfiguration configuration) {
        m_configuration = Preconditions.checkNotNull(configuration, "configuration is null");
    }

    /**
     * @return whether external storage is on
     */
    @Override
    public boolean isEnabled() {
        // Reads nats.enabled rather than a key of its own; an absent key means off.
        return m_configuration.getProperty(ENABLED, Boolean.class, false);
    }

    /**
     * The share's location belongs to one installation: it is neither exported nor imported.
     */
    @Override
    public Predicate<String> getImportExportBlacklistedPropertyPredicates() {
        // dataengine.database_dir is excluded too, though this class never reads it.
        return key -> key.equals(FILE_SYSTEM_DIR) || key.equals("dataengine.database_dir");
    }

    /**
     * @return the directory on the share
     */
    public String getFileSystemDir() {
        return m_configuration.getProperty(FILE_SYSTEM_DIR);
    }

    /**
     * @return whether external storage is being enabled right now
     */
    public boolean isEnablePending() {
        return m_enablePending;
    }

    /**
     * Marks external storage as being enabled, or no longer.
     */
    public void setEnablePending(boolean enablePending) {
        m_enablePending = enablePending;
    }
}
