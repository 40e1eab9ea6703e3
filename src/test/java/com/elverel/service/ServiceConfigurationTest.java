package com.elverel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ServiceConfigurationTest
{
    @Test
    void looksUpByServiceNameOrConfigKey()
    {
        // The service name "appzookeeper" and the config key "zookeeper" both find ZOOKEEPER.
        assertEquals(Optional.of(ServiceConfiguration.ZOOKEEPER),
                     ServiceConfiguration.getServiceConfigurationForServiceName("appzookeeper"));
        assertEquals(Optional.of(ServiceConfiguration.ZOOKEEPER),
                     ServiceConfiguration.getServiceConfigurationForConfigName("zookeeper"));
        // The port configuration names ZooKeeper by its config key.
        assertEquals(Optional.of(ServiceConfiguration.ZOOKEEPER),
                     ServiceConfiguration.getServiceConfigurationForServiceName("zookeeper"));
        // An unknown name gives empty rather than throwing.
        assertEquals(Optional.empty(), ServiceConfiguration.getServiceConfigurationForServiceName("vizql"));
    }

    @Test
    void namesTopologySettingsByConfigType()
    {
        // VIZQLSERVER allows several instances and PGSQL just one; PGSQL is host based, GATEWAY
        // isn't.
        assertEquals("vizqlserver.procs", ServiceConfiguration.VIZQLSERVER.getConfigName());
        assertFalse(ServiceConfiguration.VIZQLSERVER.isSingleton());
        assertTrue(ServiceConfiguration.PGSQL.isSingleton());
        assertTrue(ServiceConfiguration.HOST_BASED_CONFIGURATIONS.contains(ServiceConfiguration.PGSQL));
        assertFalse(ServiceConfiguration.HOST_BASED_CONFIGURATIONS.contains(ServiceConfiguration.GATEWAY));
    }
}
