package com.elverel.domain.backgroundjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BackgroundJobNodeRoleTest {

    @Test
    void storedRoleConvertsToUserVisibleForm() {
        // The stored form of ALL_EXCEPT_FLOWS reads back as "no-flows"; a string matching no role
        // comes back unchanged.
        assertEquals("no-flows", BackgroundJobNodeRole.getUserVisibleStrFromZKNodeRoleStr(
                BackgroundJobNodeRole.ALL_EXCEPT_FLOWS.getZKNodeRoleStr()));
        assertEquals("custom", BackgroundJobNodeRole.getUserVisibleStrFromZKNodeRoleStr("custom"));
        assertTrue(BackgroundJobNodeRole.FLOWS_ENABLED_ROLES.contains(BackgroundJobNodeRole.FLOWS.getZKNodeRoleStr()));
        assertFalse(BackgroundJobNodeRole.FLOWS_ENABLED_ROLES.contains(BackgroundJobNodeRole.ALL_EXCEPT_FLOWS.getZKNodeRoleStr()));
    }
}
