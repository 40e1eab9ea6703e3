/*
 * Runs jobs that move work to node2 and back on the class's one LocalCluster, with node2 added
 * once before any test. The tests share that cluster and its state, so whatever one leaves behind
 * (a moved master, a set port, a removed file store) is what the next one finds. Moves of the
 * coordination ensemble go through waitForMove, which waits for the controller to restart and logs
 * in again. Direct API calls that the client library lacks go through LocalCluster.request.
 */
package com.elverel.tabadmin.nodeagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.cli.ServerApi;
import com.elverel.tabadmin.webapp.asyncjobs.DeploymentsJobParam;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;
import com.elverel.tabadmin.webapp.viewmodels.RepositoryNodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that move work between nodes, on a cluster whose second node is started by the start
 * script and added through the nodes API.
 */
class SecondNodeJobsTest extends LocalClusterTest {
    /**
     * JUnit runs the superclass's startCluster first, so the cluster exists here.
     */
    @BeforeAll
    static void addSecondNode() throws Exception {
        s_cluster.addSecondNode();
    }

    @Test
    void theRepositoryAndTheCoordinationServiceMoveToTheSecondNodeAndBack() throws Exception {
        // The repository master must be on node2 before the ensemble moves there.
        assertEquals(JobStatusType.Succeeded, failover("node2"));
        // The ensemble becomes node2 alone; waitForMove reads the controller's pid file before
        // polling, so it can tell when the restarted controller is up.
        AsyncJobType reconfigure = s_cluster.waitForMove(s_cluster.api().reconfigureZookeeper(List.of("node2"),
                Optional.empty(), List.of()));
        // The message supplier is only evaluated if the assertion fails.
        assertEquals(JobStatusType.Succeeded, reconfigure.getStatus(), reconfigure.getErrorMessages()::toString);
        // The controller runs on the new ensemble, which holds the cluster's data but not the jobs.
        assertEquals(Set.of("node1", "node2"), Set.copyOf(s_cluster.api().getNodes().getNodes()));
        assertTrue(s_cluster.api().getAsyncJobs(Map.of()).stream().noneMatch(job -> job.getId().equals(reconfigure.getId())));
        // The repository master came along, and can be moved again there.
        RepositoryNodeInfoType master = currentMaster();
        assertEquals(s_cluster.api().getNodeInfo("node2").getAddress(), master.getHostName());
        assertEquals("ACTIVE", master.getNodeState());
        assertEquals(JobStatusType.Succeeded, failover("node1"));

        // Toggling back to the first ensemble is also a move, so it waits for the controller to
        // restart and logs in again.
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForMove(s_cluster.api().toggleZookeeper(List.of())).getStatus());
        // Back on the first ensemble, the reconfigure job is visible again, ended Succeeded.
        assertEquals(JobStatusType.Succeeded, s_cluster.api().getAsyncJob(reconfigure.getId()).getStatus());
        assertEquals(JobStatusType.Succeeded,
                s_cluster.waitForJob(s_cluster.api().cleanupZookeeper(Optional.empty(), List.of())).getStatus());
        // Cleanup must leave node2's requested topology without the ensemble's service.
        assertFalse(s_cluster.api().getTopologyVersion("requested").getNodes().get("node2").getServices()
                .containsKey("appzookeeper"));
    }

    @Test
    void aPortSetThroughTheApiOutlivesARestartOfTheNodeAgent() throws Exception {
        // Sets port 8978 as the primary port of vizportal instance 0 on node2.
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().setPort("node2", "vizportal", 0, "primary",
                8978, Optional.empty())).getStatus());
        // Any change to this port is the sign that the agent has registered again after the
        // restart.
        int maintenance = vizportalPort("maintenance");

        s_cluster.restartSecondNode();
        // The restarted agent registers its own service's port again, a new free one.
        for (int attempt = 0; vizportalPort("maintenance") == maintenance; attempt++) {
            // Gives up after 120 one-second polls.
            assertTrue(attempt < 120, "the node agent did not start again");
            Thread.sleep(1000);
        }
        // The port set through the API must survive the restart.
        assertEquals(8978, vizportalPort("primary"));
    }

    @Test
    void oneOfTwoFileStoresIsDecommissionedAndRemoved() throws Exception {
        // The decommission only changes the pending topology; the file store leaves node2 once the
        // deployment below promotes and deploys it.
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().decommission(Optional.empty(),
                List.of("node2"), Optional.of(true), Optional.empty())).getStatus());

        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().deployments(new DeploymentsJobParam()
                .setRequestedTopologyVersion(s_cluster.api().promotePendingTopology()), Optional.empty())).getStatus());
        assertFalse(s_cluster.api().getTopologyVersion("requested").getNodes().get("node2").getServices()
                .containsKey("filestore"));
    }

    private static JobStatusType failover(String node) throws Exception {
        return s_cluster.waitForJob(s_cluster.api().repositoryFailover(Optional.empty(), node, false)).getStatus();
    }

    /** The repository master, which the client library has no method for. */
    private static RepositoryNodeInfoType currentMaster() throws Exception {
        // The connection carries the session cookie, and try-with-resources closes the stream.
        try (InputStream in = s_cluster.request("GET", "repository/currentMaster").getInputStream()) {
            // The master comes wrapped in the API's common response object.
            return ServerApi.getObjectMapper().readValue(in, TsmResponse.class).getRepositoryNodeInfo();
        }
    }

    private static int vizportalPort(String type) {
        // Returns the first port of the given type on instance 0, or 0 when there is none.
        return s_cluster.api().getServicePorts("node2", "vizportal").getInstances().get(0).getPorts().stream()
                .filter(port -> port.getPortType().equals(type)).findFirst().map(PortType::getPort).orElse(0);
    }
}
