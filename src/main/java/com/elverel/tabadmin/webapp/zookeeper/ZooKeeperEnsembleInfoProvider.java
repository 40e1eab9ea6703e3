/*
 * Reports which of two ZooKeeper ensembles, numbered 0 and 1, is in production according to the
 * local host's configuration, and which one a toggle would move to. Reading the id and toggling it
 * are delegated to ZKMigrationUtil; this class adds the range check.
 */
package com.elverel.tabadmin.webapp.zookeeper;

import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.zookeeper.ZKMigrationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ZooKeeperEnsembleInfoProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZooKeeperEnsembleInfoProvider.class);

    private final ConfigurationVersionHelper m_configVersionHelper;

    @Autowired
    public ZooKeeperEnsembleInfoProvider(ConfigurationVersionHelper configVersionHelper) {
        m_configVersionHelper = configVersionHelper;
    }

    /**
     * Toggle id of the current production ensemble to get the next one
     */
    public int getNextToggledEnsembleId() throws Exception {
        int currentId = getProductionEnsembleId();
        // Checked before toggling, so an id such as 2 read from the configuration raises
        // IllegalStateException instead of being passed to ZKMigrationUtil.
        if (!isEnsembleIdValid(currentId)) {
            throw new IllegalStateException(String.format(
                    "Current production ensemble id is %d. Expecting id = 0 or 1", currentId));
        }
        return ZKMigrationUtil.getNextToggledEnsembleId(currentId);
    }

    public boolean isEnsembleIdValid(int ensembleId) {
        return ensembleId == 0 || ensembleId == 1;
    }

    public int getProductionEnsembleId() throws Exception {
        // Called on every invocation with no caching in this class, so each call reflects the
        // local host's configuration as returned at that moment.
        IConfigurationSettings config = m_configVersionHelper.getConfigurationVersionOnLocalHost();
        return ZKMigrationUtil.getProductionEnsembleId(config);
    }
}
