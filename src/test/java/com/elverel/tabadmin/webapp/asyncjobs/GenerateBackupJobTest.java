/*
 * Checks that turning a backup job's serialized input into scheduled arguments adds a timestamp
 * prefix to the write path. Only the description is carried over unchanged.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elverel.service.NodeInfoProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class GenerateBackupJobTest {

    @Test
    void scheduledBackupsArePrefixedWithTheDateToTheMinute() throws Exception {
        NodeInfoProvider nodeInfoProvider = mock(NodeInfoProvider.class);
        when(nodeInfoProvider.getUniqueNodeIdentifier()).thenReturn("node1");
        // Only the object mapper and the node info provider are given. Every other dependency is
        // null, so the two calls below need neither.
        GenerateBackupJob job = new GenerateBackupJob(null, new ObjectMapper(), null, null, null, null, null, null,
                null, null, null, nodeInfoProvider, null, null, null, null, null, null, null);
        String args = job.serializeInput(List.of(new GenerateBackupJobParam.Builder()
                .withWritePath("nightly.tsbak").withDescription("nightly").build()));

        // The input goes through a round trip: the parameters are serialized to a string, then
        // turned back into scheduled parameters.
        List<Object> scheduled = job.transformToScheduleArgs(args);

        GenerateBackupJobParam params = (GenerateBackupJobParam) scheduled.get(0);
        // Expects a four-digit group and four two-digit groups joined by dots, then a hyphen and
        // the original file name.
        assertTrue(params.getWritePath().matches("\\d{4}\\.\\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{2}-nightly\\.tsbak"),
                params.getWritePath());
        assertEquals("nightly", params.getDescription());
        // The job is stopped so the test leaves nothing running.
        job.stop();
    }
}
