/*
 * Checks that the localization visitor, applied to a response, fills the job's status message and
 * its progress note messages. It does this by looking up each message key in the given locale and
 * substituting the stored data into the placeholders.
 */
package com.elverel.tabadmin.webapp.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.core.localization.service.LocalizedStrings;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.DetailedProgressType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

class ViewModelLocalizationVisitorTest {

    @Test
    void fillsJobAndStepMessagesFromTheirKeys() {
        StaticMessageSource messages = new StaticMessageSource();
        messages.addMessage("job.status", Locale.US, "Job {0} is running");
        messages.addMessage("job.step", Locale.US, "Step {0}");
        AsyncJobType job = new AsyncJobType();
        job.setStatusMessageKey("job.status");
        // The data "7" fills placeholder {0} of the status message, giving "Job 7 is running".
        job.setStatusMessageData(Arrays.asList("7"));
        DetailedProgressType progress = new DetailedProgressType();
        // The note has the key "job.step" and the data "one", so its message becomes "Step one".
        progress.addProgressNote("s1", null, "job.step", Arrays.asList("one"));
        job.setDetailedProgress(progress);
        TsmResponse response = new TsmResponse().setAsyncJob(job);

        // The visitor is given only the response, so it must reach both the job and its nested
        // progress notes from there.
        response.accept(new ViewModelLocalizationVisitor(new LocalizedStrings(messages), Locale.US));

        assertEquals("Job 7 is running", job.getStatusMessage());
        assertEquals("Step one", progress.getProgressNotes().get(0).getMessage());
    }
}
