/*
 * Checks the async job store against an in-process loopback ZooKeeper. Each test builds fresh
 * stores on a new server that is closed afterwards. The first test creates and updates a job in
 * one store and checks the result through a second store that uses the same layout and connection.
 * The second test caps the job-node count and checks that creating a job removes the oldest
 * completed job while keeping the running one.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.LoopbackZooKeeper;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AsyncJobStoreTest {

    /**
     * Every store built here uses this same cluster and node layout, so two stores in one test
     * read and write the same job nodes.
     */
    private final TabadminZNodeLayout m_paths = new TabadminZNodeLayout("cluster1", "node1");
    private LoopbackZooKeeper m_zooKeeper;

    @BeforeEach
    void startZooKeeper() throws Exception {
        m_zooKeeper = new LoopbackZooKeeper();
    }

    @AfterEach
    void stopZooKeeper() throws Exception {
        m_zooKeeper.close();
    }

    /**
     * Builds a store from the given properties. The properties feed the store's configuration, and
     * this is how the reaping test sets its job limit.
     */
    private AsyncJobStore store(Properties properties) {
        AsyncJobStore store = new AsyncJobStore(m_paths, m_zooKeeper.connection(), new ObjectMapper(),
                new JobRegistry(), IConfiguration.getIConfigurationFromProperties(properties));
        // The store is started and connected before it is returned, so tests can call create,
        // update and read on it at once.
        store.startAndWaitForConnection();
        return store;
    }

    @Test
    void jobIsCreatedUpdatedAndSeenByAnotherControllersStore() throws Exception {
        // Two stores on one server and layout act as two controllers sharing one job tree. Both
        // are closed by the try block.
        try (AsyncJobStore store = store(new Properties()); AsyncJobStore other = store(new Properties())) {
            List<String> events = new CopyOnWriteArrayList<>();
            // The callback records events as strings, and the copy-on-write list is used because
            // the callbacks may arrive on another thread.
            other.setCallback(new AsyncJobStore.IJobChangedCallback() {
                public void jobAdded(int jobId) { events.add("added " + jobId); }
                public void jobChanged(int jobId) { events.add("changed " + jobId); }
                public void jobRemoved(int jobId) { events.add("removed " + jobId); }
            });

            AsyncJobType job = store.create("SendlogsJob", "[\"args\"]", Optional.of(60));
            assertEquals(JobStatusType.Created, job.getStatus());
            // A newly created job reports progress -1, which is distinct from any real progress
            // value such as the 50 set below.
            assertEquals(-1, job.getProgress());
            assertEquals("[\"args\"]", job.getArgs());
            assertEquals(job.getId(), store.mostRecentJobId());

            job.setStatus(JobStatusType.Running);
            job.setProgress(50);
            store.update(job);
            AsyncJobType read = store.read(job.getId());
            assertEquals(JobStatusType.Running, read.getStatus());
            assertEquals(50, read.getProgress());
            assertEquals("[\"args\"]", read.getArgs());
            // Written as "not before" so that equal created and updated times also pass.
            assertTrue(!read.getUpdatedAt().before(read.getCreatedAt()));

            // The second store sees changes only after a delay, so this polls up to 100 times at
            // 50 ms each, about 5 s, until that store reads progress 50.
            for (int i = 0; i < 100 && (other.read(job.getId()) == null || other.read(job.getId()).getProgress() != 50); i++) {
                Thread.sleep(50);
            }
            assertEquals(50, other.read(job.getId()).getProgress());
            assertTrue(events.contains("added " + job.getId()), events.toString());
            assertEquals(job.getId(), other.getLatestAddedAsyncJobByType("SendlogsJob").get().getId());

            // Reading an id that was never created returns null rather than throwing.
            assertNull(store.read(job.getId() + 1));
            // An unregistered job type name is refused with an IllegalStateException whose message
            // contains that name.
            IllegalStateException unknownType = assertThrows(IllegalStateException.class,
                    () -> store.create("NoSuchJob", List.of("x"), Optional.empty()));
            assertTrue(unknownType.getMessage().contains("NoSuchJob"));
        }
    }

    @Test
    void creatingAJobReapsTheOldestCompletedJobsButNeverARunningOne() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("tsm.znode_children.max", "2");
        try (AsyncJobStore store = store(properties)) {
            // Marked Running so that it must survive the reaping triggered below.
            AsyncJobType running = store.create("SendlogsJob", Optional.empty());
            running.setStatus(JobStatusType.Running);
            store.update(running);
            int[] done = new int[2];
            for (int i = 0; i < done.length; i++) {
                AsyncJobType job = store.create("SendlogsJob", Optional.empty());
                job.setStatus(JobStatusType.Succeeded);
                store.update(job);
                done[i] = job.getId();
            }

            // Before this call there are three jobs: one running and two succeeded. With the limit
            // set to 2, the test expects this create to remove only the oldest succeeded job.
            int newest = store.create("SendlogsJob", Optional.empty()).getId();

            assertNull(store.read(done[0]));
            assertNotNull(store.read(done[1]));
            // The running job is still the earliest incomplete one, because completed jobs are
            // reaped and running ones are not.
            assertEquals(running.getId(), store.earliestIncompleteJobId());
            // Exactly two jobs are still incomplete: the running job and the newest job, which is
            // still Created.
            assertEquals(2, store.getJobs(Optional.of(JobStatusType.Created)).size() + store.getJobs(Optional.of(JobStatusType.Running)).size());
            assertEquals(newest, store.mostRecentJobId());
        }
    }
}
