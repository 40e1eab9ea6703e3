/*
 * Runs the cluster-wide ziplogs job: each selected server node's agent is asked, over
 * file-transfer clients, to build a log archive, each node's partial is pulled back into a
 * job-specific temp directory, and the partials are merged into one zip under the data directory
 * with host folders renamed to node IDs. run drives three steps through the step runner in a fixed
 * order (generate, assemble, write), then records the archive's metadata in the archive store and
 * stores a JSON response carrying the archive ID as the job's specific data. One error map, keyed
 * by host or path, collects per-host failures from every step, including from worker threads.
 * Those errors are written into errors.txt inside the zip and, once the archive is stored, make
 * the job fail. Telemetry reporting is best-effort and never fails the job.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elverel.file.transfer.endpoint.FileInfo;
import com.elverel.file.transfer.endpoint.TNonFatalFileTransferException;
import com.elverel.file.transfer.endpoint.TransferInfo;
import com.elverel.file.transfer.filetransferservice.client.FileTransferClient;
import com.elverel.service.INodeInfoProvider;
import com.elverel.service.ServiceActions;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.service.ICurrentServiceInstanceProvider;
import com.elverel.tabadmin.service.ServiceCommandDelegateParams;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.telemetry.TSMEventGenerator;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.util.AddToZip;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.ZiplogsSteps;
import com.elverel.tabadmin.webapp.config.BackupRestoreConfigurationUtils;
import com.elverel.tabadmin.webapp.impl.ArchiveStore;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;
import com.elverel.tabadmin.ziplogs.ZipLogsJobSpecificData;
import com.elverel.tabadmin.ziplogs.ZiplogsArchive;
import com.elverel.telemetry.client.ProductUsageEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ZipLogs Wrapper
 * <p>
 * Expected Input: ZiplogsJobParam
 * Expected Standard Output: ZipLogsJobSpecificData
 */
@Component
@SuppressFBWarnings(value = "NP_NULL_PARAM_DEREF", justification = "TFS 1198553")
public class ZiplogsJob extends JobType
{
	private static Logger s_logger = LoggerFactory.getLogger(ZiplogsJob.class);
	/**
	 * Passed to every host's request when the params ask to zip core services; otherwise each host
	 * gets an empty set.
	 */
	private static final ImmutableSet<String> CORE_AND_MAINTENANCE_SERVICES =
		ImmutableSet.<String>builder().addAll(ServiceConfiguration.CORE_SERVICES)
									  .addAll(ServiceConfiguration.MAINTENANCE_SERVICES)
									  .build();
	/**
	 * Used for both the log line and the exception when nodesToZip is given but holds no non-blank
	 * names.
	 */
	private static final String NO_NODES_SPECIFIED = "No nodes specified";

	private final ObjectMapper m_objectMapper;
	private final INodeInfoProvider m_nodeInfoProvider;
	private final ServerNodeStore m_serverNodeStore;
	private final ServicePortsService m_servicePortsService;
	private final ICurrentServiceInstanceProvider m_currentServiceInstanceProvider;
	/**
	 * Read to decide whether web file I/O is enabled and to validate the fixed archive path in
	 * storeArchive.
	 */
	private final IConfiguration m_springEnvironment;
	/**
	 * Records archive metadata and hands back the integer ID that becomes the job's response.
	 */
	private final ArchiveStore m_archiveStore;
	private final TimeoutService m_timeoutService;
	private final NodeInfoService m_nodeInfoService;
	private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
	private final PostgresTopologyHelper m_postgresTopologyHelper;
	private final TopologyStore m_topologyStore;
	private final TSMTelemetryReporter m_tsmTelemetryReporter;

	@Autowired
	public ZiplogsJob(final JobStepRunner stepRunner,
			final ObjectMapper objectMapper,
			final INodeInfoProvider nodeInfoProvider,
			final ServerNodeStore serverNodeStore,
			final ServicePortsService servicePortsService,
			final ICurrentServiceInstanceProvider currentServiceInstanceProvider,
			final IConfiguration springEnvironment,
			final ArchiveStore archiveStore,
			final TimeoutService timeoutService,
			final NodeInfoService nodeInfoService,
			final ExternalPostgresConfiguration externalPostgresConfiguration,
			final PostgresTopologyHelper postgresTopologyHelper,
			final TopologyStore topologyStore,
			final TSMTelemetryReporter tsmTelemetryReporter)
	{
		// The base class keeps the runner as m_stepRunner, which generateClusterZiplogs uses for
		// the three ziplogs steps.
		super(stepRunner);

		m_objectMapper = objectMapper;
		m_nodeInfoProvider = nodeInfoProvider;
		m_serverNodeStore = serverNodeStore;
		m_servicePortsService = servicePortsService;
		m_currentServiceInstanceProvider = currentServiceInstanceProvider;
		m_springEnvironment = springEnvironment;
		m_archiveStore = archiveStore;
		m_timeoutService = timeoutService;
		m_nodeInfoService = nodeInfoService;
		m_externalPostgresConfiguration = externalPostgresConfiguration;
		m_postgresTopologyHelper = postgresTopologyHelper;
		m_topologyStore = topologyStore;
		m_tsmTelemetryReporter = tsmTelemetryReporter;
	}

	@Override
	public String getType()
	{
		return JobDefinitions.ZiplogsJob.toString();
	}

	@Override
	public void run(final AsyncJobType jobInfo) throws InterruptedException
	{
		// Stays null when generation throws, so storeArchive then records a size of 0 and no path.
		Path archive = null;
		JobStatusType status = JobStatusType.Succeeded;
		Optional<Exception> archiveException = Optional.empty();
		// A TreeMap, so the final failure message lists hosts in sorted order; worker threads
		// write to it only through the synchronized recordError.
		Map<String, List<String>> errors = new TreeMap<>();

		try {
			// A generation failure is captured, not thrown, so archive metadata with a Failed
			// status is still stored before the exception is rethrown.
			archive = generateClusterZiplogs(jobInfo, errors);
		} catch (Exception ex) {
			status = JobStatusType.Failed;
			archiveException = Optional.of(ex);
		}

		jobInfo.setStatus(status);

		try {
			// The archive must be stored first because the response embeds the ID the store
			// assigns.
			final int id = storeArchive(ZiplogsJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs()), archive, status);
			final ZiplogsJobParam params = ZiplogsJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs());
			final String zipLogsCommandResponse = generateResponse(id);
			jobInfo.setJobTypeSpecificData(zipLogsCommandResponse);
			reportToTelemetry(jobInfo.getId(), params);
		} catch (Exception inner) {
			s_logger.warn("Error recording archive metadata. Message {}", inner.getMessage());
			// When storing fails, a generation exception takes precedence over the storing one;
			// checked exceptions are wrapped in RuntimeException.
			Throwables.throwIfUnchecked(archiveException.orElse(inner));
			throw new RuntimeException(archiveException.orElse(inner));
		}

		// Rethrown only after metadata was stored, so a failed job still leaves an archive record.
		if (archiveException.isPresent()) {
			Throwables.throwIfUnchecked(archiveException.get());
			throw new RuntimeException(archiveException.get());
		}

		// Per-host errors do not stop the archive but fail the job afterwards; for example
		// {"hostA": ["timeout", "refused"]} yields "\n\thostA:\n\t\ttimeout\n\t\trefused".
		if (!errors.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (final Map.Entry<String, List<String>> entry : errors.entrySet()) {
				sb.append("\n\t").append(entry.getKey()).append(":\n\t\t").append(String.join("\n\t\t", entry.getValue()));
			}
			throw new RuntimeException(sb.toString());
		}
	}

	private void reportToTelemetry(final int jobId, final ZiplogsJobParam params)
	{
		// Every exception is caught and logged, so telemetry cannot change the job's outcome.
		try{
			ProductUsageEvent event = TSMEventGenerator.generateZiplogsEvent(jobId, params);
			m_tsmTelemetryReporter.reportEventOnPremOnly(event);
		} catch (Exception e){
			s_logger.warn("Failed - Recording ZiplogsJob telemetry.", e);
		}
	}
	@VisibleForTesting
	public String generateResponse(final int id) throws JsonProcessingException {
		// The response carries the archive ID and whether external Postgres is enabled, serialized
		// with the shared mapper.
		final ZipLogsJobSpecificData response = new ZipLogsJobSpecificData();
		response.setJobId(id);
		response.setIsExternalRdsEnabled(m_externalPostgresConfiguration.isEnabled());
		return m_objectMapper.writeValueAsString(response);
	}

	private int storeArchive(final ZiplogsJobParam jobParams, final Path archive, final JobStatusType status) throws Exception {
		Path outputPath = archive;

		// The archive is moved to a configured fixed location only when web file I/O is disabled,
		// otherwise it stays where it was written; a null write path falls back to the archive's
		// own file name, which is a random UUID with ".zip".
		if (!BackupRestoreConfigurationUtils.isTSMWebFileIOEnabled(m_springEnvironment)) {
			String writePath = jobParams.getWritePath();
			if (writePath == null) {
				writePath = archive.getFileName().toString();
			}
			outputPath = BackupRestoreConfigurationUtils.validateFixedFile(m_springEnvironment, "basefilepath.log_archive",
																		   writePath, false);
			s_logger.info("Storing ziplogs archive at fixed file location {}", outputPath);
			// Files.copy in the fallback below throws if the target already exists, so any earlier
			// file at the fixed path is removed first.
			Files.deleteIfExists(outputPath);
			try {
				Files.move(archive, outputPath, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.copy(archive, outputPath);
				Files.delete(archive);
			}
		}

		long size = 0;
		try {
			// requireNonNull turns a failed generation (no archive) into an exception caught
			// below, leaving size at 0.
			size = Files.size(Objects.requireNonNull(outputPath));
		} catch (Exception ex) {
			s_logger.warn("Error getting size of archive {}.  Message: {}", outputPath, ex.getMessage());
		}

		ZiplogsArchive.Builder builder = new ZiplogsArchive.Builder()
				.withCreationTimestamp(Instant.now()).withSizeInBytes(size)
				.withJobParams(jobParams)
				.withJobStatus(status)
				.withDescription(jobParams.getDescription());

		// The path is only set when there is one, so a failed generation records no path.
		if (outputPath != null)
			builder = builder.withPath(outputPath);

		return m_archiveStore.addArchive(builder.build());
	}

	@VisibleForTesting
	Path generateClusterZiplogs(final AsyncJobType jobInfo, final Map<String, List<String>> errors) throws Exception
	{
		// Each Optional.get() below throws NoSuchElementException when the local node record or
		// its agent file-transfer port (instance 0) is absent.
		final String localNodeId = m_nodeInfoProvider.getUniqueNodeIdentifier();
		final Host localhost = m_serverNodeStore.getLocalServerNode().get().getData();
		final int localPort = m_servicePortsService.getPortType(localNodeId,
				ServiceConfiguration.TABADMINAGENT.getServiceName(), 0, "filetransfer").get().getPort();
		// The params sent to hosts are extended with the Postgres master node ID, computed once
		// here for all hosts.
		final AugmentedZiplogsJobParam augmentedParams = getZiplogsJobParamWithMasterPgsqlHost(jobInfo);

		// The local client stays open across all three steps because the first two use it;
		// try-with-resources closes it afterwards.
		try (FileTransferClient localClient =
				 new FileTransferClient(localhost.getCanonicalAddress(), localPort, "ServiceCommandDelegate")) {
			// Carries the ZIPLOGS action and the serialized augmented params; getHostPartials
			// serializes this object into the transfer's file name.
			final ServiceCommandDelegateParams scDelegateParams =
					new ServiceCommandDelegateParams(ServiceActions.Enum.ZIPLOGS,
													 m_objectMapper.writeValueAsString(augmentedParams),
													 "ziplogsParams.properties", "ziplogsParams");
			final ZiplogsJobParam params = ZiplogsJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs());
			final Map<Host, TransferInfo> hostToTransferResults =
					m_stepRunner.runStep(jobInfo, ZiplogsSteps.GenerateZiplogsArchive, Collections.emptyList(),
										 () -> getHostPartials(params, localClient, scDelegateParams, errors));

			final Set<Path> hostPartials =
					m_stepRunner.runStep(jobInfo, ZiplogsSteps.AssembleZiplogsArchive, Collections.emptyList(),
										 () -> processHostPartialTransferResults(jobInfo.getId(), localClient,
																				 hostToTransferResults, errors));

			Path archivePath;
			archivePath = m_stepRunner.runStep(jobInfo, ZiplogsSteps.WriteZiplogsToDisk, Collections.emptyList(),
											   () -> combineHostPartials(jobInfo.getId(), hostPartials, errors));
			return archivePath;
		}
	}

	/**
	 * Validates the node filter, opens one transfer per selected node on the local client, and
	 * runs each remote request on the common fork-join pool, blocking until all finish; returns
	 * host to transfer info for the assemble step.
	 */
	@VisibleForTesting
	public Map<Host, TransferInfo> getHostPartials(final ZiplogsJobParam params, final FileTransferClient localClient,
												   final ServiceCommandDelegateParams scDelegateParams,
												   final Map<String, List<String>> errors) throws Exception
	{
		final Map<Host, TransferInfo> hostToTransferResults = Maps.newHashMap();

		FileInfo fileInfo = new FileInfo();
		// One FileInfo, whose file name is the serialized delegate params, is shared by every
		// host's transfer.
		fileInfo.setFileName(m_objectMapper.writeValueAsString(scDelegateParams));

		final Map<String, Host> serverNodes = m_serverNodeStore.getServerNodes();

		// An empty set means no filter, so every server node is zipped.
		Set<String> nodesToZip = Collections.emptySet();
		if (Objects.nonNull(params.getNodesToZip())) {
			// Names are trimmed, lowercased and blanks dropped: " NodeA, ,node2 " becomes
			// {"nodea", "node2"}, while "," becomes empty and throws. Matching against server node
			// keys is exact, so a key with uppercase letters can never match.
			nodesToZip = Arrays.stream(params.getNodesToZip().split(",")).map(e -> e.trim().toLowerCase())
							   .filter(e -> !Strings.isNullOrEmpty(e)).collect(Collectors.toSet());

			if (nodesToZip.isEmpty()) {
				s_logger.error(NO_NODES_SPECIFIED);
				throw new RuntimeException(NO_NODES_SPECIFIED);
			}

			// All names are checked before any transfer starts, so one unknown name fails the step
			// with no host contacted.
			final Set<String> serverNodeNames = serverNodes.keySet();
			final List<String> invalidNodes = nodesToZip.stream().filter(n -> !serverNodeNames.contains(n))
														.collect(Collectors.toList());
			if (!invalidNodes.isEmpty()) {
				final String errMsg = "Invalid nodes specified: " + String.join(", ", invalidNodes);
				s_logger.error(errMsg);
				throw new RuntimeException(errMsg);
			}
		}

		final List<CompletableFuture<Void>> hostZiplogFutures = new ArrayList<>();
		for (Map.Entry<String, Host> entry : serverNodes.entrySet()) {
			// With a filter, nodes outside it are skipped; null host records are skipped with a
			// warning either way.
			if (!nodesToZip.isEmpty() && !nodesToZip.contains(entry.getKey())) {
				s_logger.debug("Skipping {}", entry.getKey());
				continue;
			}
			if (entry.getValue() == null) {
				s_logger.warn("Null host record for {}", entry.getKey());
				continue;
			}

			s_logger.info("Zipping {}", entry.getKey());

			try {
				final int remotePort = m_servicePortsService.getPortType(entry.getKey(),
						ServiceConfiguration.TABADMINAGENT.getServiceName(), 0, "filetransfer").get().getPort();

				// The transfer is opened locally before the remote call and recorded at once, so
				// the assemble step still processes it even if the remote request later fails.
				final TransferInfo transferInfo = localClient.initTransfer("ServiceCommandDelegate", fileInfo);
				hostToTransferResults.put(entry.getValue(), transferInfo);
				// runAsync without an executor uses ForkJoinPool.commonPool(); callHost catches
				// its own exceptions, so these futures complete normally for the failures it
				// handles.
				final CompletableFuture<Void> hostZiplogFuture =
						CompletableFuture.runAsync(getHostZiplogsRunnable(entry.getValue().getCanonicalAddress(), remotePort,
																		  transferInfo,
																		  params.isZipCoreServices() ? CORE_AND_MAINTENANCE_SERVICES :
																		  Collections.emptySet(), errors));
				hostZiplogFutures.add(hostZiplogFuture);
			} catch (Exception ex) {
				// A failed port lookup or transfer setup is recorded for this node and the loop
				// moves on to the next.
				recordError(errors, entry.getKey(), ex, "Error calling ziplogs on host %s.  Error message: %s",
							entry.getKey(), ex.getMessage());
			}
		}

		final CompletableFuture<Void> allHostZiplogFutures = CompletableFuture
				.allOf(hostZiplogFutures.toArray(new CompletableFuture[hostZiplogFutures.size()]));

		// allOf over an empty array completes at once, so no selected hosts returns an empty map.
		allHostZiplogFutures.get();
		return hostToTransferResults;
	}

	/**
	 * For each transfer, has the local client process the received file, then moves the directory
	 * named by the transfer ID out of the service temp dir into the job temp dir under the host's
	 * canonical address; one host's failure is recorded and the rest continue.
	 */
	@VisibleForTesting
	public Set<Path> processHostPartialTransferResults(final Integer jobId, final FileTransferClient localClient,
													   final Map<Host, TransferInfo> hostToTransferResults,
													   final Map<String, List<String>> errors) throws IOException
	{
		final ServiceEnvironment currentService = m_currentServiceInstanceProvider.getCurrentServiceEnvironment();

		final Path renamedHostPartialsDir = getJobUniqueTempDir(jobId);
		final Set<Path> hostPartialDirs = Sets.newHashSet();

		for (Host host : hostToTransferResults.keySet()) {
			final TransferInfo transferResult = hostToTransferResults.get(host);

			try {
				s_logger.debug("Processing host archive from {}", host.getCanonicalAddress());
				localClient.processFile(transferResult);
				// The received partial is expected at tempDir/transferId after processFile
				// returns.
				final Path originalHostPartialDir = currentService.getTempDir().resolve(transferResult.getTransferId());
				// Renaming by host address gives each partial a host-named directory, which
				// createRewriteMap later maps to a node ID.
				final Path renamedHostPartialDir = renamedHostPartialsDir.resolve(host.getCanonicalAddress());
				Files.move(originalHostPartialDir, renamedHostPartialDir);
				hostPartialDirs.add(renamedHostPartialDir);
			} catch (Exception e) {
				recordError(errors, host.getCanonicalAddress(), e, "%s", e.getMessage());
			}
		}

		return hostPartialDirs;
	}

	// Called concurrently from the per-host ziplogs tasks, so access to the shared error map is serialized.
	private static synchronized void recordError(final Map<String, List<String>> errors, final String errorItem,
									final Exception e, final String errorMessage, final Object... data)
	{
		// With no format args the message is logged verbatim, so a '%' in remote error text is not
		// treated as a format specifier.
		s_logger.warn(data.length == 0 ? errorMessage : String.format(errorMessage, data), e);
		// Being static synchronized, this locks on the class, so all job instances and worker
		// threads share one lock.
		List<String> errorList = errors.get(errorItem);
		if (errorList == null) {
			errors.put(errorItem, errorList = new ArrayList<>());
		}
		// The stored text is the exception's message when one is given, else the unformatted
		// message, which for callHost's non-fatal errors is the remote error string itself.
		errorList.add(e != null ? e.getMessage() : errorMessage);
	}

	/**
	 * Zips every host partial directory, each with its own path-rewrite map, appends errors.txt
	 * when errors exist, and always deletes the job temp dir; returns the new archive's path.
	 */
	@VisibleForTesting
	public Path combineHostPartials(final Integer jobId, final Set<Path> hostPartialDirs,
									final Map<String, List<String>> errors) throws IOException
	{
		final ServiceEnvironment currentService = m_currentServiceInstanceProvider.getCurrentServiceEnvironment();
		// A random UUID name keeps archives from separate jobs from colliding in dataDir/ziplogs.
		final Path ziplogsArchive = currentService.getDataDir().resolve("ziplogs").resolve(UUID.randomUUID() + ".zip");
		Files.createDirectories(ziplogsArchive.getParent());

		// Maps each node's address to its node ID; Collectors.toMap throws IllegalStateException
		// if two nodes report the same address.
		final Map<String, String> hostnameToNodeIdMap =
				m_nodeInfoService.getAllNodeInfo().entrySet().stream()
								 .collect(Collectors.toMap(e -> e.getValue().getAddress(), e -> e.getKey()));

		try (ZipOutputStream zipOutputStream = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(ziplogsArchive.toFile())))) {
			// BEST_SPEED favours speed over compressed size.
			zipOutputStream.setLevel(Deflater.BEST_SPEED);

			for (Path hostPartialDir : hostPartialDirs) {
				final AddToZip.Dir dir = AddToZip.getFileStructure(hostPartialDir.toFile());
				final Map<String, String> rewriteMap = createRewriteMap(dir, hostnameToNodeIdMap);
				s_logger.debug("rewriteMap:{}", rewriteMap.entrySet().stream()
														  .map(e -> "\n\t" + e.getKey() + " -> " + e.getValue())
														  .collect(Collectors.joining()));
				// A host directory that fails to add is recorded, and the other hosts are still
				// written.
				try {
					AddToZip.addFile(zipOutputStream, hostPartialDir.toFile(), rewriteMap);
				} catch (Exception e) {
					recordError(errors, hostPartialDir.toAbsolutePath().toString(), e,
								"Could not add zip file entry for %s: %s", hostPartialDir, e.toString());
				}
			}

			// Written after all host directories so errors.txt includes those from every step,
			// this one included.
			processErrors(errors, zipOutputStream);

			zipOutputStream.flush();
		} finally {
			// getJobUniqueTempDir recreates the directory if it is missing, so this delete works
			// even when the assemble step never ran.
			FileUtils.deleteDirectory(getJobUniqueTempDir(jobId).toFile());
		}

		return ziplogsArchive;
	}

	// Build the path prefixes to rewrite when adding a host's files to the ziplogs archive.
	private static Map<String, String> createRewriteMap(final AddToZip.Dir dir,
														final Map<String, String> hostnameToNodeIdMap)
	{
		// A LinkedHashMap keeps the service-log prefixes ahead of the hostname prefix in iteration
		// order.
		Map<String, String> rewriteMap = new LinkedHashMap<>();

		// Map service logs path: <services>/<service>/logs/<service base name>/ to <services>/<service>/logs/
		AddToZip.Dir servicesDir = null;
		try {
			// The host partial's first subdirectory is taken as the services directory; an empty
			// directory throws NoSuchElementException, which only skips the service rewrites.
			servicesDir = getFirstSubDir(dir);
		} catch (NoSuchElementException e) {
			s_logger.warn("Couldn't get first subdirectory of " + dir.getPath(), e);
		}
		if (servicesDir != null) {
			final Set<String> serviceNames = servicesDir.getDirs().keySet();
			final String tabadminagentName = ServiceConfiguration.TABADMINAGENT.getServiceName();
			// Service rewrites are added only when a subdirectory name starts with the agent's
			// service name; otherwise none are added.
			final Optional<String> tabadminagent =
					serviceNames.stream().filter(n -> n.startsWith(tabadminagentName)).findFirst();
			if (tabadminagent.isPresent()) {
				final String servicesDirPath = servicesDir.getPath() + "/";
				for (String serviceName : serviceNames) {
					String serviceNamePrefix = ServiceIdentity.valueOf(serviceName).getBaseName(); // strip instance number
					// For services path P and service S with base name B, "P/S/logs/B/" becomes
					// "P/S/logs/"; a gateway's logs are looked up under "httpd" instead of its
					// base name.
					if (serviceNamePrefix.equals("gateway")) {
						serviceNamePrefix = "httpd";
					}
					final String serviceLogsPath = servicesDirPath + serviceName + "/logs/";
					rewriteMap.put(serviceLogsPath + serviceNamePrefix + "/", serviceLogsPath);
				}
				// The agent's node_logs directory is lifted to a logs directory directly under the
				// services path.
				rewriteMap.put(servicesDirPath + tabadminagent.get() + "/node_logs/", servicesDirPath + "logs/");
			}
		}

		// Map hostname directory to the node ID
		String hostname = null;
		try {
			// The top-level directory name is taken as the host name and rewritten only when it
			// matches a node's address; otherwise it keeps its name.
			hostname = getFirstDirName(dir);
		} catch (NoSuchElementException e) {
			s_logger.warn("Couldn't get first directory name of " + dir.getPath(), e);
		}
		if (hostname != null) {
			final String nodeId = hostnameToNodeIdMap.get(hostname);
			if (nodeId != null) {
				rewriteMap.put(hostname + "/", nodeId + "/");
			}
		}

		return rewriteMap;
	}

	private static String getFirstDirName(final AddToZip.Dir dir)
	{
		// iterator().next() throws NoSuchElementException on an empty directory; createRewriteMap
		// catches it.
		return dir.getDirs().keySet().iterator().next();
	}

	private static AddToZip.Dir getFirstSubDir(AddToZip.Dir dir)
	{
		return dir.getDirs().values().iterator().next();
	}

	private static void processErrors(final Map<String, List<String>> errors, final ZipOutputStream outputStream)
	{
		// Output is each key followed by ":", then each message on its own tab-indented line.
		if (!errors.isEmpty()) {
			try {
				ZipEntry entry = new ZipEntry("errors.txt");
				outputStream.putNextEntry(entry);
				// The writer is only flushed, never closed, because closing it would close the zip
				// stream before closeEntry and the final flush.
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(outputStream));
				for (Map.Entry<String, List<String>> e : errors.entrySet()) {
					pw.println(e.getKey() + ":");
					for (String msg : e.getValue()) {
						pw.println("\t" + msg);
					}
				}
				pw.flush();
				outputStream.closeEntry();
			} catch (IOException ioe) {
				// A failure here is only logged, so the archive is still returned without
				// errors.txt.
				s_logger.warn("Could not write ziplogs entry for errors.txt: {}", ioe.getMessage());
				s_logger.trace("Could not write ziplogs entry for errors.txt", ioe);
			}
		}
	}

	/**
	 * Returns dataDir/ziplogTmp-<jobId> (job 42 gives ziplogTmp-42), creating it on first use so
	 * the assemble and write steps share the same directory.
	 */
	private Path getJobUniqueTempDir(final Integer jobId) throws IOException
	{
		final ServiceEnvironment currentService = m_currentServiceInstanceProvider.getCurrentServiceEnvironment();

		Path jobUniqueTempDir = currentService.getDataDir().resolve("ziplogTmp-" + jobId);
		if (!Files.exists(jobUniqueTempDir)) {
			Files.createDirectory(jobUniqueTempDir);
		}
		return jobUniqueTempDir;
	}

	@VisibleForTesting
	public Runnable getHostZiplogsRunnable(final String remoteHost, final int remotePort,
										   final TransferInfo transferInfo, final Set<String> servicesToZip,
										   final Map<String, List<String>> errors)
	{
		// The call is deferred so it runs on whichever thread CompletableFuture.runAsync picks.
		return () -> callHost(remoteHost, remotePort, transferInfo, servicesToZip, errors);
	}

	private static void callHost(final String remoteHost, final int remotePort, final TransferInfo transferInfo,
								 final Set<String> servicesToZip, final Map<String, List<String>> errors)
	{
		// Each remote host gets its own client, closed once its request returns or fails.
		try (final FileTransferClient remoteClient = new FileTransferClient(remoteHost, remotePort, "ServiceCommandDelegate")) {
			s_logger.debug("Requesting ziplogs from {}:{}", remoteHost, remotePort);
			remoteClient.requestFileFromServices(transferInfo, servicesToZip);
		} catch (TNonFatalFileTransferException e) {
			// Non-fatal transfer errors are recorded one per message, with no exception attached.
			for (String error : e.errors) {
				recordError(errors, remoteHost, null, error);
			}
		} catch (Exception e) {
			// Any other failure is recorded once for the host; nothing is thrown to the caller.
			recordError(errors, remoteHost, e, "Failed to collect ziplogs from %s with %s", remoteHost, e);
		}
	}

	public String serializeInput(final List<Object> args) throws Exception
	{
		// Exactly one argument of type ZiplogsJobParam is accepted; anything else throws
		// IllegalArgumentException.
		Preconditions.checkArgument(args != null);
		Preconditions.checkArgument(args.size() == 1);
		Preconditions.checkArgument(args.get(0) instanceof ZiplogsJobParam);
		return m_objectMapper.writeValueAsString(args.get(0));
	}

	@Override
	public int getTotalSteps(final AsyncJobType jobInfo)
	{
		// Counts every ZiplogsSteps constant, whatever the job's arguments.
		return ZiplogsSteps.values().length;
	}

	public Duration getDefaultTimeout(final String serializedJobArgs)
	{
		// The serialized arguments are ignored; every job gets the configured ziplogs timeout.
		return m_timeoutService.getZipLogsTimeout();
	}

	private AugmentedZiplogsJobParam getZiplogsJobParamWithMasterPgsqlHost(final AsyncJobType jobInfo) throws Exception
	{
		// Both stay at these defaults when external Postgres is enabled, so no master ID is sent
		// and Postgres data is never included, whatever was requested.
		String masterPgsqlNodeId = null;
		boolean includePgData = false;

		ZiplogsJobParam params = ZiplogsJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs());

		if (!m_externalPostgresConfiguration.isEnabled()) {
			TopologyDeployment currentTopology =
					TopologyDeployment.enumerateServicesOnNodes(m_serverNodeStore, m_topologyStore);
			try {
				masterPgsqlNodeId = m_postgresTopologyHelper.getMasterNodeId(currentTopology).getId();
				s_logger.debug("Master repository node ID: {}", masterPgsqlNodeId);
			} catch (IllegalStateException noMasterException) {
				// An IllegalStateException from the helper is read as no master, and the local
				// node is used instead.
				masterPgsqlNodeId = m_nodeInfoProvider.getUniqueNodeIdentifier();
				s_logger.debug("No Master node id, defaulting to this node: {}", masterPgsqlNodeId);
			}
			includePgData = params.isWithPostgresqlData();
		}
		// Every requested field is copied unchanged except the Postgres data flag, and the master
		// node ID is appended.
		return new AugmentedZiplogsJobParam(params.isWithNetstatInfo(), includePgData, params.isWithLatestDump(),
											params.isWithMSInfo(), params.getMinimumDate(), params.getStartDate(),
											params.getEndDate(), params.getDescription(), params.getNode(),
											params.getNodesToZip(), params.isZipCoreServices(), params.getWritePath(),
											masterPgsqlNodeId);
	}
}
