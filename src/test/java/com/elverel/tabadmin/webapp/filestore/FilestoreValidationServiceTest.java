/*
 * Stubs the server node store so that each node id maps to a host with a given topology version.
 * It then checks that the validation refuses a list of nodes with two versions and reports the
 * matching detail key.
 */
package com.elverel.tabadmin.webapp.filestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The node list of a file-store decommission: the nodes must share a topology version.
 */
class FilestoreValidationServiceTest {
    private final ServerNodeStore m_serverNodeStore = mock(ServerNodeStore.class);
    /**
     * Only the node store is given. The other dependencies are null, so the validation path under
     * test needs only that store.
     */
    private final FilestoreValidationService m_service = new FilestoreValidationService(null, m_serverNodeStore, null);

    @Test
    void nodesOfTwoTopologyVersionsAreRefusedWithThatReason() {
        // Two nodes with topology versions "1" and "2" are enough to cause the refusal.
        host("node1", "1");
        host("node2", "2");
        BadParameterException refused = assertThrows(BadParameterException.class,
                () -> m_service.validateFilestoreNodeList(List.of("node1", "node2")));
        // The refusal carries its reason as a detail key, not only as the exception type.
        assertEquals(FilestoreValidationService.DETAIL_FILESTORE_MULTIPLE_TOPOLOGY_VERSIONS, refused.getDetailKey());
    }

    private void host(String nodeId, String topologyVersion) {
        // Each node is returned as a node wrapper holding its id and a host that has only a
        // topology version set.
        when(m_serverNodeStore.getServerNode(nodeId)).thenReturn(Optional.of(new ZNode<>(nodeId, null,
                new Host.Builder().withTopologyVersion(topologyVersion).build())));
    }
}
