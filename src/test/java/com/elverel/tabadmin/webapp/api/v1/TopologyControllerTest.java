/*
 * Drives TopologyController through standalone MockMvc over a mocked TopologyService with fixed
 * answers: versions "1" and "2", requested "2" holding node1 with one enabled vizqlserver, an
 * empty pending "0", no version "7", and "3" as the result of a promotion. The tests check the
 * listing with alias links, resolution of the requested alias, node lookup in either case, 404
 * mapping through GlobalExceptionHandler, and that only the pending topology can be promoted.
 */
package com.elverel.tabadmin.webapp.api.v1;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.elverel.core.localization.service.LocalizedStrings;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.webapp.GlobalExceptionHandler;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.topology.TopologyService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * Topology reads and promotion, with the ZooKeeper-backed topology service mocked: version "2" is
 * requested, "0" is the pending one.
 */
class TopologyControllerTest {

    private final TopologyService m_topologies = mock(TopologyService.class);
    private final MockMvc m_mvc;

    TopologyControllerTest() throws Exception {
        ClusterNode node = new ClusterNode.Builder().withHostName("node1").withRole("worker")
                .withServices(List.of(new ControllerRequestedService.Builder().withName("vizqlserver")
                        .withVersion("2024.1.0").withInstanceId(0)
                        .withRequestedDeploymentState(ControllerRequestedService.ControllerRequestedServiceState.ENABLED).build()))
                .build();
        // Unstubbed calls, such as getTopology("1"), return Mockito's defaults.
        when(m_topologies.getVersions()).thenReturn(List.of("1", "2"));
        when(m_topologies.getRequestedVersion()).thenReturn("2");
        when(m_topologies.getTopology("2")).thenReturn(Optional.of(new VersionedTopology("2", Map.of("node1", new Versioned<>(node)))));
        when(m_topologies.getTopology("0")).thenReturn(Optional.of(new VersionedTopology("0", Map.of())));
        when(m_topologies.getTopology("7")).thenReturn(Optional.empty());
        when(m_topologies.promotePendingChanges()).thenReturn("3");
        LocalizedStrings strings = new LocalizedStrings(new StaticMessageSource());
        m_mvc = MockMvcBuilders.standaloneSetup(new TopologyController(m_topologies, strings, null, null))
                .setControllerAdvice(new GlobalExceptionHandler(strings)).build();
    }

    @Test
    void listsVersionsWithAliasesAndReadsTheRequestedTopologyAndOneNode() throws Exception {
        // Numbered versions come first in the service's order, followed by the requested and
        // pending aliases; the second item links by number.
        m_mvc.perform(get("/api/0.5/topologies").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.links.items[*].name").value(org.hamcrest.Matchers.contains("1", "2", "requested", "pending")))
                .andExpect(jsonPath("$.links.items[1].href").value("/api/0.5/topologies/2"));

        // "requested" resolves through getRequestedVersion to "2", and services are keyed by their
        // names.
        m_mvc.perform(get("/api/0.5/topologies/requested").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.topologyVersion.nodes.node1.role").value("worker"))
                .andExpect(jsonPath("$.topologyVersion.nodes.node1.services.vizqlserver").exists());
        // NODE1 finds node1, so node lookup ignores case, and the response keys the node by its
        // stored name.
        m_mvc.perform(get("/api/0.5/topologies/requested/nodes/NODE1").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.topologyVersion.nodes.node1").exists());
        // A node absent from the topology gives 404.
        m_mvc.perform(get("/api/0.5/topologies/requested/nodes/node9").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isNotFound());
        // An empty Optional from the service becomes 404 with RESOURCE_NOT_FOUND.
        m_mvc.perform(get("/api/0.5/topologies/7").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.error.code").value(RestApiErrorResponseCode.RESOURCE_NOT_FOUND.getValue()));
    }

    @Test
    void onlyThePendingTopologyIsPromoted() throws Exception {
        // Promoting a numbered version is refused with 405 before the service is called.
        m_mvc.perform(post("/api/0.5/topologies/2/promote").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isMethodNotAllowed())
                .andExpect(jsonPath("$.error.code").value(RestApiErrorResponseCode.METHOD_NOT_ALLOWED.getValue()));
        verify(m_topologies, never()).promotePendingChanges();

        // "Pending" in mixed case is accepted, and the answer carries the new version returned by
        // promotePendingChanges.
        m_mvc.perform(post("/api/0.5/topologies/Pending/promote").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.version").value("3"));
    }
}
