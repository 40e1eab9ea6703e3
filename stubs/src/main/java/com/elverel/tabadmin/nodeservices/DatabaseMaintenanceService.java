// Stand-in for the database maintenance service (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeservices;

import com.google.common.base.Preconditions;
import com.elverel.db.maintenance.endpoint.DatabaseMaintenance;
import com.elverel.db.maintenance.endpoint.TFuture;
import com.elverel.db.maintenance.endpoint.TOperationInProgressException;
import com.elverel.db.maintenance.endpoint.TRole;
import com.elverel.files.PropertiesFile;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The database maintenance service on this node. The repository is kept as folders in the node's
 * data folder: a database instance is a folder holding its databases ({@code workgroup},
 * {@code relationships}), its roles ({@code roles.properties}) and, while it runs, its pid file.
 * Each operation runs on a worker thread; its complete call waits for it.
 */
public class DatabaseMaintenanceService implements NodeService, DatabaseMaintenance.Iface {
    private static final Logger s_logger = LoggerFactory.getLogger(DatabaseMaintenanceService.class);
    static final String WORKGROUP = "workgroup";
    /** The workgroup database's mark that the migrations were applied. */
    static final String MIGRATED = "migrated";
    private static final String RELATIONSHIPS = "relationships";
    private static final String ROLES = "roles.properties";
    private static final String PID = "postmaster.pid";
    private static final String LOCAL_TRUST = "local_trust";

    private final ExecutorService m_executor = Executors.newSingleThreadExecutor();
    private NodeAgentContext m_context;
    private Future<String> m_operation;

    @Override
    public String getName() {
        return "databasemaintenance";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        m_context = context;
        return Map.of("primary", context.serve(new DatabaseMaintenance.Processor<>(this)));
    }

    @Override
    public void close() {
        m_executor.shutdownNow();
    }

    /**
     * @return the data folder of a service instance on the node, {@code <data>/tabsvc/data/<instance>}
     */
    static Path getServiceDataDir(NodeAgentContext context, String instanceName) {
        return context.getDataDir().resolve("tabsvc").resolve("data").resolve(instanceName);
    }

    /**
     * @param pathOrServiceIdentity the folder of a database instance, or the identity of the pgsql
     *        instance whose data folder holds it
     * @return the folder, created if missing
     */
    static Path getDatabaseDir(NodeAgentContext context, String pathOrServiceIdentity) throws IOException {
        Path path = Paths.get(pathOrServiceIdentity);
        return Files.createDirectories(path.isAbsolute() ? path
                : getServiceDataDir(context, ServiceIdentity.valueOf(pathOrServiceIdentity).getInstanceName()));
    }

    @Override
    public boolean isServing() {
        // Always true, with no check of any server: this stub runs no database process, whereas a
        // real maintenance service reports whether its PostgreSQL server is ready to serve.
        return true;
    }

    @Override
    public TFuture initializeTemporaryDatabase() throws TException {
        return submit(() -> Files.createTempDirectory(Files.createDirectories(m_context.getTempDir()), "pgsql").toString());
    }

    @Override
    public String completeInitializeTemporaryDatabase(TFuture future, long timeoutMillis) throws TException {
        return complete(timeoutMillis);
    }

    @Override
    public TFuture startDatabase(String dbPath) throws TException {
        return submit(() -> {
            // Only writes a pid file holding the node agent's own process id, so later checks for
            // PID see the database as running; no PostgreSQL server is launched, as a real start
            // of a database folder would do.
            Files.writeString(getDatabaseDir(m_context, dbPath).resolve(PID), Long.toString(ProcessHandle.current().pid()));
            return dbPath;
        });
    }

    @Override
    public void completeStartDatabase(TFuture future, long timeoutMillis) throws TException {
        complete(timeoutMillis);
    }

    @Override
    public TFuture stopDatabase(String dbPath) throws TException {
        return submit(() -> {
            Files.deleteIfExists(getDatabaseDir(m_context, dbPath).resolve(PID));
            return dbPath;
        });
    }

    @Override
    public void completeStopDatabase(TFuture future, long timeoutMillis) throws TException {
        complete(timeoutMillis);
    }

    @Override
    public TFuture startLocalTrustIfNeeded(String pathOrServiceIdentity) throws TException {
        return submit(() -> {
            Path marker = getDatabaseDir(m_context, pathOrServiceIdentity).resolve(LOCAL_TRUST);
            if (!Files.exists(marker)) {
                Files.createFile(marker);
            }
            return pathOrServiceIdentity;
        });
    }

    @Override
    public void completeStartLocalTrust(TFuture future, long timeoutMillis) throws TException {
        complete(timeoutMillis);
    }

    @Override
    public TFuture endLocalTrust(String pathOrServiceIdentity) throws TException {
        return submit(() -> {
            Files.deleteIfExists(getDatabaseDir(m_context, pathOrServiceIdentity).resolve(LOCAL_TRUST));
            return pathOrServiceIdentity;
        });
    }

    @Override
    public void completeEndLocalTrust(TFuture future, long timeoutMillis) throws TException {
        complete(timeoutMillis);
    }

    /**
     * Writes the node's {@code pgsql.*} settings into the instance's {@code postgresql.conf}.
     */
    @Override
    public TFuture reloadConfiguration(String pathOrServiceIdentity) throws TException {
        return submit(() -> {
            Properties settings = new Properties();
            m_context.getConfiguration().forEach((key, value) -> {
                if (key.startsWith("pgsql.")) {
                    settings.setProperty(key, value);
                }
            });
            // Only writes the pgsql.* keys as a sorted properties file named postgresql.conf; no
            // running server is told to reload, which is what a PostgreSQL configuration reload
            // does.
            PropertiesFile.storeSorted(getDatabaseDir(m_context, pathOrServiceIdentity).resolve("postgresql.conf"), settings);
            return pathOrServiceIdentity;
        });
    }

    @Override
    public void completeReloadConfiguration(TFuture future, long timeoutMillis) throws TException {
        complete(timeoutMillis);
    }

    @Override
    public TFuture createRolesAndDatabases(String dbPath) throws TException {
        return submit(() -> {
            Path db = getRunningDatabaseDir(dbPath);
            // Plain folders and an empty roles file stand in for the databases and roles that a
            // real service creates inside a running PostgreSQL server.
            Files.createDirectories(db.resolve(WORKGROUP));
            Files.createDirectories(db.resolve(RELATIONSHIPS));
            if (!Files.exists(db.resolve(ROLES))) {
                Files.createFile(db.resolve(ROLES));
            }
            return dbPath;
        });
    }

    @Override
    public void completeCreateRolesAndDatabases(TFuture future, long timeoutMillis) throws TException {
        complete(timeoutMillis);
    }

    @Override
    public TFuture recreateRelationshipDatabase(String dbPath) throws TException {
        return submit(() -> {
            Path relationships = getDatabaseDir(m_context, dbPath).resolve(RELATIONSHIPS);
            FileUtils.deleteDirectory(relationships.toFile());
            Files.createDirectories(relationships);
            return dbPath;
        });
    }

    @Override
    public void completeRecreateRelationshipDatabase(TFuture future, long timeoutMillis) throws TException {
        complete(timeoutMillis);
    }

    /**
     * Sets each role's password (when given) and whether it may log in, in {@code roles.properties}.
     */
    @Override
    public TFuture updateRoles(String pathOrServiceIdentity, List<TRole> roles) throws TException {
        return submit(() -> {
            Path file = getDatabaseDir(m_context, pathOrServiceIdentity).resolve(ROLES);
            Properties stored = PropertiesFile.loadOrDefault(file);
            for (TRole role : roles) {
                if (role.getPassword() != null) {
                    stored.setProperty(role.getUserName() + ".password", role.getPassword());
                }
                stored.setProperty(role.getUserName() + ".enabled", Boolean.toString(role.isEnabled()));
            }
            PropertiesFile.storeSorted(file, stored);
            return pathOrServiceIdentity;
        });
    }

    @Override
    public void completeUpdateRoles(TFuture future, long timeoutMillis) throws TException {
        complete(timeoutMillis);
    }

    @Override
    public TFuture applyMigrations(String dbPath) throws TException {
        return submit(() -> {
            // Applying migrations here only drops the MIGRATED mark with a timestamp into the
            // workgroup folder; no schema changes run, as they would against a real repository.
            Path workgroup = getRunningDatabaseDir(dbPath).resolve(WORKGROUP);
            Preconditions.checkState(Files.isDirectory(workgroup), "No workgroup database in %s", dbPath);
            Files.writeString(workgroup.resolve(MIGRATED), Instant.now().toString());
            return dbPath;
        });
    }

    @Override
    public void completeApplyMigrations(TFuture future, long timeoutMillis) throws TException {
        complete(timeoutMillis);
    }

    @Override
    public TFuture localizeProjects(String dbPath) throws TException {
        return submit(() -> {
            Path workgroup = getDatabaseDir(m_context, dbPath).resolve(WORKGROUP);
            Preconditions.checkState(Files.isDirectory(workgroup), "No workgroup database in %s", dbPath);
            Files.writeString(workgroup.resolve("projects.locale"), Locale.getDefault().toLanguageTag());
            return dbPath;
        });
    }

    @Override
    public void completeLocalizeProjects(TFuture future, long timeoutMillis) throws TException {
        complete(timeoutMillis);
    }

    /**
     * Moves the stopped database folder into the data folder of the given pgsql instance, in place
     * of what was there.
     */
    @Override
    public TFuture makeDefaultDatabaseInstance(String dbPath, String serviceIdentity) throws TException {
        return submit(() -> {
            Path db = getDatabaseDir(m_context, dbPath);
            Preconditions.checkState(!Files.exists(db.resolve(PID)), "The database in %s is running", dbPath);
            Path target = getDatabaseDir(m_context, serviceIdentity);
            FileUtils.deleteDirectory(target.toFile());
            FileUtils.moveDirectory(db.toFile(), target.toFile());
            return target.toString();
        });
    }

    @Override
    public void completeMakeDefaultDatabaseInstance(TFuture future, long timeoutMillis) throws TException {
        complete(timeoutMillis);
    }

    /**
     * A database this service started (given by its folder) runs while it has its pid file. The
     * node's pgsql instance (given by its service identity) runs while the node has it enabled,
     * which the controller waits for, and this service reaches it once local trust is started.
     */
    private Path getRunningDatabaseDir(String pathOrServiceIdentity) throws IOException {
        Path db = getDatabaseDir(m_context, pathOrServiceIdentity);
        boolean path = Paths.get(pathOrServiceIdentity).isAbsolute();
        Preconditions.checkState(Files.exists(db.resolve(path ? PID : LOCAL_TRUST)),
                path ? "The database in %s is not running" : "Local trust to the database of %s is not started",
                pathOrServiceIdentity);
        return db;
    }

    /**
     * Starts an operation unless another one is still running.
     */
    private synchronized TFuture submit(Callable<String> operation) throws TOperationInProgressException {
        if (m_operation != null && !m_operation.isDone()) {
            throw new TOperationInProgressException();
        }
        m_operation = m_executor.submit(operation);
        return new TFuture();
    }

    /**
     * Waits for the last operation started.
     */
    private String complete(long timeoutMillis) throws TException {
        Future<String> operation;
        synchronized (this) {
            operation = Preconditions.checkNotNull(m_operation, "No operation was started");
        }
        try {
            return operation.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            s_logger.error("Database maintenance operation failed", e.getCause());
            throw new TException(e.getCause().getMessage(), e.getCause());
        } catch (TimeoutException | InterruptedException e) {
            throw new TException("The database maintenance operation did not finish in " + timeoutMillis + " ms", e);
        }
    }
}
