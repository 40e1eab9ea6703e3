/*
 * Checks the product-usage event built from a failed job. The event's status and start time come
 * from the job. Its failed step comes from the progress notes, and its exception type and error id
 * come from the failure's chain of causes.
 */
package com.elverel.tabadmin.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.tabadmin.AbstractCorrelatableException;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;
import com.elverel.telemetry.client.ProductUsageEvent;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class TSMEventGeneratorTest {

    @Test
    void jobsEventNamesTheFirstFailedStepAndTheRootCause() {
        AsyncJobType job = new AsyncJobType();
        job.setId(7);
        job.setJobType("RestoreJob");
        job.setStatus(JobStatusType.Failed);
        // The creation time is given in UTC and must appear as start_time with comma-separated
        // milliseconds and a +0000 offset.
        job.setCreatedAt(Date.from(Instant.parse("2024-03-05T14:07:09.120Z")));
        // Notes are added in order: one success, then two failures. The first failure, "restore",
        // is the one the event must name.
        job.getDetailedProgress().addProgressNote("copy", ProgressNoteStatusType.Succeeded, null, List.of());
        job.getDetailedProgress().addProgressNote("restore", ProgressNoteStatusType.Failed, null, List.of());
        job.getDetailedProgress().addProgressNote("cleanup", ProgressNoteStatusType.Failed, null, List.of());
        // An anonymous subclass gives the wrapper a message and the correlation id err-1, and the
        // IOException set as its cause has no id.
        Exception failure = new AbstractCorrelatableException("wrapped", "err-1") { };
        failure.initCause(new IOException("disk"));

        ProductUsageEvent event = TSMEventGenerator.generateJobsEvent(job, failure);

        assertEquals("jobs", event.getCategory().getName());
        assertEquals("Failed", event.getPropertyValueAsString("status"));
        assertEquals("2024-03-05 14:07:09,120 +0000", event.getPropertyValueAsString("start_time"));
        assertEquals("restore", event.getPropertyValueAsString("failed_step"));
        // The exception type is the class of the innermost cause, not of the wrapper.
        assertEquals("java.io.IOException", event.getPropertyValueAsString("exception_type"));
        // The root cause carries no correlation id, so the wrapper's is reported.
        assertEquals("err-1", event.getPropertyValueAsString("error_id"));
    }
}
