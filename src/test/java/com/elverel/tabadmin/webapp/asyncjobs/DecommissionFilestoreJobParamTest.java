/*
 * Checks that job arguments deserialized without the HA-warnings flag still make
 * DecommissionFilestoreJobParam fail on HA warnings.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class DecommissionFilestoreJobParamTest {

    @Test
    void jobArgsWithoutTheHaWarningsFlagFailOnHaWarnings() {
        DecommissionFilestoreJobParam param = DecommissionFilestoreJobParam.deserializeInput(new ObjectMapper(),
                "{\"hostnameList\":[\"node1\"],\"deleteFilestore\":false}");

        assertTrue(param.failOnHaWarnings());
    }
}
