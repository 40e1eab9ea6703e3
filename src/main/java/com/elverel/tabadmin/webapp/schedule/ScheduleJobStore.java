/*
 * Stores schedule jobs in ZooKeeper as one JSON map from id to ScheduleJob per version node,
 * either "pending" or "requested", and reads them back through a write-through tree cache. start
 * must run before create or importSchedules, because it creates the distributed counter that hands
 * out ids. Edits to single entries go through updateSchedulesAtomically, which reads the cached
 * map, applies a change and writes at the version it read, retrying when another writer got there
 * first. importSchedules, promoteSchedules and revertSchedules instead write whole nodes without a
 * version check; promote and revert copy one version's node and its children onto the other.
 */
package com.elverel.tabadmin.webapp.schedule;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.tabadmin.agent.zookeeper.WriteThroughTreeCacheWorker;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.asyncjobs.JobRegistry;
import com.elverel.tabadmin.webapp.asyncjobs.JobType;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicInteger;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The ScheduleJob data persistence store implementation, using ZooKeeper.
 */
@ConditionalOnAppConfiguration(key = "features.TsmSchedules")
@Repository
public class ScheduleJobStore implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleJobStore.class);

    private final TabadminZNodeLayout m_paths;

    private final WriteThroughTreeCacheWorker m_cacheWorker;

    private final ObjectMapper m_mapper;

    private final Function<String, JobType> m_jobSupplier;

    private final CuratorFramework m_curatorFramework;

    /**
     * Not final because it is assigned in start; it stays null until then, so any id allocation or
     * import before start cannot work.
     */
    private DistributedAtomicInteger m_scheduleIdGenerator;

    private final int m_zookeeperConnectionTimeoutInSecs;

    @Autowired
    public ScheduleJobStore(TabadminZNodeLayout paths, ZooKeeperConnection zkConnection, ObjectMapper mapper,
            JobRegistry jobRegistry) {
        m_paths = paths;
        m_cacheWorker = new WriteThroughTreeCacheWorker(zkConnection,
                m_paths.getBaseScheduleJobsPath());
        m_mapper = mapper;
        m_jobSupplier = jobName -> jobRegistry.get(jobName);
        // The same timeout bounds the initial-population wait in startAndWaitForConnection.
        m_zookeeperConnectionTimeoutInSecs = zkConnection.getConnectionInfo()
                .getZookeeperConnectionTimeoutInSecs();
        m_curatorFramework = zkConnection.getClient();
    }

    /**
     * Starts the cache worker and the Curator client before building the counter on the pending
     * next-id node; the Curator retry waits from a 1000 ms base for up to 5 retries.
     */
    public void start() throws Exception {
        m_cacheWorker.start();
        m_curatorFramework.start();
        m_scheduleIdGenerator =
                new DistributedAtomicInteger(m_curatorFramework,
                        m_paths.getScheduleJobsNextIdForVersion("pending"),
                        new ExponentialBackoffRetry(1000, 5));
    }

    /**
     * Called by Spring after construction. Starts the store and waits until the cache has received
     * its initial data from ZooKeeper.
     */
    @PostConstruct
    public void startAndWaitForConnection() throws Exception {
        start();

        LOGGER.info("Waiting for ZooKeeper connection...");
        // Blocks for up to the configured number of seconds, so callers do not read an empty cache
        // right after startup.
        m_cacheWorker.waitForInitialPopulation(m_zookeeperConnectionTimeoutInSecs,
                TimeUnit.SECONDS);
        LOGGER.info("Connected to ZooKeeper");
    }

    @PreDestroy
    @Override
    public void close() {
        // Stops the cache worker before closing the client it reads through.
        m_cacheWorker.stop();
        m_curatorFramework.close();
    }

    /**
     * Adds the new entry to the pending map with a versioned write, so a concurrent create is
     * never dropped; the id itself is allocated atomically.
     */
    public ScheduleJob create(ScheduleJob schedule) throws Exception {
        // This first check runs before an id is taken, so a clashing name is refused without using
        // up an id.
        checkScheduleNameNotExist("pending", schedule);
        int id = atomicallyGetNextIdAndIncrement();
        // The id is set before the write, so both the stored entry and the returned object carry
        // it.
        schedule.setScheduleJobId(id);

        updateSchedulesAtomically("pending", currentSchedules -> {
            // Checked again on each attempt, so a name created meanwhile by another request is
            // refused too.
            checkScheduleNameNotExist("pending", schedule);
            currentSchedules.put(id, schedule);
        });

        return schedule;
    }

    private int atomicallyGetNextIdAndIncrement() throws Exception {
        // increment yields an AtomicValue whose postValue is the new count; for example, a counter
        // at 7 gives id 8.
        return safelyPerformFunctionWithIdGenerator(() -> m_scheduleIdGenerator.increment());
    }

    private int safelyPerformFunctionWithIdGenerator(
            Callable<AtomicValue<Integer>> idFunction) throws Exception {
        try {
            // Retries while the counter reports an unsuccessful operation, for at most 5 retries
            // (6 attempts); after that the fallback throws.
            RetryPolicy retryPolicy =
                    new RetryPolicy().withMaxRetries(5).retryIf(
                            result -> !((AtomicValue<Integer>) result).succeeded());
            AtomicValue<Integer> next =
                    Failsafe
                            .with(retryPolicy)
                            .withFallback(
                                    () -> {
                                        throw new RuntimeException(
                                                "Failed to generate next schedule id");
                                    }).get(idFunction);
            return next.postValue();
        } catch (FailsafeException ex) {
            // Failsafe wraps failures in FailsafeException; the cause is rethrown so callers see
            // the original exception.
            throw (Exception) ex.getCause();
        }
    }

    /**
     * A schedule with no name is never checked; names match ignoring case, so "Nightly" clashes
     * with an existing "nightly".
     */
    private void checkScheduleNameNotExist(String version, ScheduleJob schedule) {
        validateVersion(version);
        String name = schedule.getScheduleName();
        if (name == null) {
            return;
        }
        Optional<ScheduleJob> checkExist = getScheduleUsingName(version, name);
        if (checkExist.isPresent()) {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.BAD_PARAMS,
                    "errors.resource_conflict.detail.one_schedule_name_exists", name);
        }
    }

    /**
     * Imports the schedules into the pending version, replacing the schedules already there, and
     * sets the id generator to the highest imported id. Does nothing for an empty list.
     */
    public void importSchedules(List<ScheduleJob> schedules) throws Exception {
        // An empty list leaves the existing pending schedules untouched.
        if (!schedules.isEmpty()) {
            // clear the entire pending schedules path
            clearPathOfSchedules(m_paths.getScheduleJobsPath("pending"));

            // For ids 3, 9 and 5, maxId ends at 9, the counter is set to 9, and the next create
            // gets 10; if no id is above 0, the counter is set to 0.
            int maxId = 0;
            Map<Integer, ScheduleJob> schedulesToImport = new HashMap<Integer, ScheduleJob>();
            for (ScheduleJob sched : schedules) {
                if (sched.getScheduleJobId() > maxId) {
                    maxId = sched.getScheduleJobId();
                }
                // Two imported schedules with the same id collapse to the later one.
                schedulesToImport.put(sched.getScheduleJobId(), sched);
            }

            // A plain write with no version check, which replaces the whole pending map.
            updateSchedulesForVersion("pending", schedulesToImport);

            // A copy is needed because the lambda below may only capture an effectively final
            // variable.
            int finalMaxId = maxId;
            safelyPerformFunctionWithIdGenerator(() -> m_scheduleIdGenerator.trySet(finalMaxId));
        }
    }

    /**
     * Throws ResourceNotFoundException both for a version other than pending or requested and for
     * an unknown id.
     */
    public ScheduleJob getSchedule(String version, int scheduleJobId) {
        validateVersion(version);
        Map<Integer, ScheduleJob> schedules = getSchedulesAsMap(version);
        if (schedules.containsKey(scheduleJobId)) {
            return schedules.get(scheduleJobId);
        } else {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.schedule",
                    scheduleJobId);
        }
    }

    /**
     * Returns the first case-insensitive match among the named schedules of the version.
     */
    private Optional<ScheduleJob> getScheduleUsingName(String version, String scheduleName) {
        return getSchedules(version)
                .stream()
                .filter(schedule -> schedule.getScheduleName() != null)
                .filter(schedule -> schedule.getScheduleName().equalsIgnoreCase(scheduleName))
                .findFirst();
    }

    public List<ScheduleJob> getSchedules(String version) {
        validateVersion(version);
        return new ArrayList<ScheduleJob>(getSchedulesAsMap(version).values());
    }

    /**
     * Unlike getSchedules, this does not validate the version; it parses a fresh map on each call,
     * so callers can change the result without touching the cache.
     */
    public Map<Integer, ScheduleJob> getSchedulesAsMap(String version) {
        return getScheduleJobsFromChildData(m_cacheWorker.getCurrentData(m_paths
                .getScheduleJobsPath(version)));
    }

    /**
     * Only updates the pending version of the schedules. Throws if the given schedule does not
     * already exist.
     */
    public void updatePendingSchedule(ScheduleJob schedule) throws Exception {
        updateScheduleForVersion(schedule, "pending");
    }

    /**
     * Updates the given schedules in both the pending and requested versions of the schedules.
     */
    public void updateScheduleEverywhere(ScheduleJob schedule) throws Exception {
        // Two separate versioned writes: pending is written first, so when the id is missing from
        // requested the exception comes after pending has already changed.
        updateScheduleForVersion(schedule, "pending");
        updateScheduleForVersion(schedule, "requested");
    }

    /**
     * Replaces the whole stored map for the version with the read copy plus this change, with a
     * versioned write.
     */
    private void updateScheduleForVersion(ScheduleJob schedule, String version) throws Exception {
        // Throwing inside the change ends the attempt before the write, so an unknown id leaves
        // the stored map as it was.
        updateSchedulesAtomically(version, currSchedules -> {
            if (currSchedules.containsKey(schedule.getScheduleJobId())) {
                currSchedules.put(schedule.getScheduleJobId(), schedule);
            } else {
                throw new ResourceNotFoundException("errors.resource_not_found.detail.schedule",
                        schedule.getScheduleJobId());
            }
        });
    }

    /**
     * Writes the given map as the whole node content, with no version check.
     */
    private void updateSchedulesForVersion(String version, Map<Integer, ScheduleJob> schedules)
            throws Exception {
        byte[] data = m_mapper.writeValueAsBytes(schedules);
        m_cacheWorker.createOrSetDataForPath(m_paths.getScheduleJobsPath(version), data);
    }

    /**
     * Applies the change to the stored map of the version and writes it at the version it was
     * read at; when another writer changed (or created) the node meanwhile, the map is read again
     * and the change applied anew, so no concurrent change is lost.
     */
    private void updateSchedulesAtomically(String version, Consumer<Map<Integer, ScheduleJob>> change)
            throws Exception {
        String path = m_paths.getScheduleJobsPath(version);
        try {
            // The retry policy comes from the cache worker; NodeExistsException is added so that
            // losing a race to create the node also triggers a fresh read and retry.
            Failsafe.with(m_cacheWorker.getDefaultBadVersionRetryPolicy()
                    .retryOn(KeeperException.NodeExistsException.class)).run(() -> {
                // Each attempt re-reads the cached node, and its stat version becomes the expected
                // version of the write.
                ChildData current = m_cacheWorker.getCurrentData(path);
                Map<Integer, ScheduleJob> schedules = getScheduleJobsFromChildData(current);
                change.accept(schedules);
                // A missing node is created, which fails if another writer created it first.
                m_cacheWorker.createOrSetDataForPath(path, m_mapper.writeValueAsBytes(schedules),
                        current == null ? -1 : current.getStat().getVersion());
            });
        } catch (FailsafeException ex) {
            // Unwraps the Failsafe wrapper so callers get the original exception, such as
            // ResourceNotFoundException.
            throw (Exception) ex.getCause();
        }
    }

    /**
     * Removes the id from the pending map only; requested keeps it until the next promote.
     */
    public void deletePendingSchedule(int scheduleJobId) throws Exception {
        LOGGER.debug("Deleting scheduled job of id: {}", scheduleJobId);
        updateSchedulesAtomically("pending", currSchedules -> {
            if (currSchedules.containsKey(scheduleJobId)) {
                currSchedules.remove(scheduleJobId);
            } else {
                throw new ResourceNotFoundException("errors.resource_not_found.detail.schedule",
                        scheduleJobId);
            }
        });
    }

    /**
     * Overwrites the requested schedules with the pending schedules.
     */
    public void promoteSchedules() throws Exception {
        overwriteSchedulesInOneVersionWithAnother("pending",
                "requested");
    }

    /**
     * Overwrites the "pending" list of schedules for schedules data with the requested
     * schedules.
     */
    public void revertSchedules() throws Exception {
        overwriteSchedulesInOneVersionWithAnother("requested",
                "pending");
    }

    /**
     * Empties the target node, copies the source node's data, or empty bytes when there is none,
     * and then copies each child of the source to the matching path under the target.
     */
    private void overwriteSchedulesInOneVersionWithAnother(String fromVersion, String toVersion)
            throws Exception {
        String fromPath = m_paths.getScheduleJobsPath(fromVersion);
        String toPath = m_paths.getScheduleJobsPath(toVersion);

        clearPathOfSchedules(toPath);
        // The source node may be missing or have no data; write empty data in that case
        ChildData fromNode = m_cacheWorker.getCurrentData(fromPath);
        if (fromNode != null && fromNode.getData() != null) {
            m_cacheWorker.createOrSetDataForPath(toPath, m_cacheWorker.getCurrentData(fromPath)
                    .getData());
        } else {
            m_cacheWorker.createOrSetDataForPath(toPath, new byte[0]);
        }

        for (ChildData child : m_cacheWorker.getCurrentChildren(fromPath).values()) {
            // Rewrites the child's path onto the target version's path before copying its data.
            String newPath = m_paths.translatePathToDifferentVersion(child.getPath(), toPath);
            m_cacheWorker.createOrSetDataForPath(newPath, child.getData());
        }
    }

    /**
     * Only the two literal versions are accepted; any other value, such as "active", gives
     * ResourceNotFoundException.
     */
    private void validateVersion(String version) {
        if (!(version.equals("pending") || version
                .equals("requested"))) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", version);
        }
    }

    /**
     * Clearing means setting the node's data to an empty array, which getScheduleJobsFromChildData
     * reads as no schedules.
     */
    private void clearPathOfSchedules(String pathToClear) throws Exception {
        m_cacheWorker.createOrSetDataForPath(pathToClear, new byte[0]);
    }

    private Map<Integer, ScheduleJob> getScheduleJobsFromChildData(ChildData childData) {
        // A missing node, null data or zero-length data all read as an empty map, so a version
        // that was never written or was cleared has no schedules.
        if (childData == null || childData.getData() == null || childData.getData().length == 0) {
            return new HashMap<Integer, ScheduleJob>();
        }
        try {
            // The TypeReference keeps the generic type, so Jackson turns the JSON object's string
            // keys back into Integer ids.
            return m_mapper.readValue(childData.getData(),
                    new TypeReference<Map<Integer, ScheduleJob>>() {});
        } catch (Exception e) {
            // Parse failures are rethrown unchecked, so readers need not declare checked
            // exceptions.
            throw new RuntimeException("Failed to parse data into ScheduleJob map", e);
        }
    }
}
