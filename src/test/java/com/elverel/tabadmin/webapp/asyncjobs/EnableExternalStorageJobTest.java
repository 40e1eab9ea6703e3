/*
 * Tests EnableExternalStorageJob.decommissionFilestores on one node, using a real
 * FilestoreSupportService whose topology is built from an AtomicReference holding the file store's
 * requested state. The mocked TopologyService sets that reference to ENABLED on
 * enableMaintenanceInstances and to DISABLED on disableServiceInstances, so the state the job
 * leaves behind can be read after the call. The status watcher reports node1's file store as
 * active, and the node info provider names node1 as this node.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.topology.ControllerRequestedService.ControllerRequestedServiceState;
import com.elverel.tabadmin.webapp.filestore.FilestoreClient;
import com.elverel.tabadmin.webapp.filestore.FilestoreSupportService;
import com.elverel.tabadmin.webapp.filestore.FilestoreValidationService;
import com.elverel.tabadmin.webapp.impl.StatefulTopologyHelper;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.google.common.collect.ImmutableTable;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class EnableExternalStorageJobTest {

    /**
     * The file store of the node is requested Disabled before the job; the job enables it to
     * collect the data on one node and must leave it requested as it was.
     */
    @Test
    void collectingTheDataLeavesADisabledFileStoreDisabled() throws Exception {
        // Starts DISABLED, which is the state the job must restore.
        AtomicReference<ControllerRequestedServiceState> requested = new AtomicReference<>(ControllerRequestedServiceState.DISABLED);
        TopologyService topologyService = mock(TopologyService.class);
        doAnswer(invocation -> {
            requested.set(ControllerRequestedServiceState.ENABLED);
            return null;
        }).when(topologyService).enableMaintenanceInstances(any());
        doAnswer(invocation -> {
            requested.set(ControllerRequestedServiceState.DISABLED);
            return null;
        }).when(topologyService).disableServiceInstances(any());
        // With deep stubs, chained calls on the watcher return mocks instead of null.
        ServiceStatusWatcher statusWatcher = mock(ServiceStatusWatcher.class, RETURNS_DEEP_STUBS);
        // One row, node1, with the file store service's column set to an active state taken from
        // ACTIVE_FILESTORE, so the file store reads as running.
        when(statusWatcher.getDetailedStateOfRunningServices(any())).thenReturn(ImmutableTable.of("node1",
                ServiceConfiguration.FILESTORE.getServiceName(), FilestoreValidationService.ACTIVE_FILESTORE.iterator().next()));
        // The topology as the topology store holds it: one file store on node1, requested as the
        // topology service last set it.
        FilestoreSupportService filestoreSupportService = new FilestoreSupportService(topologyService, null, null,
                statusWatcher, null, mock(FilestoreClient.class)) {
            @Override
            public Optional<StatefulTopologyHelper> enableFilestore() {
                // The topology is rebuilt on every call from requested.get(), so a call made after
                // enableMaintenanceInstances sees ENABLED.
                return enableFilestore(new TopologyDeployment().addService("node1",
                        ServiceConfiguration.FILESTORE.getServiceName(), 0, "0.0.0", requested.get()));
            }
        };
        NodeInfoProvider nodeInfoProvider = mock(NodeInfoProvider.class);
        when(nodeInfoProvider.getUniqueNodeIdentifier()).thenReturn("node1");
        // Only the topology service, file store support, status watcher and node info provider are
        // supplied. Every other constructor argument is null.
        EnableExternalStorageJob job = new EnableExternalStorageJob(null, null, null, null, null, null, null,
                topologyService, null, null, filestoreSupportService, null, null, statusWatcher, null,
                null, null, nodeInfoProvider, null, null, null, null, null, null, null, null, null);

        // The call is expected to return node1, the single node passed in.
        assertEquals(new NodeIdentifier("node1"), job.decommissionFilestores(Set.of(new NodeIdentifier("node1"))));
        // DISABLED here means the job's disable ran after its enable, leaving the request as it
        // was before the job.
        assertEquals(ControllerRequestedServiceState.DISABLED, requested.get());
        // Shuts down the job's executor once the assertions have run.
        job.m_executor.shutdown();
    }
}
