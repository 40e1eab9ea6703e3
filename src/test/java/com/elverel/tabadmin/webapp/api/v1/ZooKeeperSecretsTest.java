package com.elverel.tabadmin.webapp.api.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.tabadmin.nodeagent.LocalClusterTest;
import com.elverel.tabadmin.webapp.asyncjobs.DeploymentsJobParam;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * ZooKeeper over mutual TLS on a cluster started by the start script: rotating the secrets stops
 * the server, so the cluster is one of its own.
 */
class ZooKeeperSecretsTest extends LocalClusterTest {

    @Test
    void withZkMTLSTheControllerIsConfiguredAndTheSecretsRotate() throws Exception {
        s_cluster.api().setPendingConfiguration(Map.of("features.ZkMTLS", true), true);
        String version = s_cluster.api().promotePendingConfiguration();
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().deployments(
                new DeploymentsJobParam().setRequestedConfigurationVersion(version), Optional.empty())).getStatus());

        assertEquals(JobStatusType.Succeeded,
                s_cluster.waitForJob(s_cluster.api().rotateZookeeperSecrets(Optional.empty())).getStatus());
    }
}
