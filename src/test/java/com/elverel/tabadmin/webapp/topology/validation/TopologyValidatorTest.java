package com.elverel.tabadmin.webapp.topology.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableMap;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.ControllerRequestedService.ControllerRequestedServiceState;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.exceptions.InvalidTopologyException;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.cluster.MultinodeWithoutZookeeperHAWarning;
import com.elverel.tabadmin.webapp.topology.validation.constraints.node.MaxPGSQLConstraint;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class TopologyValidatorTest
{
    private static final String PGSQL = ServiceConfiguration.PGSQL.getServiceName();
    private static final String ZOOKEEPER = ServiceConfiguration.ZOOKEEPER.getServiceName();

    private final ClusterPropertiesService m_clusterProperties = mock(ClusterPropertiesService.class);
    private TopologyValidator m_validator;

    @BeforeEach
    void setUp()
    {
        when(m_clusterProperties.getInitializationState()).thenReturn(InitializationStateType.Initialized);
        List<ITopologyConstraint> constraints = Arrays.asList(new MaxPGSQLConstraint(), new MultinodeWithoutZookeeperHAWarning());
        TopologyConstraintFactory factory = new TopologyConstraintFactory(
                IConfiguration.getIConfigurationFromProperties(new Properties()), constraints);
        m_validator = new TopologyValidator(factory, m_clusterProperties);
        ReflectionTestUtils.setField(m_validator, "m_statusWatcher", mock(ServiceStatusWatcher.class));
    }

    private static ControllerRequestedService service(String name, int instanceId)
    {
        return new ControllerRequestedService.Builder().withName(name).withVersion("1.0.0").withInstanceId(instanceId)
                .withRequestedDeploymentState(ControllerRequestedServiceState.ENABLED).build();
    }

    /** A topology of nodes node1..nodeN, the i-th holding the i-th list of services. */
    @SafeVarargs
    private static VersionedTopology topology(List<ControllerRequestedService>... nodeServices)
    {
        Map<String, Versioned<ClusterNode>> nodes = new HashMap<>();
        for (int i = 0; i < nodeServices.length; i++)
        {
            nodes.put("node" + (i + 1), new Versioned<>(new ClusterNode.Builder().withHostName("host" + (i + 1))
                    .withServices(nodeServices[i]).build()));
        }
        return new VersionedTopology("1", nodes);
    }

    private static IConfigurationSettings config(Map<String, Object> values)
    {
        return new ConfigurationSettingsImpl(new HashMap<>(values));
    }

    @Test
    void errorViolationRejectsTopology() throws Exception
    {
        VersionedTopology twoPgsql = topology(Arrays.asList(service(PGSQL, 0), service(PGSQL, 1)));

        List<ViolatedTopologyConstraint> violated = m_validator.validate(twoPgsql, config(ImmutableMap.of()));
        assertEquals(1, violated.size());
        assertEquals("MaxPGSQLConstraint", violated.get(0).getName());
        assertThrows(InvalidTopologyException.class,
                     () -> m_validator.validateAndThrowIfError(twoPgsql, config(ImmutableMap.of())));
    }

    @Test
    void warningIsReportedButDoesNotReject() throws Exception
    {
        VersionedTopology threeNodesOneZk = topology(Arrays.asList(service(PGSQL, 0), service(ZOOKEEPER, 0)),
                                                     Collections.emptyList(), Collections.emptyList());

        List<ViolatedTopologyConstraint> violated = m_validator.validate(threeNodesOneZk, config(ImmutableMap.of()));
        assertEquals(1, violated.size());
        assertEquals(TopologyConstraintSeverity.WARNING, violated.get(0).getSeverity());
        m_validator.validateAndThrowIfError(threeNodesOneZk, config(ImmutableMap.of()));
    }

    @Test
    void uninitializedServerOrDisabledValidationPassesEverything() throws Exception
    {
        VersionedTopology twoPgsql = topology(Arrays.asList(service(PGSQL, 0), service(PGSQL, 1)));

        assertTrue(m_validator.validate(twoPgsql, config(ImmutableMap.of("topology.validation_disabled", true))).isEmpty());

        when(m_clusterProperties.getInitializationState()).thenReturn(InitializationStateType.Uninitialized);
        assertTrue(m_validator.validate(twoPgsql, config(ImmutableMap.of())).isEmpty());
    }
}
