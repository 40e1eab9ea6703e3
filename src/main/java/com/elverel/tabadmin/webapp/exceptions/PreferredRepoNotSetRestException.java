/*
 * Exception for a request that cannot go ahead because no preferred primary repository is set. It
 * pairs the request-not-processed code with the bad-params summary key.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;

public class PreferredRepoNotSetRestException extends RestException {

    public static final String BADPARAM_SUMMARY = "errors.bad_params.summary";
    public static final String PREFERRED_PRIMARY_NOT_SET_DETAIL = "repository.preferred_primary_not_set.detail";
    
    
    public PreferredRepoNotSetRestException() {
        // No detail arguments are passed, so the detail text takes no values.
        super(
                RestApiErrorResponseCode.REQUEST_NOT_PROCESSED, 
                BADPARAM_SUMMARY, 
                PREFERRED_PRIMARY_NOT_SET_DETAIL
                );
    }
}
