/*
 * Exception for a host name that cannot be resolved. It reuses the bad-params code and summary key
 * and passes the unresolved host name as the single detail argument.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;

public class UnresolvableHostNameRestException extends RestException {

    public static final String BADPARAM_SUMMARY = "errors.bad_params.summary";
    public static final String UNKNOWN_HOST_DETAIL = "errors.unknown_host.detail";
    
    
    /**
     * The host name is boxed into a one-element array as the argument for the detail text.
     */
    public UnresolvableHostNameRestException(String hostName) {
        // an unresolvable host name is reported as a bad parameter
        super(
                RestApiErrorResponseCode.BAD_PARAMS, 
                BADPARAM_SUMMARY, 
                UNKNOWN_HOST_DETAIL, 
                new Object [] {hostName}
                );
    }
}
