/*
 * Makes the repository on a given node the next active one. run looks up the node's address and
 * reads pgsql.port from the requested configuration. It hands both, with that configuration, to
 * the repository API. This is a plain Spring component called directly, not a step-tracked job,
 * and every failure leaves it as an unchecked exception.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.base.Throwables;
import com.elverel.cluster.zk.IRepositoryAPI;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A job to set the next active pgsql repository node
 */
@Component
public class EnsureNextActiveRepositoryJob {

    private final IRepositoryAPI m_repositoryAPI;
    private final NodeInfoService m_nodeInfoService;
    private final ConfigurationService m_configurationService;

    @Autowired
    public EnsureNextActiveRepositoryJob(
            final IRepositoryAPI repositoryAPI,
            final ConfigurationService configurationService,
            final NodeInfoService nodeInfoService) {
        m_repositoryAPI = repositoryAPI;
        m_configurationService = configurationService;
        m_nodeInfoService = nodeInfoService;
    }

    /**
     * Ensure the repository on the node of the {@link NodeIdentifier} is the next active one
     */
    public void run(final NodeIdentifier nodeIdentifier) {
        try {
            // A node with no info record fails with IllegalArgumentException. The isBlank check
            // below also rejects a null, empty or whitespace-only address.
            final NodeInfoType nodeInfoType = m_nodeInfoService.getNodeInfo(nodeIdentifier)
                .orElseThrow(()
                             -> new IllegalArgumentException("No nodeInfo for nodeIdentifier " + nodeIdentifier.getId()));
            final String hostName = nodeInfoType.getAddress();
            if (StringUtils.isBlank(hostName)) {
                throw new IllegalStateException("No address for nodeIdentifier " + nodeIdentifier.getId());
            }
            final IConfigurationSettings configSettings = m_configurationService.getRequestedConfiguration();
            final Integer port = configSettings.getInteger("pgsql.port");
            // A null port stops the job before the repository API is called.
            if (port == null) {
                throw new IllegalStateException("Config settings has no entry for pgsql.port");
            }
            m_repositoryAPI.ensureNextActiveRepository(configSettings, hostName, port);
        }
        catch (Exception e) {
            // Unchecked exceptions, including the two thrown above, pass through unchanged.
            // Checked ones are wrapped in RuntimeException, so run needs no throws clause.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }
}
