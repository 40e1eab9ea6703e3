/*
 * Tests that two ScheduleJobStore instances over one loopback ZooKeeper and layout both keep their
 * schedules when they create them at the same time. The store under test uses an ObjectMapper
 * whose first writeValueAsBytes call makes the other store create "weekly" before the write goes
 * out. Both "daily" and "weekly" must then be in the pending schedules.
 */
package com.elverel.tabadmin.webapp.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.tabadmin.agent.zookeeper.LoopbackZooKeeper;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ScheduleJobStoreTest {

    /**
     * Builds a ScheduleJob with only its name set.
     */
    private static ScheduleJob schedule(String name) {
        ScheduleJob schedule = new ScheduleJob();
        schedule.setScheduleName(name);
        return schedule;
    }

    @Test
    void schedulesCreatedAtTheSameTimeInTwoInstancesAreBothKept() throws Exception {
        TabadminZNodeLayout layout = new TabadminZNodeLayout("cluster1", "node1");
        try (LoopbackZooKeeper zooKeeper = new LoopbackZooKeeper();
             ScheduleJobStore other = new ScheduleJobStore(layout, zooKeeper.connection(), new ObjectMapper(), null)) {
            other.startAndWaitForConnection();
            // The other instance creates its schedule while this one has read the pending schedules
            // and is about to write them back.
            ObjectMapper mapper = new ObjectMapper() {
                // The flag makes the interfering create happen only once, so every later
                // serialization writes normally.
                private boolean m_otherCreated;

                @Override
                public byte[] writeValueAsBytes(Object value) throws JsonProcessingException {
                    if (!m_otherCreated) {
                        m_otherCreated = true;
                        try {
                            other.create(schedule("weekly"));
                        } catch (Exception e) {
                            // writeValueAsBytes declares only JsonProcessingException, so any
                            // failure of the other create is rethrown unchecked.
                            throw new IllegalStateException(e);
                        }
                    }
                    return super.writeValueAsBytes(value);
                }
            };
            try (ScheduleJobStore store = new ScheduleJobStore(layout, zooKeeper.connection(), mapper, null)) {
                store.startAndWaitForConnection();

                store.create(schedule("daily"));

                // A lost write would leave only one of the two names here.
                assertEquals(Set.of("daily", "weekly"), store.getSchedules("pending").stream()
                        .map(ScheduleJob::getScheduleName).collect(Collectors.toSet()));
            }
        }
    }
}
