package com.elverel.tabadmin.webapp.api.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.files.PropertiesFile;
import com.elverel.tabadmin.nodeagent.LocalClusterTest;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * ZooKeeper over mutual TLS on a cluster started by the start script: rotating the secrets stops
 * the server until the truststore is finalized, so the cluster is one of its own.
 */
class ZooKeeperSecretsTest extends LocalClusterTest {

    @Test
    void withZkMTLSTheSecretsRotateAndTheTruststoreIsFinalized() throws Exception {
        // Rotation needs ZooKeeper mutual TLS to be deployed first.
        assertEquals(JobStatusType.Succeeded, s_cluster.deployConfiguration(Map.of("features.ZkMTLS", true)).getStatus());

        // Secrets are rotated again and again: the second rotation too.
        for (int rotation = 0; rotation < 2; rotation++) {
            assertEquals(JobStatusType.Succeeded,
                    s_cluster.waitForJob(s_cluster.api().rotateZookeeperSecrets(Optional.empty())).getStatus());
            // As a user would, waits until the node has applied the rotated configuration: the
            // controller has the new client certificate.
            Object certificate = s_cluster.api().getConfiguration("requested").get("zookeeper.client.certificate");
            Path properties = s_work.resolve("data/tabsvc/config/tabadmincontroller_0/tabadmincontroller.properties");
            // Polls once a second until the controller's file holds the requested client
            // certificate.
            for (int attempt = 0; !certificate.equals(PropertiesFile.loadOrDefault(properties).get("zookeeper.client.certificate")); attempt++) {
                // Checked before sleeping, so the wait gives up after 120 tries, about two
                // minutes.
                assertTrue(attempt < 120, "the rotated configuration was not applied");
                Thread.sleep(1000);
            }
            assertEquals(JobStatusType.Succeeded,
                    s_cluster.waitForJob(s_cluster.api().finalizeZookeeperTruststore(Optional.empty())).getStatus());
            Map<String, Object> finalized = s_cluster.api().getConfiguration("requested");
            // Once finalized, the previous client certificate equals the current one.
            assertEquals(finalized.get("zookeeper.client.certificate"), finalized.get("previous.zookeeper.client.certificate"));
        }
        // The services run again and configure with the new secrets.
        assertEquals(JobStatusType.Succeeded, s_cluster.deployConfiguration(Map.of("smtp.host", "127.0.0.1")).getStatus());
    }
}
