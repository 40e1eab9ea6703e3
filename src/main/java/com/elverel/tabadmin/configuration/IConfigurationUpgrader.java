package com.elverel.tabadmin.configuration;

/**
 * Applies configuration changes during an upgrade.
 * Has access to the cluster configuration via a Builder to modify it.
 */
public interface IConfigurationUpgrader
{
    /**
     * Changes are made on the builder passed in, so nothing is returned.
     */
    void upgrade(ClusterConfigurationBuilder configurationBuilder);
}
