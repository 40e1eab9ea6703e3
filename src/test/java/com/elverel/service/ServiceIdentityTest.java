package com.elverel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ServiceIdentityTest
{
    @Test
    void parsesTheFormItWrites()
    {
        // Form is base_instance.version; everything after the instance name's dot is the version,
        // dots included, and toString writes the same form back.
        ServiceIdentity identity = ServiceIdentity.valueOf("vizqlserver_1.2024.1.0");

        assertEquals("vizqlserver", identity.getBaseName());
        assertEquals(1, identity.getInstanceId());
        assertEquals("vizqlserver_1", identity.getInstanceName());
        assertEquals("2024.1.0", identity.getVersion());
        assertEquals(new ServiceIdentity(new ServiceInstance("vizqlserver", 1), "2024.1.0"), identity);
        assertEquals("vizqlserver_1.2024.1.0", identity.toString());
    }

    @Test
    void rejectsNamesWithoutInstanceNumber()
    {
        // A name without "_" and a numeric instance has no instance id, so parsing throws.
        assertThrows(IllegalArgumentException.class, () -> ServiceIdentity.valueOf("vizqlserver.2024.1.0"));
        assertThrows(IllegalArgumentException.class, () -> ServiceInstance.parseName("vizqlserver_x"));
    }
}
