// Stand-in for the backup/restore service (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeservices;

import com.google.common.base.Preconditions;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.backuprestore.endpoint.CallbackInfo;
import com.elverel.backuprestore.endpoint.CleanupCounts;
import com.elverel.backuprestore.endpoint.CleanupPorts;
import com.elverel.backuprestore.endpoint.DiskSpace;
import com.elverel.backuprestore.endpoint.RequiredFilesResponse;
import com.elverel.files.PropertiesFile;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;
import com.elverel.tabadmin.restore.RestoreManifestOnDisk;
import com.elverel.tabadmin.restore.RestoreRequirements;
import com.elverel.tabadmin.util.ArchiveSource;
import com.elverel.tabadmin.util.ZipCompressor;
import com.elverel.tabadmin.util.ZipUtils;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The backup/restore service on this node. A repository backup is {@code workgroup.pg_dump}, a zip of
 * the pgsql instance's data folder, left in {@code <temp>/backuprestore_0/backup_staging/<pgsql identity>/}
 * where the controller collects it; the file store's data, the {@code dataengine.database_dir}
 * folder, becomes {@code dataengine/}. Restore unpacks a service's part of the backup in begin,
 * swaps it in on commit and drops it on rollback. The controller runs on this machine, so files for
 * its node are written into its folders.
 */
public class BackupRestoreService implements NodeService, BackupRestore.Iface {
    private static final Logger s_logger = LoggerFactory.getLogger(BackupRestoreService.class);
    private static final String INSTANCE_NAME = "backuprestore_0";
    private static final String PG_DUMP = "workgroup.pg_dump";
    private static final String DATAENGINE = "dataengine";

    private NodeAgentContext m_context;
    private Path m_tempDir;
    private Path m_dataDir;

    @Override
    public String getName() {
        return "backuprestore";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        m_context = context;
        // The controller finds this service's temp folder beside its own, as the environment lays
        // out every instance's temp folder under one root.
        m_tempDir = context.getControllerTempDir().resolveSibling(INSTANCE_NAME);
        m_dataDir = DatabaseMaintenanceService.getServiceDataDir(context, INSTANCE_NAME);
        return Map.of("primary", context.serve(new BackupRestore.Processor<>(this)));
    }

    @Override
    public void close() {
    }

    @Override
    public boolean backup(String serviceIdentity, String params, String controllerIdentity, CallbackInfo callbackInfo)
            throws TException {
        try {
            Path staging = Files.createDirectories(m_tempDir.resolve("backup_staging").resolve(serviceIdentity));
            Path database = DatabaseMaintenanceService.getDatabaseDir(m_context, serviceIdentity);
            s_logger.info("Backing up {} from {} to {}", serviceIdentity, database, staging);
            ZipCompressor.compress(List.of(new ArchiveSource(database.toString())), staging.resolve(PG_DUMP),
                    ZipCompressor.CompressionMode.DEFLATED_ZIP);
            return true;
        } catch (IOException e) {
            throw new TException("Backup of " + serviceIdentity + " failed", e);
        }
    }

    @Override
    public long backupEstimate(String serviceIdentity) throws TException {
        try {
            return FileUtils.sizeOfDirectory(DatabaseMaintenanceService.getDatabaseDir(m_context, serviceIdentity).toFile());
        } catch (IOException e) {
            throw new TException(e);
        }
    }

    /**
     * Copies the data engine folder into the controller's backup staging folder, where the file
     * transfer to the controller's node would leave it.
     */
    @Override
    public boolean backupDataEngine(String serviceIdentity, String params, boolean forceSync, String filestoreHostname,
            CallbackInfo callbackInfo) throws TException {
        try {
            FileUtils.copyDirectory(FileStoreNodeService.getDataEngineDir(m_context).toFile(),
                    getControllerDataDir().resolve("backup_staging").resolve(DATAENGINE).toFile());
            return true;
        } catch (IOException e) {
            throw new TException("Backup of the data engine files failed", e);
        }
    }

    @Override
    public long backupDataEngineEstimate(String serviceIdentity, boolean forceSync, String filestoreHostname) {
        Path dataEngine = FileStoreNodeService.getDataEngineDir(m_context);
        return Files.isDirectory(dataEngine) ? FileUtils.sizeOfDirectory(dataEngine.toFile()) : 0;
    }

    @Override
    public DiskSpace getDiskSpaceAvailable() throws TException {
        try {
            FileStore store = Files.getFileStore(m_context.getDataDir());
            return new DiskSpace(store.getTotalSpace(), store.getUsableSpace());
        } catch (IOException e) {
            throw new TException(e);
        }
    }

    /**
     * Lists the entries of the backup (from the manifest the controller sent to this service's data
     * folder) that the given services restore from, into a file in the controller's data folder.
     */
    @Override
    public RequiredFilesResponse determineRequiredFiles(String backupName, String manifestName,
            Set<String> servicesToRestore, CallbackInfo callbackInfo) throws TException {
        try {
            Predicate<String> required = entry -> servicesToRestore.stream()
                    .map(service -> getBackupEntry(ServiceIdentity.valueOf(service)))
                    .anyMatch(prefix -> prefix.isPresent() && (entry.equals(prefix.get()) || entry.startsWith(prefix.get() + "/")));
            RestoreRequirements requirements =
                    RestoreManifestOnDisk.toRestoreRequirements(m_dataDir.resolve(manifestName), required, 0);
            String requiredFileName = backupName + "-" + UUID.randomUUID() + "-required.txt";
            requirements.write(getControllerDataDir().resolve(requiredFileName), m_dataDir.resolve(backupName));
            String root = m_context.getDataDir().toString();
            return new RequiredFilesResponse(requiredFileName, Map.of(root, requirements.getSpaceRequired()),
                    Map.of(root, Files.getFileStore(m_context.getDataDir()).getUsableSpace()));
        } catch (IOException e) {
            throw new TException("Could not determine the files to restore from " + backupName, e);
        }
    }

    @Override
    public boolean restoreBegin(String serviceIdentity, String backupFile) throws TException {
        ServiceIdentity identity = ServiceIdentity.valueOf(serviceIdentity);
        Optional<String> entry = getBackupEntry(identity);
        Path backup = resolveBackup(backupFile);
        Path pending = getPendingDir(serviceIdentity);
        try {
            FileUtils.deleteDirectory(pending.toFile());
            if (!entry.isPresent() || !ZipUtils.contains(backup, Paths.get(entry.get()))) {
                s_logger.info("Nothing of {} to restore from {}", serviceIdentity, backup);
                // Only the repository must be in a backup.
                return !ServiceConfiguration.PGSQL.getServiceName().equals(identity.getBaseName());
            }
            Files.createDirectories(pending);
            if (entry.get().equals(PG_DUMP)) {
                Path dump = ZipUtils.unpackFileFromTsbakFile(backup, Paths.get(PG_DUMP)).get();
                ZipCompressor.decompress(dump, pending);
                Files.delete(dump);
            } else {
                ZipCompressor.decompressRelativePath(backup, Paths.get(entry.get()), pending);
            }
            return true;
        } catch (IOException e) {
            throw new TException("Could not unpack " + serviceIdentity + " from " + backup, e);
        }
    }

    @Override
    public boolean restoreCommit(String serviceIdentity, String backupFile) throws TException {
        Path pending = getPendingDir(serviceIdentity);
        if (!Files.isDirectory(pending)) {
            return true;
        }
        try {
            Path target = getRestoreTarget(ServiceIdentity.valueOf(serviceIdentity));
            s_logger.info("Restoring {} into {}", serviceIdentity, target);
            FileUtils.deleteDirectory(target.toFile());
            FileUtils.moveDirectory(pending.toFile(), target.toFile());
            return true;
        } catch (IOException e) {
            throw new TException("Could not restore " + serviceIdentity, e);
        }
    }

    @Override
    public boolean restoreRollback(String serviceIdentity, String backupFile) {
        FileUtils.deleteQuietly(getPendingDir(serviceIdentity).toFile());
        return !Files.exists(getPendingDir(serviceIdentity));
    }

    @Override
    public void restoreCleanup(String backupName) {
        FileUtils.deleteQuietly(m_tempDir.resolve("restore").toFile());
        FileUtils.deleteQuietly(m_dataDir.resolve(backupName).toFile());
    }

    /**
     * The object storage content of a backup ({@code sos/}) goes into the file store's data folder.
     */
    @Override
    public boolean restoreSos(String backupFile) throws TException {
        Path backup = resolveBackup(backupFile);
        try {
            if (ZipUtils.containsPrefix(backup, Paths.get("sos"))) {
                ZipCompressor.decompressRelativePath(backup, Paths.get("sos"),
                        DatabaseMaintenanceService.getServiceDataDir(m_context, "filestore_0").resolve("sos"));
            }
            return true;
        } catch (IOException e) {
            throw new TException("Could not restore the object storage content of " + backup, e);
        }
    }

    @Override
    public void validateBackupFileAccess(String path) throws TException {
        if (!Files.isReadable(Paths.get(path))) {
            throw new TException("The backup/restore service cannot read " + path);
        }
    }

    /**
     * Nothing on this node reaps file store files, so there is nothing to pause.
     */
    @Override
    public void pauseFilestoreReaping(String filestoreHost, int durationSeconds) {
    }

    /**
     * Nothing on this node reaps extracts, so reaping is always held off.
     */
    @Override
    public boolean preventGlobalReapExtracts(long durationSeconds) {
        return true;
    }

    /**
     * Marks the repository as reset, so that the next sign-in creates the initial administrator, and
     * drops the stored sessions when asked.
     */
    @Override
    public void setTableauServerToResetMode(boolean deleteAllActiveUserSessions) throws TException {
        try {
            Path workgroup = getWorkgroupDir();
            Files.writeString(workgroup.resolve("reset_mode"), Instant.now().toString());
            if (deleteAllActiveUserSessions) {
                FileUtils.deleteDirectory(workgroup.resolve("sessions").toFile());
            }
        } catch (IOException e) {
            throw new TException("Could not set the server to reset mode", e);
        }
    }

    /**
     * Records the algorithm of an asset key in the repository's asset key metadata.
     */
    @Override
    public void saveAssetKeyMetadata(int assetKeyId, String encryptionAlgorithm) throws TException {
        try {
            Properties metadata = PropertiesFile.loadOrDefault(getAssetKeyMetadataFile());
            metadata.setProperty(Integer.toString(assetKeyId), encryptionAlgorithm);
            PropertiesFile.storeSorted(getAssetKeyMetadataFile(), metadata);
        } catch (IOException e) {
            throw new TException(e);
        }
    }

    @Override
    public boolean doesAssetKeyExist(int assetKeyId) throws TException {
        try {
            return PropertiesFile.loadOrDefault(getAssetKeyMetadataFile()).containsKey(Integer.toString(assetKeyId));
        } catch (IOException e) {
            throw new TException(e);
        }
    }

    /**
     * The repository of this stand-in holds no values encrypted with asset keys, so re-encryption
     * only needs a key recorded to encrypt with.
     */
    @Override
    public void runReEncryption(int batchSize) throws TException {
        try {
            Preconditions.checkState(!PropertiesFile.loadOrDefault(getAssetKeyMetadataFile()).isEmpty(),
                    "No asset key is recorded in the repository");
        } catch (IOException e) {
            throw new TException(e);
        }
    }

    /**
     * Empties the cache of each cache server on this node, {@code <data>/tabsvc/cache/<port>/}.
     *
     * @return the ports whose cache was emptied, and those whose cache could not be
     */
    @Override
    public CleanupPorts clearRedisCache() throws TException {
        CleanupPorts ports = new CleanupPorts(new ArrayList<>(), new ArrayList<>());
        for (Path cache : list(m_context.getDataDir().resolve("tabsvc").resolve("cache"))) {
            try {
                FileUtils.cleanDirectory(cache.toFile());
                ports.getSuccessPorts().add(Integer.valueOf(cache.getFileName().toString()));
            } catch (IOException e) {
                s_logger.warn("Could not clear the cache in {}", cache, e);
                ports.getFailurePorts().add(Integer.valueOf(cache.getFileName().toString()));
            }
        }
        return ports;
    }

    /**
     * Deletes the rows of the repository's {@code http_requests} table, a file each, that are older
     * than the retention.
     *
     * @return the rows deleted, and those that could not be
     */
    @Override
    public CleanupCounts cleanupHttpRequests(long retentionPeriodSeconds) throws TException {
        Instant oldest = Instant.now().minusSeconds(retentionPeriodSeconds);
        CleanupCounts counts = new CleanupCounts(0, 0);
        for (Path request : list(getWorkgroup().resolve("http_requests"))) {
            try {
                if (Files.getLastModifiedTime(request).toInstant().isBefore(oldest)) {
                    Files.delete(request);
                    counts.setSuccesses(counts.getSuccesses() + 1);
                }
            } catch (IOException e) {
                s_logger.warn("Could not delete the request {}", request, e);
                counts.setFailures(counts.getFailures() + 1);
            }
        }
        return counts;
    }

    /**
     * Empties the repository's cache of sheet images, a file each.
     *
     * @return the number of images deleted
     */
    @Override
    public int cleanupSheetImages() throws TException {
        List<Path> images = list(getWorkgroup().resolve("sheet_images"));
        for (Path image : images) {
            try {
                Files.delete(image);
            } catch (IOException e) {
                throw new TException("Could not delete the sheet image " + image, e);
            }
        }
        return images.size();
    }

    /**
     * Records in the node's repository that the post-upgrade steps ran, and from which kind of
     * release.
     *
     * @return false, a warning, if the upgrade has not applied the repository's migrations
     */
    @Override
    public boolean runPostUpgrade(boolean isPreTsmUpgrade) throws TException {
        try {
            Path workgroup = getWorkgroupDir();
            Files.writeString(workgroup.resolve("post_upgrade"), Instant.now() + (isPreTsmUpgrade ? " pre-TSM" : ""));
            return Files.exists(workgroup.resolve(DatabaseMaintenanceService.MIGRATED));
        } catch (IOException e) {
            throw new TException("The post-upgrade steps failed", e);
        }
    }

    /**
     * @return the entries of a folder, none if there is no folder
     */
    private static List<Path> list(Path folder) throws TException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.collect(Collectors.toList());
        } catch (IOException e) {
            throw new TException("Could not list " + folder, e);
        }
    }

    private Path getAssetKeyMetadataFile() throws IOException {
        return getWorkgroupDir().resolve("asset_keys.properties");
    }

    /**
     * @return {@link #getWorkgroup()}, created if missing
     */
    private Path getWorkgroupDir() throws IOException {
        return Files.createDirectories(getWorkgroup());
    }

    /**
     * @return the workgroup database of the node's repository instance, {@code pgsql_0}, whose
     *         tables are folders
     */
    private Path getWorkgroup() {
        return DatabaseMaintenanceService.getServiceDataDir(m_context, "pgsql_0")
                .resolve(DatabaseMaintenanceService.WORKGROUP);
    }

    /**
     * @return the entry of a backup that the service restores from, if it has one
     */
    private static Optional<String> getBackupEntry(ServiceIdentity identity) {
        if (ServiceConfiguration.PGSQL.getServiceName().equals(identity.getBaseName())) {
            return Optional.of(PG_DUMP);
        }
        if (ServiceConfiguration.FILESTORE.getServiceName().equals(identity.getBaseName())) {
            return Optional.of(DATAENGINE);
        }
        return Optional.empty();
    }

    private Path getRestoreTarget(ServiceIdentity identity) throws IOException {
        return ServiceConfiguration.PGSQL.getServiceName().equals(identity.getBaseName())
                ? DatabaseMaintenanceService.getDatabaseDir(m_context, identity.toString()) : FileStoreNodeService.getDataEngineDir(m_context);
    }

    private Path getControllerDataDir() {
        return DatabaseMaintenanceService.getServiceDataDir(m_context, m_context.getControllerTempDir().getFileName().toString());
    }

    private Path getPendingDir(String serviceIdentity) {
        return m_tempDir.resolve("restore").resolve(serviceIdentity);
    }

    /**
     * A remote controller names the backup by file name, in this service's data folder.
     */
    private Path resolveBackup(String backupFile) {
        return m_dataDir.resolve(backupFile);
    }

    private static TException unsupported(String method) {
        return new TApplicationException(TApplicationException.UNKNOWN_METHOD, method + " is not served by this stand-in");
    }

    @Override
    public boolean copyDataEngineData(String source, String target, String serviceIdentity) throws TException {
        throw unsupported("copyDataEngineData");
    }

    @Override
    public void copyBackupToNetworkShare(String localPath, String targetPath) throws TException {
        throw unsupported("copyBackupToNetworkShare");
    }

    @Override
    public void copyBackupFromNetworkShare(String sourcePath, String localPath) throws TException {
        throw unsupported("copyBackupFromNetworkShare");
    }

    @Override
    public void cleanupTemporaryFile(String localPath) throws TException {
        throw unsupported("cleanupTemporaryFile");
    }

    @Override
    public void createDirectoryStructureOnExternalStorage(String basePath) throws TException {
        throw unsupported("createDirectoryStructureOnExternalStorage");
    }

    @Override
    public void tagExternalRepositoryAndStorage(String snapshotMetadataPath, boolean includingPgBackup) throws TException {
        throw unsupported("tagExternalRepositoryAndStorage");
    }

    @Override
    public void untagExternalRepositoryAndStorage(String repositoryBackupDir) throws TException {
        throw unsupported("untagExternalRepositoryAndStorage");
    }

    @Override
    public boolean checkExternalRepositoryAndStorageTags(String repositoryBackupDir) throws TException {
        throw unsupported("checkExternalRepositoryAndStorageTags");
    }

    /**
     * Deletes the search server's cores, which the job then creates anew.
     */
    @Override
    public void resetSearchServer(String serviceIdentity) throws TException {
        try {
            FileUtils.deleteDirectory(SearchServerService.coresDir(m_context.getDataDir()).toFile());
        } catch (IOException e) {
            throw new TException("Reset of " + serviceIdentity + " failed", e);
        }
    }

    @Override
    public void runElasticInitialization(String serviceIdentity) throws TException {
        throw unsupported("runElasticInitialization");
    }

    @Override
    public void runIndexAndSearchServerInitialization(String serviceIdentity) throws TException {
        throw unsupported("runIndexAndSearchServerInitialization");
    }
}
