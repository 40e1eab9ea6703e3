/*
 * Builds a new DatabaseSettings object on each call. It points the object at the current
 * PostgreSQL master, whose host and port are looked up through the local host's configuration
 * version.
 */
package com.elverel.tabadmin.webapp.sites;

import com.elverel.cluster.zk.IMasterNodeRetriever;
import com.elverel.cluster.zk.IMasterNodeValue;
import com.elverel.siteimportexport.endpoint.DatabaseSettings;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SiteImportExportParametersGenerator
{
    private final ConfigurationVersionHelper m_configVersionHelper;
    private final IMasterNodeRetriever m_masterNodeRetriever;

    @Autowired
    public SiteImportExportParametersGenerator(ConfigurationVersionHelper configVersionHelper,
                                               IMasterNodeRetriever masterNodeRetriever)
    {
        m_configVersionHelper = configVersionHelper;
        m_masterNodeRetriever = masterNodeRetriever;
    }

    public DatabaseSettings getDbSettings() throws Exception
    {
        DatabaseSettings dbSettings = new DatabaseSettings();

        Map<String,Object> config = m_configVersionHelper.getConfigurationVersionOnLocalHost();
        // The retriever receives the local configuration map to fall back on when it looks up the
        // master.
        IMasterNodeValue pgMaster = m_masterNodeRetriever.getPgsqlMasterWithConfigFallback(config);

        dbSettings.setDbHost(pgMaster.getHost());
        dbSettings.setDbPort(pgMaster.getPort());
        // The database and schema names are fixed, so only the host and port change from one
        // master to another.
        dbSettings.setDatabaseName("workgroup");
        dbSettings.setSourceSchema("public");

        return dbSettings;
    }
}
