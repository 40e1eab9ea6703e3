/*
 * Prepares a multi-node restore from a tsbak zip archive: it writes an on-disk manifest of the
 * archive's entries with aggregated sizes, asks the backup-restore service on each target node
 * which files that node needs, checks disk space per node file system, and ships each node a
 * partial archive. The results chain together: the manifest feeds determineRequiredFiles, whose
 * roots feed checkDiskSpace and whose required-file map feeds transferFilesToRemotes, and the
 * class keeps no mutable state between these calls. Remote work goes over Thrift to each node's
 * backup-restore port and over a file transfer client to its file transfer port, with ports and
 * node addresses looked up per node. Temporary files are created in the service data directory,
 * which is also the base for relative paths sent to remotes and for the required-file names they
 * return.
 */
package com.elverel.tabadmin.webapp.restore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedSet;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.backuprestore.endpoint.CallbackInfo;
import com.elverel.backuprestore.endpoint.RequiredFilesResponse;
import com.elverel.file.transfer.endpoint.FileInfo;
import com.elverel.file.transfer.endpoint.TransferInfo;
import com.elverel.file.transfer.filetransferservice.client.FileTransferClient;
import com.elverel.files.FileUtils;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.restore.RestoreFileTransferParams;
import com.elverel.tabadmin.restore.RestoreManifestOnDisk;
import com.elverel.tabadmin.util.ZipCompressor;
import com.elverel.tabadmin.util.ZipUtils;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobConstants;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.backuprestore.RestoreTelemetryHelper;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;

import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton; all fields are final and set once in the constructor, so concurrent transfer
 * tasks can read them without coordination.
 */
@Component
public class RestoreMultiNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreMultiNode.class);

    private final ConfigurationVersionHelper m_configVersionHelper;

    private final ServicePortsService m_servicePortsService;
    /**
     * Address of this machine, sent to remote nodes as the callback address in
     * determineRequiredFiles.
     */
    private final String m_localMachineAddress;
    private final ServiceEnvironment m_serviceEnvironment;
    private final ObjectMapper m_mapper;
    private final NodeInfoService m_nodeInfoService;
    private final NodeInfoProvider m_nodeInfoProvider;
    /**
     * Supplies the connection retry count and retry delay for the backup-restore Thrift transport.
     */
    private final TimeoutService m_timeoutService;
    private final IConfiguration m_configuration;

    @Autowired
    public RestoreMultiNode(ConfigurationVersionHelper configVersionHelper,
            ServicePortsService servicePortsService,
            ServiceEnvironment serviceEnvironment,
            NodeInfoService nodeInfoService,
            NodeInfoProvider nodeInfoProvider,
            TimeoutService timeoutService,
            ObjectMapper mapper,
            IConfiguration configuration) {
        m_configVersionHelper = configVersionHelper;
        m_servicePortsService = servicePortsService;
        m_serviceEnvironment = serviceEnvironment;
        // Resolved once at construction rather than per call, so every later callback uses the
        // same address.
        m_localMachineAddress = new NetworkAddressProvider().getLocalMachineAddress();
        m_mapper = mapper;
        m_nodeInfoService = nodeInfoService;
        m_nodeInfoProvider = nodeInfoProvider;
        m_timeoutService = timeoutService;
        m_configuration = configuration;
    }

    /**
     * Generate an on-disk manifest of file / directory names in the tsbak file.
     * The manifest file will be stored in the data directory.
     */

    public RestoreManifestOnDisk generateManifestFromTsbakFile(Path tsbakFile) {
        // Any failure, including IO errors from the temp file or the zip read, ends in the outer
        // catch so callers only see unchecked exceptions.
        try {
            // Created in the data directory with a unique name; the manifest therefore never
            // collides with another run, and its path is later relativized against that same
            // directory when sent to remotes.
            Path manifestPath = Files.createTempFile(m_serviceEnvironment.getDataDir(),
                    getClass().getSimpleName(), "-manifest.txt");
            RestoreManifestOnDisk.Builder manifestBuilder = RestoreManifestOnDisk.builder(manifestPath);
            // A TreeMap keeps keys sorted, so the manifest is written in name order, and parent
            // prefixes appear before their children.
            Map<String, Long> entryNameSizeMap = new TreeMap<>(); // key: entry name, value: uncompressed size (is aggregated for a directory with the contents' values)
            long totalUncompressedSize = 0;
            try {
                // Each entry adds its size to every path prefix, so by the end each directory key
                // holds the total size of all files beneath it.
                for (ZipEntry entry : ZipCompressor.getZipEntries(tsbakFile).values()) {
                    if (entry.isDirectory()) {
                        //remove redundant '/' at the end of entry name.
                        String name = entry.getName();
                        // Zip directory entries end with '/'; trimming it makes "a/" land on the
                        // same key "a" that file entries such as "a/b.txt" add to.
                        if (name.endsWith("/")) {
                            name = name.substring(0, name.length() - 1);
                        }
                        // Adding zero still creates the key, so empty directories appear in the
                        // manifest with size 0.
                        updateEntrySizeMap(entryNameSizeMap, name, 0L);
                    } else { // this is a file
                        // For a file "a/b/c.txt" of 10 bytes this adds 10 to "a", "a/b" and
                        // "a/b/c.txt"; a second file "a/d.txt" of 5 bytes then leaves "a" at 15.
                        updateEntrySizeMap(entryNameSizeMap, entry.getName(), entry.getSize());
                        totalUncompressedSize += entry.getSize();
                    }
                }
            } catch (ZipException e) {
                // A malformed archive is handed to the ZipUtils helper together with the archive
                // path so it can report the bad format.
                ZipUtils.checkInvalidZipFormatExceptionAndRethrow(e, tsbakFile);
            }

            // The whole map is built before anything is written, since a directory's size is only
            // final after every entry beneath it has been seen.
            for (Map.Entry<String, Long> e : entryNameSizeMap.entrySet()) {
                manifestBuilder.put(e.getKey(), e.getValue());
            }

            // Telemetry reads the aggregated map, so directory keys already carry their full
            // content sizes.
            recordArchiveTelemetry(tsbakFile, totalUncompressedSize, entryNameSizeMap);

            return manifestBuilder.build();
        } catch (Exception e) {
            // Ensure this method doesn't throw any checked exceptions.
            Throwables.throwIfUnchecked(e);
            // Unchecked exceptions were rethrown unchanged by the previous line; only checked ones
            // reach here and get wrapped.
            throw new RuntimeException(e);
        }
    }

    /**
     * Populate {@code entryNameSizeMap} after resolving file size of a nested subdirectory with contents sizes.
     * @param path can be a file or a directory
     */
    private void updateEntrySizeMap(Map<String, Long> entryNameSizeMap, String path, long size) {
        // Splitting "a/b/c" gives ["a", "b", "c"]; the loop rebuilds the prefixes "a", "a/b" and
        // "a/b/c" and adds the size to each.
        String[] pathSegments = path.split("/");
        // The first segment is handled outside the loop so that no leading '/' is added before it.
        StringBuilder currentSegment = new StringBuilder(pathSegments[0]);
        addValueToMap(entryNameSizeMap, currentSegment.toString(), size);
        for (int i = 1; i < pathSegments.length; ++i) {
            currentSegment.append("/").append(pathSegments[i]);
            addValueToMap(entryNameSizeMap, currentSegment.toString(), size);
        }
    }

    /**
     * Calculate value that is being stored in entryNameSize map. The calculation is performed in the following way:
     * if entry already exists in map, then sum the value in the map and new size and put the sum value in the map as the new one
     * if entry doesn't exist in map, then put size into the map.
     */
    private void addValueToMap(Map<String, Long> map, String key, long valueToAdd) {
        // A missing key counts as zero, so the first add simply stores the size.
        Long existingValue = map.get(key);
        Long valueToInsert = existingValue == null ? valueToAdd : existingValue + valueToAdd;
        map.put(key, valueToInsert);
    }

    private void recordArchiveTelemetry(Path tsbak, long totalUncompressedSize, Map<String, Long> entryNameSizeMap) {
        // The compressed size is the length of the archive file on disk, while the uncompressed
        // size is the sum of file entry sizes collected by the caller.
        RestoreTelemetryHelper.setArchiveSizeCompressed(tsbak.toFile().length());
        RestoreTelemetryHelper.setArchiveSizeUncompressed(totalUncompressedSize);

        // These lookups rely on the aggregated map: a top-level directory key such as "dataengine"
        // already holds the total of everything under it, and a name absent from the archive
        // reports 0.
        long pgdumpSize = Optional.ofNullable(entryNameSizeMap.get("workgroup.pg_dump")).orElse(0L);
        RestoreTelemetryHelper.setPgdumpSizeUncompressed(pgdumpSize);

        long dataengineSize = Optional.ofNullable(entryNameSizeMap.get("dataengine")).orElse(0L);
        RestoreTelemetryHelper.setDataengineSizeUncompressed(dataengineSize);

        long sosSize = Optional.ofNullable(entryNameSizeMap.get("sos")).orElse(0L);
        RestoreTelemetryHelper.setSosSizeUncompressed(sosSize);
    }

    /**
     * Determines the required files and file system roots for each node impacted by the restore operation,
     * grouping the services by the node they are restored to.
     */
    public RequiredFilesAndFileSystemRoots determineRequiredFiles(Path tsbakPath, RestoreManifestOnDisk manifest, TopologyDeployment servicesOnNodes) {
        // ArrayListMultimap appends rather than replaces, so this node ends up with its own
        // services plus those of every external node.
        ArrayListMultimap<String, ServiceIdentity> multimap = ArrayListMultimap.create();
        // Lowercased so that external-node services are keyed by the same id form as the topology
        // uses for this node.
        final String thisNode = m_nodeInfoProvider.getUniqueNodeIdentifier().toLowerCase();
        // Create a "node name to list of services running on that node" map.
        for (NodeIdentifier nodeIdent : servicesOnNodes.getNodeIdentifiers()) {
            final String nodeId = nodeIdent.getId();
            final ImmutableCollection<ServiceIdentity> serviceIdentities = servicesOnNodes.getServiceIdentities().get(nodeId);

            // services of external nodes are handled by this node
            String targetNodeId = NodeIdentifier.isExternalNode(nodeId) ? thisNode : nodeId;
            // Each node id in the multimap gets one remote determineRequiredFiles call below, and
            // external nodes never get their own call.
            multimap.putAll(targetNodeId, serviceIdentities);
        }
        // The result is built up by merging one partial result per node, so an empty topology
        // returns empty collections.
        RequiredFilesAndFileSystemRoots combined = new RequiredFilesAndFileSystemRoots();
        for (String nodeId : multimap.keySet()) {
            // The per-node calls run one after another; the first failure propagates and stops the
            // rest.
            RequiredFilesAndFileSystemRoots response = determineRequiredFiles(tsbakPath, manifest, nodeId, multimap.get(nodeId));
            combined.merge(response);
        }
        return combined;
    }

    /**
     * Zip up required files and send to each node that needs them.
     */
    public void transferFilesToRemotes(Map<String, Path> required, Set<NodeFileSystemRoot> remoteRoots, Path tsbakPath) {
        // Required-file map keys are node ids, and each value is the local file listing what that
        // node needs from the archive.
        LOGGER.debug("Transferring files to remote nodes '{}'", required.keySet());
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // compute sum of all required bytes plus a 10% margin. Compare made in bytes.
        long requiredBytesForParallel = (long) (remoteRoots.stream().map(root -> root.getRequiredBytes()).mapToLong(l -> l).sum() * 1.1);
        long availableBytes = m_serviceEnvironment.getDataDir().toFile().getUsableSpace();
        String readableRequiredBytesForParallel = FileUtils.getHumanReadableFileSize(requiredBytesForParallel, RoundingMode.CEILING);
        String readableAvailableBytes = FileUtils.getHumanReadableFileSize(availableBytes, RoundingMode.DOWN);
        boolean inParallel = availableBytes > requiredBytesForParallel;
        if (inParallel) {
            LOGGER.debug("Transferring in parallel: need {}, have {}", readableRequiredBytesForParallel, readableAvailableBytes);
        } else {
            LOGGER.debug("Transferring in series: would need {} for parallel, only have {}", readableRequiredBytesForParallel, readableAvailableBytes);
        }
        for (Map.Entry<String, Path> e : required.entrySet()) {
            // Each task builds and sends one node's partial archive on the default async executor.
            CompletableFuture<Void> sendFuture = CompletableFuture.runAsync(() -> transferFilesToRemote(e.getKey(), tsbakPath, e.getValue()));
            futures.add(sendFuture);
            if (!inParallel) {
                try {
                    // In series mode each transfer must finish before the next starts, so at most
                    // one partial archive exists locally at a time; a failure here stops the
                    // remaining nodes.
                    sendFuture.get();
                } catch (Exception ex) {
                    Throwables.throwIfUnchecked(ex);
                    throw new RuntimeException(ex);
                }
            }
        }

        // In series mode all futures are already done, so this wait only matters in parallel mode;
        // a failure in any task surfaces here as an ExecutionException, wrapped below.
        CompletableFuture<Void> allSendFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()]));
        try {
            allSendFutures.get(); // wait for everything to complete
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
        LOGGER.debug("Finished transferring files to remote nodes '{}'", required.keySet());
    }

    protected int getFileTransferPort(final String nodeId) {
        // Looks up instance 0 of the file transfer service's "filetransfer" port for the node, and
        // fails with the node id in the message if none is configured.
        PortType portType = m_servicePortsService.getPortType(nodeId,
                RestoreJobConstants.FILE_TRANSFER_SERVICE, 0, "filetransfer")
                .orElseThrow(() -> new RuntimeException(String.format("Unable to retrieve agent file transfer port for node: %s", nodeId)));
        return portType.getPort();
    }

    public int getLocalFileTransferPort() {
        // Used as the callback port handed to remote nodes so they can send files back to this
        // one.
        return getFileTransferPort(m_nodeInfoProvider.getUniqueNodeIdentifier());
    }

    /**
     * Zip up required files and send to a node that needs them.
     */
    public void transferFilesToRemote(final String nodeId, final Path tsbakPath, final Path requiredFile) {
        LOGGER.debug("Transferring files to remote node {}", nodeId);
        // Kept outside the try so the finally block can delete the temp file whether or not the
        // transfer succeeded.
        Path partialTsbakPath = null;
        try {
            // The node id in the prefix keeps concurrent partial archives for different nodes
            // distinguishable in the data directory.
            partialTsbakPath = Files.createTempFile(m_serviceEnvironment.getDataDir(), tsbakPath.getFileName() + "-" + nodeId,
                    ".partialtsbak");

            // Writes into the partial archive only the entries of the full archive that the node's
            // required-file list names.
            ZipUtils.createPartialTsbak(tsbakPath, requiredFile, partialTsbakPath);
            final String remoteAddress = getMachineAddressFromNodeId(nodeId);
            final int remoteFileTransferPort = getFileTransferPort(nodeId);
            LOGGER.debug("Transferring file {} to address:port on node {}: {}:{}", partialTsbakPath, nodeId, remoteAddress, remoteFileTransferPort);
            // The partial archive arrives on the remote under the original tsbak file name, not
            // under its local temp name.
            String remotePartialName = tsbakPath.getFileName().toString();
            transferFileToRemoteBackupRestoreService(partialTsbakPath, remotePartialName, remoteAddress, remoteFileTransferPort);
            LOGGER.debug("Partial {} is on node {} as {}", partialTsbakPath, nodeId, remotePartialName);
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        } finally {
            if (partialTsbakPath != null) {
                // Deleted quietly so a cleanup error cannot hide the exception from the transfer
                // itself.
                org.apache.commons.io.FileUtils.deleteQuietly(partialTsbakPath.toFile());
            }
        }
    }

    @VisibleForTesting
    String transferFileToRemoteBackupRestoreService(final Path localFile, String remoteMachineAddress, int remoteFileTransferPort) {
        // A random UUID prefix gives each upload a distinct remote name, so repeated uploads of
        // the same local file do not overwrite each other; the name is returned so the caller can
        // refer to the file on the remote.
        String remoteName = UUID.randomUUID().toString() + "-" + localFile.getFileName().toString();
        transferFileToRemoteBackupRestoreService(localFile, remoteName, remoteMachineAddress, remoteFileTransferPort);
        return remoteName;
    }

    @VisibleForTesting
    void transferFileToRemoteBackupRestoreService(final Path localFile, String remoteName, String remoteMachineAddress, int remoteFileTransferPort) {
        // The client is closed by try-with-resources whether or not the three steps below
        // complete.
        try (FileTransferClient remoteClient = new FileTransferClient(remoteMachineAddress, remoteFileTransferPort, "RestoreFileTransferHandler")) {
            // The local path is sent relative to the data directory, so localFile has to lie
            // inside it; both temp files in this class are created there.
            RestoreFileTransferParams params = new RestoreFileTransferParams(RestoreFileTransferParams.Service.TABADMINCONTROLLER,
                    m_serviceEnvironment.getDataDir().relativize(localFile).toString(),
                    RestoreFileTransferParams.Service.BACKUPRESTORE, remoteName,
                    RestoreFileTransferParams.FileType.GENERIC_FILE);
            LOGGER.debug("Transferring to backuprestore: {}", params);
            FileInfo fileInfo = new FileInfo();
            // The transfer parameters travel as JSON in the file name field of the request.
            fileInfo.setFileName(m_mapper.writeValueAsString(params));
            // The steps run in a fixed order: initTransfer opens the transfer, send streams the
            // bytes, and processFile asks the remote to act on the finished file.
            TransferInfo transferInfo = remoteClient.initTransfer("RestoreFileTransferHandler", fileInfo);
            remoteClient.send(transferInfo, localFile.toFile());

            LOGGER.debug("Telling backuprestore to process: {}", params);
            remoteClient.processFile(transferInfo);
            LOGGER.debug("Done transferring to backuprestore: {}", params);
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Use the backuprestore service on the remote node to get the required files for that node.
     */
    RequiredFilesAndFileSystemRoots determineRequiredFiles(Path tsbakPath, RestoreManifestOnDisk manifest, String nodeId,
            Collection<ServiceIdentity> serviceIdentities) {
        // Kept outside the try so the finally block can close it on every path.
        TTransport transport = null;
        final String backupName = tsbakPath.getFileName().toString();
        // Services are sent to the remote as their string forms; duplicates collapse in the set.
        final Set<String> servicesToRestore = serviceIdentities.stream()
                .map(ServiceIdentity::toString)
                .collect(Collectors.toSet());
        try {
            final int serverPort = BackupRestoreHelper.getBackupRestorePort(m_servicePortsService, nodeId);
            final String remoteAddress = getMachineAddressFromNodeId(nodeId);
            LOGGER.debug("backuprestore address:port on node {}: {}:{}", nodeId, remoteAddress, serverPort);

            // Retry count and delay come from TimeoutService, so a node that is still starting
            // gets several connection attempts.
            transport = BackupRestoreHelper.getBackupRestoreClientTransport(remoteAddress, serverPort, m_configuration, 0,
                    m_timeoutService.getRestoreConnectionRetryCount(), m_timeoutService.getSocketConnectionRetryDelay());

            BackupRestore.Client client = new BackupRestore.Client(new TBinaryProtocol(transport));

            LOGGER.debug("Starting 'determineRequiredFiles' call on node {}, backupName '{}', servicesToRestore '{}', with {} entries in manifest",
                    nodeId, backupName, servicesToRestore, manifest.getItemCount());
            // The manifest is uploaded first under a unique remote name, because the remote call
            // below refers to it by that name.
            String remoteManifestName = transferFileToRemoteBackupRestoreService(manifest.getManifestFile(), remoteAddress, getFileTransferPort(nodeId));
            int localPort = getLocalFileTransferPort();
            // Callback info gives the remote this machine's address and file transfer port, so it
            // can send its result file back.
            CallbackInfo fileTransferCallbackInfo = new CallbackInfo(m_localMachineAddress, localPort);
            RequiredFilesResponse response = client.determineRequiredFiles(backupName, remoteManifestName, servicesToRestore, fileTransferCallbackInfo);

            // The response names a file; it is resolved against the local data directory, so the
            // caller works with a local path keyed by this node id.
            Path required = m_serviceEnvironment.getDataDir().resolve(response.getRequiredFileName());
            Map<String, Path> filesForThisNode = new HashMap<>();
            filesForThisNode.put(nodeId, required);
            Map<String, Long> requiredSizes = response.getRequiredSizes();
            Map<String, Long> availableSizes = response.getAvailableSizes();
            // One root per key of requiredSizes, paired with the available size the remote
            // reported for the same root.
            Set<NodeFileSystemRoot> roots = requiredSizes.keySet()
                    .stream()
                    .map(root -> new NodeFileSystemRoot(nodeId, root, requiredSizes.get(root), availableSizes.get(root)))
                    .collect(Collectors.toSet());
            return new RequiredFilesAndFileSystemRoots(filesForThisNode, roots);
        } catch (Exception e) {
            // Logged here with the node id because the rethrown exception alone does not say which
            // node failed.
            LOGGER.error("Exception while running 'determineRequiredFiles' on node " + nodeId, e);
            // Ensure this method doesn't throw any checked exceptions.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        } finally {
            // Runs on success and failure alike, so "Finished" only marks the end of the attempt.
            LOGGER.debug("Finished 'determineRequiredFiles' call on node {}, backupName '{}', servicesToRestore '{}', with {} entries in manifest",
                    nodeId, backupName, servicesToRestore, manifest.getItemCount());
            if (transport != null) {
                transport.close();
            }
        }
    }

    /**
     * Roots on one node that share a file system root are checked together. For example, C:\data
     * needing 40 GB and C:\logs needing 30 GB share key (node, C:\); with 60 GB available the 70
     * GB total exceeds it and an exception is thrown, even though each root alone would fit.
     */
    public static void checkDiskSpace(Set<NodeFileSystemRoot> roots) {
        roots.forEach(r -> LOGGER.info("Disk space required: {}", r.toString(true)));
        Map<NodeRootKey, NodeRootValue> nodeRootMap = new HashMap<>();
        for (NodeFileSystemRoot root : roots) {
            NodeRootKey key = new NodeRootKey(root);
            NodeRootValue value = nodeRootMap.get(key);
            if (value == null) {
                // Creates the group for a key on first sight and adds the root to it in the same
                // step.
                nodeRootMap.put(key, value = new NodeRootValue());
            }
            value.addRoot(root);
        }
        List<NodeRootValue> insufficientValues = new ArrayList<>();
        nodeRootMap.values().stream()
                .filter(value -> value.getTotalRequiredBytes() > value.getAvailableBytes())
                .forEach(value -> insufficientValues.add(value));
        if (!insufficientValues.isEmpty()) {
            throw new InsufficientDiskSpaceException(insufficientValues);
        }
    }

    public String getMachineAddressFromNodeId(String nodeId) {
        try {
            // An absent node info makes get() throw NoSuchElementException, which is unchecked and
            // is rethrown unchanged.
            Optional<NodeInfoType> otherNode = m_nodeInfoService.getNodeInfo(nodeId);
            LOGGER.debug("Getting machine address for node '{}'", nodeId);
            return otherNode.get().getAddress();
        } catch (Exception e) {
            // Ensure this method doesn't throw any checked exceptions.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Private class because map keys don't have fallback compare-on-members behavior; this is the same thing as
     * a binary tuple except the get/equals/hashcode methods have domain-specific names.
     */
    private final static class NodeRootKey {
        private final String m_node;
        private final Path m_root;

        private NodeRootKey(NodeFileSystemRoot root) {
            // Keys on node name plus the file system root of the root name, so different
            // directories on one drive share a key.
            m_node = root.getNodeName();
            // convert to path for comparison using equals(), hashCode()
            m_root = Paths.get(root.getRootName()).getRoot();
        }

        @Override
        public int hashCode() {
            return (m_node == null ? 0 : m_node.hashCode()) ^ (m_root == null ? 0 : m_root.hashCode());
        }

        @Override
        public boolean equals(Object other) {
            // The instanceof test also rejects null before the cast.
            if (!(other instanceof NodeRootKey)) {
                return false;
            }
            if (this == other) {
                return true;
            }
            NodeRootKey otherKey = (NodeRootKey) other;
            return Objects.equals(this.m_node, otherKey.m_node)
                    && Objects.equals(this.m_root, otherKey.m_root);
        }
    }

    /**
     * Accumulates one key's roots; required bytes are summed, while available bytes are taken from
     * the most recently added root.
     */
    private static class NodeRootValue {
        private final List<NodeFileSystemRoot> m_roots = new ArrayList<>();
        private long m_totalRequiredBytes = 0;
        private long m_availableBytes = 0;

        private void addRoot(NodeFileSystemRoot root) {
            m_roots.add(root);
            m_totalRequiredBytes += root.getRequiredBytes();
            // Roots in a group share one file system root, so the available value is overwritten
            // rather than summed.
            m_availableBytes = root.getAvailableBytes();
        }

        private List<NodeFileSystemRoot> getRoots() {
            return m_roots;
        }

        private long getTotalRequiredBytes() {
            return m_totalRequiredBytes;
        }

        private long getAvailableBytes() {
            return m_availableBytes;
        }
    }

    /**
     * Bean-style class to group together the data that is ultimately returned by
     * {@link #determineRequiredFiles(Path, RestoreManifestOnDisk, TopologyDeployment)}
     */
    public static class RequiredFilesAndFileSystemRoots {

        /**
         * Node id to the local file listing that node's required archive entries.
         */
        private final Map<String, Path> m_requiredFiles;
        private final Set<NodeFileSystemRoot> m_roots;

        public RequiredFilesAndFileSystemRoots() {
            // The TreeSet orders roots by NodeFileSystemRoot.compareTo, so roots with the largest
            // shortfall come first, and roots comparing equal collapse into one.
            this(new HashMap<>(), new TreeSet<>());
        }

        public RequiredFilesAndFileSystemRoots(Map<String, Path> requiredFiles, Set<NodeFileSystemRoot> roots) {
            // The given map and set are stored as passed, and merge mutates them in place.
            m_requiredFiles = requiredFiles;
            m_roots = roots;
        }

        public Map<String, Path> getRequiredFiles() {
            return m_requiredFiles;
        }

        public Set<NodeFileSystemRoot> getRoots() {
            return m_roots;
        }

        public void merge(RequiredFilesAndFileSystemRoots other) {
            // A node id present in both results keeps the path from other.
            m_requiredFiles.putAll(other.m_requiredFiles);
            m_roots.addAll(other.m_roots);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RequiredFilesAndFileSystemRoots that = (RequiredFilesAndFileSystemRoots) o;
            return Objects.equals(m_requiredFiles, that.m_requiredFiles) &&
                    Objects.equals(m_roots, that.m_roots);
        }

        @Override
        public int hashCode() {
            return Objects.hash(m_requiredFiles, m_roots);
        }
    }

    public static class InsufficientDiskSpaceException extends RuntimeException {

        private final SortedSet<NodeFileSystemRoot> m_insufficientRoots;

        public InsufficientDiskSpaceException(List<NodeRootValue> insufficientValues) {
            // The message is built before the fields, since super() must be the first statement.
            super(generateMessage(insufficientValues));
            Set<NodeFileSystemRoot> insufficientRoots = new HashSet<>();
            insufficientValues.forEach(value -> insufficientRoots.addAll(value.getRoots()));
            // Copying into an ImmutableSortedSet orders the failing roots by shortfall, largest
            // first, and prevents later changes.
            m_insufficientRoots = ImmutableSortedSet.copyOf(insufficientRoots);
        }

        private static String generateMessage(List<NodeRootValue> insufficientRoots) {
            List<String> msgLines = new ArrayList<>();
            // For each failing group: one line per root, then the group's total required and
            // available space, all joined with the platform line separator.
            for (NodeRootValue value : insufficientRoots) {
                for(NodeFileSystemRoot root : value.getRoots()) {
                    msgLines.add(root.toRequiredString(false));
                }
                msgLines.add("Total disk space required: " + FileUtils.getHumanReadableFileSize(value.getTotalRequiredBytes(), RoundingMode.CEILING));
                msgLines.add("Available disk space: " + FileUtils.getHumanReadableFileSize(value.getAvailableBytes(), RoundingMode.DOWN));
            }
            return String.join(System.lineSeparator(), msgLines);
        }

        public Set<NodeFileSystemRoot> getInsufficientRoots() {
            return m_insufficientRoots;
        }
    }

    public static class NodeFileSystemRoot implements Comparable<NodeFileSystemRoot> {

        private final String m_nodeName;
        private final String m_rootName;
        private final long m_requiredBytes;
        private final long m_availableBytes;

        public NodeFileSystemRoot(final String nodeName, final String rootName, final long requiredBytes, final long availableBytes) {
            m_nodeName = nodeName;
            m_rootName = rootName;
            m_requiredBytes = requiredBytes;
            m_availableBytes = availableBytes;
        }

        public String getNodeName() { return m_nodeName; }
        public String getRootName() { return m_rootName; }
        public long getRequiredBytes() { return m_requiredBytes; }
        public long getAvailableBytes() { return m_availableBytes; }
        /**
         * Positive when space is short; for 2000 required and 1500 available the delta is 500.
         */
        public long getDeltaBytes() { return m_requiredBytes - m_availableBytes; }
        public boolean isSufficient() { return m_availableBytes >= m_requiredBytes; }

        @Override
        public String toString() {
            return toString(false);
        }

        public String toString(boolean precise) {
            // Available space is rounded down while required space and the shortfall are rounded
            // up, so the readable figures never show more headroom than exists.
            String readableAvailable = FileUtils.getHumanReadableFileSize(m_availableBytes, RoundingMode.DOWN);
            final StringBuilder sb = new StringBuilder()
                    .append(toRequiredString(precise));
            sb.append(", ").append(readableAvailable).append(" available");
            // In precise mode the exact byte counts follow the readable sizes, as "(1500 bytes)".
            if (precise) {
                sb.append(" (").append(m_availableBytes).append(" bytes)");
            }
            // The shortfall part appears only when available bytes are below required bytes;
            // equality counts as sufficient.
            if (!isSufficient()) {
                String readableDelta = FileUtils.getHumanReadableFileSize(getDeltaBytes(), RoundingMode.CEILING);
                sb.append(" (").append(readableDelta).append(" less than required");
                if (precise) {
                    sb.append(" (").append(getDeltaBytes()).append(" bytes)");
                }
                sb.append(")");
            }
            return sb.toString();
        }

        /**
         * Produces "Node <node> root <root>: <size> required", with the exact byte count appended
         * in precise mode.
         */
        public String toRequiredString(boolean precise) {
            String readableRequired = FileUtils.getHumanReadableFileSize(m_requiredBytes, RoundingMode.CEILING);
            StringBuilder sb = new StringBuilder()
                    .append("Node ").append(m_nodeName)
                    .append(" root ").append(m_rootName)
                    .append(": ").append(readableRequired).append(" required");

            if (precise) {
                sb.append(" (").append(m_requiredBytes).append(" bytes)");
            }

            return sb.toString();
        }

        /**
         * Fixed order: node name, root name, required, available, shortfall; the last three as
         * readable sizes rounded as in toString.
         */
        public List<String> getSerializedExceptionArguments() {
            final String readableRequired = FileUtils.getHumanReadableFileSize(m_requiredBytes, RoundingMode.CEILING);
            final String readableAvailable = FileUtils.getHumanReadableFileSize(m_availableBytes, RoundingMode.DOWN);
            final String readableDelta = FileUtils.getHumanReadableFileSize(getDeltaBytes(), RoundingMode.CEILING);
            return ImmutableList.of(m_nodeName, m_rootName, readableRequired, readableAvailable, readableDelta);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NodeFileSystemRoot that = (NodeFileSystemRoot) o;
            // Compares all four fields, while compareTo compares only the shortfall and the two
            // names.
            return Objects.equals(m_nodeName, that.m_nodeName) &&
                    Objects.equals(m_rootName, that.m_rootName) &&
                    Objects.equals(m_requiredBytes, that.m_requiredBytes) &&
                    Objects.equals(m_availableBytes, that.m_availableBytes);
        }

        @Override
        public int hashCode() {
            return Objects.hash(m_nodeName, m_rootName, m_requiredBytes, m_availableBytes);
        }

        @Override
        public int compareTo(NodeFileSystemRoot o) {
            // With shortfalls of 500 and -200 bytes, -500 sorts before 200, so the short root
            // comes first; ties fall back to node name, then root name.
            return ComparisonChain.start()
                    // invert these so listings roll up from worst disk space situation
                    .compare(-getDeltaBytes(), -o.getDeltaBytes())
                    .compare(m_nodeName, o.m_nodeName)
                    .compare(m_rootName, o.m_rootName)
                    .result();
        }
    }
}
