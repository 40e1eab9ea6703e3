/*
 * Tests AsyncJobController through MockMvc. Each test gets a fresh loopback ZooKeeper with an
 * AsyncJobStore and an AsyncJobService over the same connection, and both share one JobRegistry in
 * which only "BackupJob" is registered, as a Mockito mock. Tests create jobs directly in the
 * store, then read, filter and cancel them through the REST routes and check the JSON.
 * GlobalExceptionHandler turns failures into error bodies whose code the tests compare. The store
 * must be started and connected before any job is created, and stop closes it before the ZooKeeper
 * it depends on.
 */
package com.elverel.tabadmin.webapp.api.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.elverel.core.localization.service.LocalizedStrings;
import com.elverel.service.NodeInfoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.LoopbackZooKeeper;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.webapp.GlobalExceptionHandler;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobService;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.asyncjobs.JobRegistry;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.JobType;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The async job endpoints over a job store kept in a loopback ZooKeeper, with the real job service
 * deciding cancellation (its job loop is not started).
 */
class AsyncJobControllerTest {

    private LoopbackZooKeeper m_zooKeeper;
    private AsyncJobStore m_store;
    private AsyncJobService m_service;
    private MockMvc m_mvc;

    @BeforeEach
    void start() throws Exception {
        m_zooKeeper = new LoopbackZooKeeper();
        // An empty Properties gives a configuration with no settings made.
        IConfiguration config = IConfiguration.getIConfigurationFromProperties(new Properties());
        TabadminZNodeLayout paths = new TabadminZNodeLayout("cluster1", "node1");
        JobRegistry registry = new JobRegistry();
        // a job type that cannot be cancelled once it runs, as most are
        registry.put("BackupJob", mock(JobType.class));
        m_store = new AsyncJobStore(paths, m_zooKeeper.connection(), new ObjectMapper(), registry, config);
        // Blocks until the store is connected, so the creates in the tests do not run before a
        // connection exists.
        m_store.startAndWaitForConnection();
        // The service shares the store and the registry, and its JobStepRunner writes to the same
        // store, so whatever status the service sets is what the controller reads.
        m_service = new AsyncJobService(paths, m_zooKeeper.connection(), m_store, registry, List.of(),
                mock(NodeInfoProvider.class), config, mock(TSMTelemetryReporter.class), new JobStepRunner(m_store));

        StaticMessageSource messages = new StaticMessageSource();
        // With message format always on, the "{0}" in the not-found detail is filled with the job
        // id, giving "Kein Job 999" below. Only Locale.GERMANY entries are added.
        messages.setAlwaysUseMessageFormat(true);
        messages.addMessage("job.general_status.created", Locale.GERMANY, "Erstellt");
        messages.addMessage("errors.resource_not_found.detail.job", Locale.GERMANY, "Kein Job {0}");
        LocalizedStrings strings = new LocalizedStrings(messages);
        // standaloneSetup builds the controller without a Spring context. The controller advice
        // turns exceptions into error bodies with error.code.
        m_mvc = MockMvcBuilders.standaloneSetup(new AsyncJobController(m_store, m_service, strings))
                .setControllerAdvice(new GlobalExceptionHandler(strings)).build();
    }

    @AfterEach
    void stop() throws Exception {
        // The store is closed before the ZooKeeper whose connection it uses.
        m_store.close();
        m_zooKeeper.close();
    }

    /**
     * create alone leaves a job in Created. This helper then sets status and progress and writes
     * them back with update.
     */
    private AsyncJobType job(JobStatusType status, int progress) throws Exception {
        AsyncJobType job = m_store.create("BackupJob", Optional.empty());
        job.setStatus(status);
        job.setProgress(progress);
        m_store.update(job);
        return job;
    }

    @Test
    void readsJobsLocalizedAndFilteredByStatus() throws Exception {
        int created = m_store.create("BackupJob", Optional.empty()).getId();
        int succeeded = job(JobStatusType.Succeeded, 100).getId();

        // status carries the enum name "Created", and statusMessage carries the German text for
        // job.general_status.created.
        m_mvc.perform(get("/api/0.5/asyncJobs/" + created).locale(Locale.GERMANY).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.asyncJob.id").value(created))
                .andExpect(jsonPath("$.asyncJob.status").value("Created"))
                .andExpect(jsonPath("$.asyncJob.statusMessage").value("Erstellt"));
        // Only the Created job counts as active. The Succeeded one is left out.
        m_mvc.perform(get("/api/0.5/asyncJobs/active").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.asyncJobs.length()").value(1))
                .andExpect(jsonPath("$.asyncJobs[0].id").value(created));
        // The status filter is given in upper case, "SUCCEEDED", and matches only the second job.
        m_mvc.perform(get("/api/0.5/asyncJobs").param("status", "SUCCEEDED").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.asyncJobs.length()").value(1))
                .andExpect(jsonPath("$.asyncJobs[0].id").value(succeeded));
        // latest is expected to be the succeeded job, the second one created and the only one
        // updated.
        m_mvc.perform(get("/api/0.5/asyncJobs/latest").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.asyncJob.id").value(succeeded));

        // "done" is no status value, so the request fails with 400 and BAD_PARAMS.
        m_mvc.perform(get("/api/0.5/asyncJobs").param("status", "done").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.code").value(RestApiErrorResponseCode.BAD_PARAMS.getValue()));
        // No job has id 999, so the response is 404 with RESOURCE_NOT_FOUND and the localized
        // detail.
        m_mvc.perform(get("/api/0.5/asyncJobs/999").locale(Locale.GERMANY).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.error.code").value(RestApiErrorResponseCode.RESOURCE_NOT_FOUND.getValue()))
                .andExpect(jsonPath("$.error.detail").value("Kein Job 999"));
    }

    @Test
    void queuedJobIsCancelledButARunningOneIsAConflict() throws Exception {
        // queued stays in Created, and running is written as Running with progress 10.
        int queued = m_store.create("BackupJob", Optional.empty()).getId();
        int running = job(JobStatusType.Running, 10).getId();

        // A PUT on the cancel route cancels a job that has not started, and the response shows it
        // as Cancelled.
        m_mvc.perform(put("/api/0.5/asyncJobs/" + queued + "/cancel").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.asyncJob.status").value("Cancelled"));

        // A GET on the cancel route only reports whether the job can be cancelled. For the running
        // BackupJob the answer is false.
        m_mvc.perform(get("/api/0.5/asyncJobs/" + running + "/cancel").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.jobCancelable").value(false));
        // Cancelling the running job is refused with 409 and ASYNC_JOB_NOT_QUEUED.
        m_mvc.perform(put("/api/0.5/asyncJobs/" + running + "/cancel").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.error.code").value(RestApiErrorResponseCode.ASYNC_JOB_NOT_QUEUED.getValue()));
    }

    @Test
    void aJobOfAnUnknownTypeFailsAndTheJobAfterItRuns() throws Exception {
        // "NoSuchJob" is not in the registry. It is queued ahead of a BackupJob to show that the
        // loop carries on past it.
        int unknown = m_store.create("NoSuchJob", Optional.of(30)).getId();
        int next = m_store.create("BackupJob", Optional.of(30)).getId();
        // Starting the service runs its job loop, which picks up both queued jobs.
        m_service.start();
        try {
            // Polls up to 100 times at 100 ms intervals, about 10 s, and stops early once next is
            // complete. The finally block stops the service even if polling throws.
            for (int i = 0; i < 100 && !m_store.read(next).getStatus().isComplete(); i++) {
                Thread.sleep(100);
            }
        } finally {
            m_service.stop();
        }

        // The unknown job ends Failed, while the BackupJob behind it still ends Succeeded.
        assertEquals(JobStatusType.Failed, m_store.read(unknown).getStatus());
        assertEquals(JobStatusType.Succeeded, m_store.read(next).getStatus());
    }
}
