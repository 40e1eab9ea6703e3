/*
 * Reports a broken configuration setting using the BROKEN_CONFIGURATION code and fixed summary and
 * detail keys, passing the given configuration key wrapped in a one-element list.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;

import java.util.Arrays;

public class BrokenConfigurationException extends RestException {

    public BrokenConfigurationException(final String configurationKey) {
        super(RestApiErrorResponseCode.BROKEN_CONFIGURATION,
                "errors.configuration.broken.summary",
                "errors.configuration.broken.detail", //NOCHECK
                Arrays.asList(configurationKey));
    }
}
