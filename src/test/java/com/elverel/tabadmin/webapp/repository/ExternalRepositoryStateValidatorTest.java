/*
 * Checks the external Postgres version rule. The major version must match, and the minor version
 * must be the same or newer. Text after the version number is ignored.
 */
package com.elverel.tabadmin.webapp.repository;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExternalRepositoryStateValidatorTest {

    private final ExternalRepositoryStateValidator m_validator =
            new ExternalRepositoryStateValidator(null, null, null, null, null);

    @Test
    void acceptsSameMajorWithSameOrNewerMinorOnly() {
        // The required version comes first and the server's reported version second.
        assertTrue(m_validator.validExternalPostgresVersion("12.4", "12.4"));
        // Text after the number, such as the distribution suffix here, does not stop 12.9 from
        // being accepted as newer than 12.4.
        assertTrue(m_validator.validExternalPostgresVersion("12.4", "12.9 (Debian 12.9-1)"));
        assertFalse(m_validator.validExternalPostgresVersion("12.4", "12.3"));
        // A newer major version is refused as well as an older minor one.
        assertFalse(m_validator.validExternalPostgresVersion("12.4", "13.1"));
        // With three-part versions, 9.6 is compared as the major version. The numbers are compared
        // as numbers, so 10 counts as newer than 3.
        assertTrue(m_validator.validExternalPostgresVersion("9.6.3", "9.6.10"));
        assertFalse(m_validator.validExternalPostgresVersion("9.6.3", "9.5.20"));
    }
}
