/*
 * Initializes the elastic server by making a Thrift call to the backuprestore service on a node
 * that runs elasticserver. run first narrows the cluster topology to the elastic server nodes. It
 * then builds one filter from their ids, and the optional enable step and the matching disable
 * step both use it. The connect step opens a transport and hands it to the trigger step, which
 * closes it when the call ends, so each run uses a single connection. Every stage goes through the
 * inherited step runner, which tracks the job's progress one step at a time.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.base.Throwables;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.asyncjobs.steps.ElasticServerInitSteps;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs elastic server initialization through the backuprestore service on an elastic server node.
 * Steps:
 * (1) Enable elasticserver and backuprestore on the elastic server nodes (optional)
 * (2) Connect to backuprestore
 * (3) Trigger the initialization
 * (4) Disable the enabled services again (optional)
 **/
@Component
public class InitializeElasticServerJob extends JobType {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(InitializeElasticServerJob.class);

    /**
     * Injected collaborators, assigned once in the constructor and shared by every run of this
     * component.
     */
    private final TimeoutService m_timeoutService;
    private final TopologyService m_topologyService;
    private final ServiceStatusWatcher m_serviceStatusWatcher;
    private final ServicePortsService m_servicePortsService;
    private final NodeInfoService m_nodeInfoService;
    private final IConfiguration m_configuration;

    @Autowired
    public InitializeElasticServerJob(
            JobStepRunner stepRunner, TimeoutService timeoutService, TopologyService topologyService,
            ServiceStatusWatcher serviceStatusWatcher, ServicePortsService servicePortsService,
            NodeInfoService nodeInfoService, IConfiguration configuration) {
        super(stepRunner);

        m_timeoutService = timeoutService;
        m_topologyService = topologyService;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_servicePortsService = servicePortsService;
        m_nodeInfoService = nodeInfoService;
        m_configuration = configuration;
    }

    @Override
    public String getType() {
        return JobDefinitions.InitializeElasticServerJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // The default entry point always enables the required services before the initialization
        // and disables them after it.
        run(jobInfo, true);
    }

    public void run(AsyncJobType jobInfo, boolean startRequiredServices) throws Exception {
        S_LOGGER.info("Enabling elastic server");

        // Throws IllegalStateException before any step runs when the cluster has no elastic server
        // node.
        TopologyDeployment elasticNodes = getElasticNodesInfo();
        List<String> elasticNodeIds = getElasticNodeIds(elasticNodes);
        // Example: with node ids [nodeA], the filter accepts an instance on nodeA whose base name
        // is the elasticserver or backuprestore service name. It rejects those services on any
        // other node and any other service on nodeA.
        BiPredicate<String, ServiceIdentity> requiredServicesFilter = getRequiredServicesFilter(elasticNodeIds);

        if (startRequiredServices) {
            startupRequiredServices(jobInfo, requiredServicesFilter);
        }

        // The trigger step uses and closes the transport this step returns, so the two steps must
        // stay in this order.
        TTransport transport =
            m_stepRunner.runStep(jobInfo, ElasticServerInitSteps.ConnectToBackupRestoreService,
                    Collections.emptyList(),
                    () -> connectToBackupRestoreService(elasticNodes));

        m_stepRunner.runStep(jobInfo, ElasticServerInitSteps.TriggerElasticServerInitialize,
                Collections.emptyList(),
                () -> triggerInitialize(transport, elasticNodes));

        // Uses the same filter as the enable step, so it targets the same node and service pairs.
        if (startRequiredServices) {
            stopRequiredServices(jobInfo, requiredServicesFilter);
        }
    }

    public String serializeInput(List<Object> jobSpecificArgs) throws Exception {
        return null;
    }

    public int getTotalSteps(final AsyncJobType jobInfo, boolean startRequiredServices) {
        // Skipping the enable and disable steps runs two fewer steps; for example, four step
        // constants would give a total of 2.
        return startRequiredServices ? getTotalSteps(jobInfo) : getTotalSteps(jobInfo) - 2;
    }

    @Override
    public int getTotalSteps(final AsyncJobType jobInfo) {
        // Counts every step constant, which matches a run where both the enable and disable steps
        // happen.
        return ElasticServerInitSteps.values().length;
    }

    public Duration getDefaultTimeout(String serializedJobArgs) {
        // Ignores the serialized arguments; the timeout comes only from the timeout service.
        return m_timeoutService.getElasticServerInitTimeout();
    }

    private BiPredicate<String, ServiceIdentity> getRequiredServicesFilter(List<String> elasticNodeIds) {
        List<String> servicesNeeded = Arrays.asList(
                ServiceConfiguration.ELASTICSERVER.getServiceName(),
                ServiceConfiguration.BACKUPRESTORE.getServiceName()
        );

        // Both conditions must hold: the service base name must be one of the two names, and the
        // node id must belong to an elastic node.
        return (node, service) -> servicesNeeded.contains(service.getBaseName()) && elasticNodeIds.contains(node);
    }

    private void startupRequiredServices(final AsyncJobType jobInfo,
                                         final BiPredicate<String, ServiceIdentity> filter) throws Exception {
        S_LOGGER.info("Enabling elasticserver and backuprestore");

        m_stepRunner.runStep(jobInfo, ElasticServerInitSteps.EnableNeededServices,
                Collections.emptyList(),
                () -> enableServices(filter));
    }

    private void stopRequiredServices(final AsyncJobType jobInfo,
                                      final BiPredicate<String, ServiceIdentity> filter) throws Exception {
        S_LOGGER.info("Disabling elasticserver and backuprestore");

        m_stepRunner.runStep(jobInfo, ElasticServerInitSteps.DisableServices, Collections.emptyList(),
                () -> disableServices(filter));
    }

    private void enableServices(BiPredicate<String, ServiceIdentity> filter) throws Exception {
        // Enables the matching instances through the topology service, then waits on a status
        // watcher built with the same filter, so the step ends only after waitForServices returns.
        m_topologyService.enableMaintenanceInstances(filter);
        m_serviceStatusWatcher.getBuilder().withServiceFilter(filter).waitForServices();
    }

    private void disableServices(BiPredicate<String, ServiceIdentity> filter) throws Exception {
        // Mirrors enableServices: disables the matching instances and waits on the watcher with
        // the same filter.
        m_topologyService.disableServiceInstances(filter);
        m_serviceStatusWatcher.getBuilder().withServiceFilter(filter).waitForServices();
    }

    private TopologyDeployment getElasticNodesInfo() throws Exception {
        // Lists the services on every node in the cluster, then keeps only the entries for
        // elasticserver.
        TopologyDeployment currentTopology = TopologyDeployment.enumerateServicesOnNodes(m_topologyService);
        TopologyDeployment elasticServerTopology = currentTopology.filterByServiceName(
                ServiceConfiguration.ELASTICSERVER.getServiceName());
        if (elasticServerTopology.isEmpty()) {
            throw new IllegalStateException("There are no elastic server nodes in the cluster.");
        }
        return elasticServerTopology;
    }

    private List<String> getElasticNodeIds(final TopologyDeployment elasticNodes) throws Exception {
        List<String> elasticNodeIds = new ArrayList<String>();
        // The ids collected here are the node ids the required-services filter compares against.
        for (NodeIdentifier node : elasticNodes.getNodeIdentifiers()) {
            elasticNodeIds.add(node.getId());
        }
        return elasticNodeIds;
    }

    private TTransport connectToBackupRestoreService(final TopologyDeployment elasticNodes) throws Exception {
        // Connects to the first node identifier only, and this get() depends on the emptiness
        // check in getElasticNodesInfo. The node info lookup below also calls get(), so a node
        // without info fails with NoSuchElementException.
        NodeIdentifier elasticNode = elasticNodes.getNodeIdentifiers().stream().findFirst().get();
        int port = getBackupRestorePort(elasticNode);
        String routableAddress = m_nodeInfoService.getNodeInfo(elasticNode).get().getAddress();

        S_LOGGER.info("Connecting to backup restore on node {} and port {}", routableAddress, port);

        return BackupRestoreHelper.getBackupRestoreClientTransport(routableAddress, port, m_configuration);
    }

    private int getBackupRestorePort(NodeIdentifier nodeId) {
        // Looks up the "primary" port of backuprestore instance 0 on that node; if no port is
        // found, the step fails with a RuntimeException that names the node.
        PortType portType =
            m_servicePortsService.getPortType(
                    nodeId.getId(), ServiceConfiguration.BACKUPRESTORE.getServiceName(), 0, "primary")
                    .orElseThrow(() -> new RuntimeException(String.format("Unable to retrieve backuprestore service port for node: %s", nodeId)));

        return portType.getPort();
    }

    private void triggerInitialize(TTransport transport, TopologyDeployment elasticNodes) {
        try {
            BackupRestore.Client client = new BackupRestore.Client(new TBinaryProtocol(transport));
            // Passes the string form of the first service identity held by the elastic-only
            // topology.
            client.runElasticInitialization(elasticNodes.getServiceIdentities().values().stream().findFirst().get().toString());
        } catch (TException e) {
            // An unchecked Thrift failure is rethrown as it is; any other is wrapped in a
            // RuntimeException.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        } finally {
            // Closes the transport whether the call succeeds or fails, so the transport cannot be
            // used after this step.
            transport.close();
        }
    }
}
