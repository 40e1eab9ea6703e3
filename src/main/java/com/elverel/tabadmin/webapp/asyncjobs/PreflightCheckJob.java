/*
 * Runs preflight checks on the installation's nodes as a two-step asynchronous job and fails the
 * job when any node reports a problem. The first step checks the requested node names and any
 * ports-check hosts, builds run parameters for each node, and submits one remote check call per
 * node to a thread pool, returning the futures keyed by node name. The second step waits on each
 * future, logs the messages, builds a per-node rollup of failures, warnings and errors, and merges
 * all responses into one that telemetry reports per check. The fields m_params, m_jobInfo and
 * m_runParametersPerNode are set by run and the first step, then read by the later methods, so run
 * must come first.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elverel.file.transfer.endpoint.PreflightCheckThriftException;
import com.elverel.file.transfer.endpoint.PreflightChecksResponse;
import com.elverel.file.transfer.filetransferservice.client.FileTransferClient;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunParameters;
import com.elverel.productversion.ProductVersion;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.preflightchecks.PreflightCheckRunParametersConverter;
import com.elverel.tabadmin.preflightchecks.PreflightChecksTelemetrySanitizer;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.webapp.asyncjobs.steps.PreflightCheckSteps;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;

import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PreflightCheckJob extends JobType {

    private static Logger s_logger = LoggerFactory.getLogger(PreflightCheckJob.class);
    private final ObjectMapper m_objectMapper;
    private final TimeoutService m_timeoutService;
    private final NodeInfoService m_nodeInfoService;
    private final ServicePortsService m_servicePortsService;
    private final ServiceEnvironment m_serviceEnvironment;
    /**
     * Deserialized job arguments, assigned at the start of run and read by every later step,
     * validation and telemetry method.
     */
    private PreflightCheckPermissionsJobParam m_params;
    private AsyncJobType m_jobInfo;
    private TSMTelemetryReporter m_reporter;
    /**
     * Run parameters keyed by node name, rebuilt by each call to performPreflightChecks and read
     * only for telemetry; nodes skipped for lacking a topology get no entry.
     */
    private Map<String, PreflightCheckRunParameters> m_runParametersPerNode;
    /**
     * Used to sanitize parameters and errors for telemetry whenever the reporter is not
     * pre-release.
     */
    private PreflightChecksTelemetrySanitizer m_sanitizer;

    @Autowired
    public PreflightCheckJob(JobStepRunner stepRunner, ObjectMapper objectMapper,
            TimeoutService timeoutService, NodeInfoService nodeInfoService,
            ServicePortsService servicePortsService, ServiceEnvironment serviceEnvironment, TSMTelemetryReporter reporter) {
        super(stepRunner);
        m_objectMapper = objectMapper;
        m_timeoutService = timeoutService;
        m_nodeInfoService = nodeInfoService;
        m_servicePortsService = servicePortsService;
        m_serviceEnvironment = serviceEnvironment;
        m_reporter = reporter;
        m_sanitizer = new PreflightChecksTelemetrySanitizer();
    }

    @Override
    public String getType() {
        return JobDefinitions.PreflightCheckJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // Deserialized before either step runs because both steps, through the helper methods,
        // read m_params and m_jobInfo.
        m_params = PreflightCheckPermissionsJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs());
        m_jobInfo = jobInfo;

        // The first step returns as soon as the tasks are submitted, so remote checks may still be
        // running when it ends.
        Map<String, Future<PreflightChecksResponse>> futureMap = m_stepRunner.runStep(
                jobInfo,
                PreflightCheckSteps.PerformPreflightChecks,
                Collections.emptyList(),
                this::performPreflightChecks);

        // The second step blocks on the futures from the first step; an exception it throws marks
        // the job as failed.
        m_stepRunner.runStep(
                jobInfo,
                PreflightCheckSteps.FinalizePreflightChecks,
                Collections.emptyList(),
                () -> finalizePreflightChecks(futureMap));
    }

    /**
     * Accepts exactly one argument, which must be a PreflightCheckPermissionsJobParam; a null
     * list, a different count or another type fails Preconditions with IllegalArgumentException.
     */
    public String serializeInput(List<Object> args) throws Exception {
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof PreflightCheckPermissionsJobParam);
        return m_objectMapper.writeValueAsString(args.get(0));
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // The step total follows the number of PreflightCheckSteps constants, so adding a constant
        // changes the progress count.
        return PreflightCheckSteps.values().length;
    }

    public Duration getDefaultTimeout(String serializedJobArgs) {
        // Ignores the serialized arguments and returns the zip-logs timeout from TimeoutService.
        return m_timeoutService.getZipLogsTimeout();
    }

    private Map<String, Future<PreflightChecksResponse>> performPreflightChecks() throws UnknownHostException {
        // A cached pool creates threads as tasks arrive, so the calls to all nodes can run at the
        // same time.
        ExecutorService executorService = Executors.newCachedThreadPool();
        Map<String, NodeInfoType> nodeInfoMap = m_nodeInfoService.getAllNodeInfo();
        Map<String, Future<PreflightChecksResponse>> futureMap = Maps.newHashMap();

        try {
            // Both validations run before any task is submitted; their exceptions are not caught
            // here and leave the step after the finally block shuts down the pool.
            Set<String> nodeNames = validateAndGetNodes(nodeInfoMap);
            validateParameterHostNameForPortsCheck(nodeInfoMap);
            // Reset on each call so run parameters from an earlier run are not reported again.
            m_runParametersPerNode = new HashMap<>();
            for (String nodeName : nodeNames) {
                s_logger.info("Node '{}'", nodeName);

                // A node with no topology version gets no future and no run parameters, so the
                // finalize step and telemetry never see it.
                if (null == nodeInfoMap.get(nodeName).getTopologyVersion()) {
                    s_logger.info("Node '{}' does not have a topology, skipping", nodeName);
                    continue;
                }
                PreflightCheckRunParameters parameters = setNodeSpecificPortsParameters(nodeName);

                //save the runParameters per node for PFC telemetry
                m_runParametersPerNode.put(nodeName, parameters);
                // The lambda captures this node's name and parameters; each catch logs and
                // rethrows, so the failure reaches future.get in the finalize step as an
                // ExecutionException.
                Callable<PreflightChecksResponse> callable = () -> {
                    NodeIdentifier nodeIdentifier = new NodeIdentifier(nodeName);
                    // A client is opened per task and closed by try-with-resources when the call
                    // returns or throws.
                    try (FileTransferClient client = createFileTransferClient(nodeIdentifier)) {
                        return client.preflightChecks(m_params.getChecksToRun(), m_params.isVerbose(),
                                PreflightCheckRunParametersConverter.toMap(parameters));
                    } catch (PreflightCheckThriftException ex) {
                        s_logger.error("Preflight check runner failed", ex);
                        throw ex;
                    } catch (TTransportException ex) {
                        s_logger.error("Failed to connect to host " + nodeIdentifier.getId(), ex);
                        throw ex;
                    } catch (Exception ex) {
                        s_logger.error("Unexpected exception", ex);
                        throw ex;
                    }
                };

                futureMap.put(nodeName, executorService.submit(callable));
            }
        } catch (RejectedExecutionException ex) {
            // If the pool rejects a task, the futures submitted so far are still returned and the
            // remaining nodes are left out of the result.
            s_logger.error("Failed to submit to executor", ex);
        } finally {
            // Shutdown executorService - it might still be running, but no more tasks can
            // be submitted
            executorService.shutdown();
        }
        return futureMap;
    }

    /**
     * Validates if user provided hostnames for ports check are relevant to Server
     * This validation is done only when "ports" is one of the checks to be run
     * @param nodeInfoTypeMap all nodes of the installation, keyed by node name
     * @throws UnknownHostException if a provided host does not belong to any node
     */
    private void validateParameterHostNameForPortsCheck(Map<String, NodeInfoType> nodeInfoTypeMap) throws UnknownHostException {
        // The check list holds strings, so ports is matched through its toString form; without a
        // ports check no host is validated.
        if (!m_params.getChecksToRun().contains(Check.ports.toString())) {
            return;
        }

        // Each value is a comma-separated list of address:port entries for one service, such as
        // "hostA:8850,hostB:8850", which yields the addresses hostA and hostB.
        Collection<String> servicesAddressAndPorts = m_params.getParameters().get(Check.ports).values();
        Set<String> allAddresses = Sets.newHashSet();

        // Collects the addresses of every node, plus localhost for this process's own node;
        // getAddresses throws ResourceNotFoundException for a node without node info.
        nodeInfoTypeMap.forEach((nodeName, nodeInfoType) -> allAddresses.addAll(getAddresses(nodeName)));

        HashSet<String> unknownHosts = Sets.newHashSet();
        for (String serviceAddressAndPort : servicesAddressAndPorts) {
            String[] addressAndPorts = serviceAddressAndPort.split(",");
            for (String addressAndPort : addressAndPorts) {
                // Only the text before the first colon is taken as the host; an entry with no
                // colon is used whole.
                String address = addressAndPort.split(":")[0];

                // Matching ignores case, so "HOSTA" is accepted for a node address "hostA".
                if (allAddresses.stream().noneMatch(nodeName -> nodeName.equalsIgnoreCase(address))) {
                    unknownHosts.add(address);
                }
            }
        }
        // All unknown hosts are gathered before throwing, so one exception names every bad host at
        // once.
        if (!unknownHosts.isEmpty()) {
            String error = String.format("\n\tThe hosts '%s' are not part of this Tableau Server installation.",
                    String.join(",", unknownHosts));
            s_logger.error(error);
            throw new UnknownHostException(error);
        }
    }

    /**
     * Without a ports check, each node gets the user's parameters object as given, with no
     * per-node narrowing.
     */
    private PreflightCheckRunParameters setNodeSpecificPortsParameters(String nodeName) {
        if (!m_params.getChecksToRun().contains(Check.ports.toString())) {
            return m_params.getParameters();
        }

        List<String> addressesForNodeId = getAddresses(nodeName);

        PreflightCheckParameters parameters = new PreflightCheckParameters();
        for (Map.Entry<String, String> serviceToAddresses : m_params.getParameters().get(Check.ports).entrySet()) {
            // With a remote port check, the tabadminagent entry is passed unchanged to every node
            // rather than filtered by address.
            if (serviceToAddresses.getKey().equals(ServiceConfiguration.TABADMINAGENT.getServiceName())
                    && m_params.isRemotePortCheck()) {
                parameters.put(serviceToAddresses.getKey(), serviceToAddresses.getValue());
            } else {
                // For other services, only the entries whose host belongs to this node are kept;
                // for "hostA:8850,hostB:8850" on a node with address hostB, only "hostB:8850" is
                // added.
                String[] addressPortArray = serviceToAddresses.getValue().split(",");
                for (String addressPort : addressPortArray) {
                    // Only the text before the first ':' is compared with this node's addresses,
                    // ignoring case, in the same way as the validation above.
                    if (addressesForNodeId.stream()
                            .anyMatch(address -> addressPort.split(":")[0].equalsIgnoreCase(address))) {
                        s_logger.info("Adding address {} for service {} to node {}", addressPort,
                                serviceToAddresses.getKey(), nodeName);
                        parameters.put(serviceToAddresses.getKey(), addressPort);
                    }
                    // Otherwise ignore the address
                }
            }
        }
        // The narrowed ports parameters replace the user's ports entry while all other checks keep
        // their user values.
        return createResultRunParameters(parameters);
    }

    /**
     * Creates PreflightCheckRunParameters to include parameters for all checks, but user provided parameters are only added
     * for ports check. For ports check the parameter is modified to only pass parameter matching the node
     * @param parameters contains the user provided parameters
     * @return the run parameters for the node
    */
    private PreflightCheckRunParameters createResultRunParameters(PreflightCheckParameters parameters) {
        // Iterates the user's parameter map, so a ports entry appears in the result only when the
        // user supplied one, and non-ports checks keep the same objects as m_params.
        PreflightCheckRunParameters updatedRunParameters = new PreflightCheckRunParameters();
        for (Map.Entry<Check, PreflightCheckParameters> entry : m_params.getParameters().entrySet()) {
            if (entry.getKey() != Check.ports) {
                updatedRunParameters.put(entry.getKey(), entry.getValue());
            } else {
                updatedRunParameters.put(entry.getKey(), parameters);
            }
        }
        return updatedRunParameters;
    }

    private List<String> getAddresses(String nodeName) {
        // The node's address list gets its primary address appended so both kinds of address can
        // be matched.
        Optional<NodeInfoType> nodeInfo = m_nodeInfoService.getNodeInfo(new NodeIdentifier(nodeName));
        return nodeInfo.map(info -> {
            List<String> nodeInfoAddresses = info.getAddresses();
            nodeInfoAddresses.add(info.getAddress());
            // localhost is added only for the node whose id matches this process's environment
            // manifest, so a host given as localhost counts as that node.
            if (m_serviceEnvironment.getEnvironmentManifest().getNodeId().equals(nodeName)) {
                nodeInfoAddresses.add("localhost");
            }
            return nodeInfoAddresses;
        }).orElseThrow(() -> new ResourceNotFoundException(
                String.format(
                        "Unable to find nodeInfo for the node id %s",
                        nodeName)));
        
    }

    /**
     * A null or empty node list means all nodes in nodeInfoMap; otherwise every requested name
     * must exist or one RuntimeException lists all missing names.
     */
    private Set<String> validateAndGetNodes(Map<String, NodeInfoType> nodeInfoMap) {
        Set<String> requestedNodes = m_params.getNodes();

        Set<String> nodeNames = Sets.newHashSet();
        Set<String> nonExistentNodes = Sets.newHashSet();
        // If the request contains nodes, check to make sure they exist
        if (requestedNodes != null && !requestedNodes.isEmpty()) {
            requestedNodes.forEach(s -> {
                if (nodeInfoMap.containsKey(s)) {
                    nodeNames.add(s);
                } else {
                    s_logger.warn("Node '{}' does not exist", s);
                    nonExistentNodes.add(s);
                }
            });
        } else {
            nodeNames.addAll(nodeInfoMap.keySet());
        }
        if (!nonExistentNodes.isEmpty()) {
            throw new RuntimeException(String.format(
                    "Node(s) '%s' do not exist.  To run preflight checks before installation of additional nodes, run the preflight-checks script on those nodes.",
                    String.join(",", nonExistentNodes)));
        }
        return nodeNames;
    }

    private void finalizePreflightChecks(Map<String, Future<PreflightChecksResponse>> futureMap) {

        StringBuilder rollupStringBuilder = new StringBuilder();
        // Sets and map start empty so collateResult can add to them even when no node answers.
        PreflightChecksResponse collatedResult = new PreflightChecksResponse();
        collatedResult.setChecksFailed(new HashSet<>());
        collatedResult.setChecksWarned(new HashSet<>());
        collatedResult.setErrorMessages(new HashMap<>());

        // future.get blocks with no timeout until that node's task finishes, so this step takes as
        // long as the slowest node.
        futureMap.forEach((node, future) -> {
            try {
                PreflightChecksResponse response = future.get();
                if (response != null) {
                    response.successMessages.forEach((check, messages) -> messages.forEach(
                            message -> s_logger.info("Node: {} Check: {} Message: {}", node, check, message)));
                    response.errorMessages.forEach((check, messages) -> messages.forEach(
                            message -> s_logger.error("Node: {} Check: {} Error: {}", node, check, message)));
                }
                // A null response is reported as a failure to connect and is left out of the
                // collated result.
                if (response == null) {
                    s_logger.error("Node: {} Failed to connect to host", node);
                    rollupStringBuilder
                            .append(String.format("\n\tNode: %s\n\t\tFailed to connect to host", node));
                } else if (response.getChecksFailedSize() > 0 || response.getChecksWarnedSize() > 0) {
                    rollupStringBuilder
                            .append(String.format("\n\tNode: %s", node));
                    if (response.getChecksFailedSize() > 0) {
                        response.errorRollupMessages.forEach((check, errors) -> {
                            rollupStringBuilder.append(String.format("\n\t\tCheck: %s", check));
                            errors.forEach(error -> rollupStringBuilder.append(String.format("\n\t\t\t%s", error)));
                        });
                    } else if (response.getChecksWarnedSize() > 0) {
                        response.getChecksWarned().forEach(check -> {
                            rollupStringBuilder.append(String.format("\n\t\tCheck: %s -- Warning: Error Executing Check", check));
                            response.getErrorMessages().get(check).forEach(errorMessage -> {
                                rollupStringBuilder.append(String.format("\n\t\t\t%s", errorMessage));
                            });
                        });
                    }
                }
                // Reached only when future.get returned, so nodes whose task threw add nothing to
                // the telemetry result.
                collateResult(collatedResult, response);
            } catch (InterruptedException ex) {
                s_logger.error("Executor thread interrupted", ex);
                rollupStringBuilder.append(String.format("\n\tNode: %s\n\t\tClient thread was interrupted", node));
            } catch (ExecutionException ex) {
                s_logger.error("Executor thread error", ex);
                rollupStringBuilder
                        .append(String.format("\n\tNode: %s\n\t\tClient thread execution failure: %s", node, ex.getCause().toString()));
            } catch (Exception ex) {
                s_logger.error("Caught exception from future", ex);
                rollupStringBuilder
                        .append(String.format("\n\tNode: %s\n\t\tClient thread threw an unexpected exception: %s", node, ex.toString()));
            }
        });
        // Telemetry runs even when nodes failed, and its exceptions are only logged so they never
        // change whether the job passes.
        try {
            reportPFCResultsUnsafe(collatedResult);
        } catch (Exception e) {
            s_logger.warn("Failed to report telemetry, this does not affect the outcome of the command.", e);
        }
        // A non-empty rollup means at least one node failed, warned, threw or did not connect; if
        // every node passed, the builder stays empty and the job succeeds.
        if (rollupStringBuilder.length() > 0) {
            // Throw an exception so the job will be marked as failed
            throw new RuntimeException(rollupStringBuilder.toString());
        }
    }

    private FileTransferClient createFileTransferClient(NodeIdentifier nodeIdentifier) throws TTransportException {
        // Optional.get throws NoSuchElementException when the node or its filetransfer port is not
        // found; inside a task this reaches the finalize step as an ExecutionException.
        String hostName = m_nodeInfoService.getNodeInfo(nodeIdentifier).get().getAddress();
        int portNum = m_servicePortsService
                .getPortType(nodeIdentifier.getId(), ServiceConfiguration.TABADMINAGENT.getServiceName(), 0,
                        "filetransfer")
                .get().getPort();
        s_logger.debug("Creating connection to host {} ({}:{})", nodeIdentifier.getId(), hostName, portNum);
        return new FileTransferClient(hostName, portNum, "ServiceCommandDelegate");
    }

    /*
     * Collates responses from different nodes into a single PreflightCheckResponse.
     * Done to report telemetry once for all Preflight checks.
     */
    private void collateResult(PreflightChecksResponse collatedResult, PreflightChecksResponse response) {
        // Null responses come from nodes that returned no response and add nothing.
        if (response == null) {
            return;
        }
        // Duplicate check names across nodes are filtered so each failed or warned check appears
        // once.
        response.getChecksFailed().stream()
                .filter(failedCheck -> !collatedResult.getChecksFailed().contains(failedCheck))
                .forEach(collatedResult::addToChecksFailed);
        response.getChecksWarned().stream()
                .filter(warnedCheck -> !collatedResult.getChecksWarned().contains(warnedCheck))
                .forEach(collatedResult::addToChecksWarned);
        response.getErrorMessages().forEach((check, listOfMessages) -> {
            if (listOfMessages != null) {
                // For a check seen on several nodes, the list from the first node is stored and
                // later nodes' messages are appended into that same list.
                collatedResult.getErrorMessages().merge(check, listOfMessages, (value, messages) -> {
                    value.addAll(messages);
                    return value;
                });
            }
        });
    }

    /*
     * Reports each preflight check that was run to telemetry.
     * @param result contains a single PreflightCheckResponse for all checks that were run.
     *
     * Error messages are looked up by the check name first, then by the check's display name.
     */
    private void reportPFCResultsUnsafe(PreflightChecksResponse result) {
        // One event is sent per requested check, covering all nodes together rather than one event
        // per node.
        for (String check : m_params.getChecksToRun()) {

            ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory("preflight_check"));
            event.setProperty("check", Check.getCheck(check).getDisplayName());
            event.setProperty("check_call_site", "PreflightCheckJob");
            event.setProperty("version", ProductVersion.getBuildString());

            //Get the result of check
            //Compare the check names as strings, ignoring case, instead of using the enum
            String checkResult = result.getChecksFailed().stream().anyMatch(check::equalsIgnoreCase) ? "Error"
                    : (result.getChecksWarned().stream().anyMatch(check::equalsIgnoreCase) ? "Warn" : "Pass");

            event.setProperty("result", checkResult);
            // The job id is sent as an int through intValue.
            event.setProperty("job_id", m_jobInfo.getId().intValue());

            // Get preflight check parameters and name
            event.setProperty("check_args", m_reporter.isPreRelease() ? m_runParametersPerNode.toString()
                    : m_sanitizer.toStringWithSanitation(m_runParametersPerNode));

            // Get only the user provided parameters and name
            event.setProperty("user_check_args", m_reporter.isPreRelease() ? m_params.getParameters().toString()
                    : m_sanitizer.toStringWithSanitation(m_params.getParameters()));

            // Get the relevant error messages and label
            List<String> errorMessages = result.getErrorMessages().get(check);
            // Error messages may be keyed by the check name or by its display name, so the display
            // name is tried when the first lookup finds nothing.
            if (errorMessages == null) {
                errorMessages = result.getErrorMessages().get(Check.getCheck(check).getDisplayName());
            }
            // check_errors is set only when there is at least one message, so passing checks carry
            // no error property.
            if (errorMessages != null && !errorMessages.isEmpty()) {
                String errorString = String.join("\n",
                        m_reporter.isPreRelease() ? errorMessages : m_sanitizer.sanitizeErrors(errorMessages));
                event.setProperty("check_errors", errorString);
            }

            // Each event goes through the reporter's on-premises-only reporting call.
            m_reporter.reportEventOnPremOnly(event);
        }
    }

}
